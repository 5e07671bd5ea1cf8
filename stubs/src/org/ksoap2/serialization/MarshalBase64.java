/*
 * Stand-in for org.ksoap2.serialization.MarshalBase64 (ksoap2 SOAP client): once registered on an
 * envelope, an answer typed xsd:base64Binary is read as the byte[] it encodes.
 */
package org.ksoap2.serialization;

public class MarshalBase64 {

    public void register(SoapSerializationEnvelope envelope) {
        envelope.base64 = true;
    }
}
