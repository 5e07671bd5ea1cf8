/*
 * Stand-in for org.ksoap2.SoapEnvelope (ksoap2 SOAP client): the SOAP version constant and the two
 * steps HttpTransportSE asks of an envelope, writing the request and reading the answer.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

public abstract class SoapEnvelope {

    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** Only SOAP 1.1 (VER11) is written. */
    public SoapEnvelope(int version) {
    }

    /** The request as the body of the HTTP POST (UTF-8). */
    public abstract byte[] escreverPedido();

    /** Reads the answer's envelope; a SOAP fault in it is kept for getResponse. */
    public abstract void lerResposta(InputStream in) throws IOException;
}
