/*
 * Stand-in for org.ksoap2.SoapFault (ksoap2 SOAP client): the SOAP Fault an answer carries, thrown by
 * SoapSerializationEnvelope.getResponse. Its message is the faultstring, never null.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public SoapFault(String faultcode, String faultstring) {
        // An empty faultstring gives "SOAP fault" plus the code as the message here, and neither
        // is kept as a field, unlike ksoap2, whose SoapFault has public faultcode and faultstring
        // fields and whose getMessage returns the faultstring.
        super(faultstring.isEmpty() ? "SOAP fault " + faultcode : faultstring);
    }
}
