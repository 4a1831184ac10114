/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope: no registry here serves ksoap2. Part of
 * a small real SOAP 1.1/1.2 client with only the members this app calls.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * Kept for the callers, which all set it. The request is always written the .NET way
     * (parameters in the method's namespace), so the flag changes nothing.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }
}
