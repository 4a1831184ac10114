/*
 * Stand-in for ksoap2-android's PropertyInfo: no registry here serves ksoap2. Part of a small real
 * SOAP 1.1/1.2 client; it only carries a property's name, filled by SoapObject.getPropertyInfo.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    public String name;

    public String getName() {
        return name;
    }
}
