/*
 * Stand-in for the ksoap2 library, which no package registry reachable here serves: a small
 * SOAP 1.1 client with only the members that Operations/SOAPWebService calls. Own code.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    protected final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
