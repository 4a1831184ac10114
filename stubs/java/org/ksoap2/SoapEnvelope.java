/*
 * Stand-in for ksoap2-android's SoapEnvelope: no registry here serves ksoap2. Part of a small real
 * SOAP 1.1/1.2 client with only the members this app calls (plus version and bodyOut, which
 * HttpTransportSE reads to write the request).
 */
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.1 */
    public static final int VER11 = 110;
    /** SOAP 1.2 */
    public static final int VER12 = 120;

    /** VER11 or VER12. */
    public final int version;
    /** The request to send (a SoapObject). */
    public Object bodyOut;
    /** The answer: the Body's first element as a SoapObject, set by HttpTransportSE.call. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
