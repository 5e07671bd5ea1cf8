/*
 * Stand-in for org.kobjects.base64.Base64 (the Base64 codec shipped with the ksoap2 SOAP client).
 * decode hands on to java.util.Base64's MIME decoder, which skips line breaks and spaces in the
 * text (ServiceConnect, Dlg_PesqTabelas: the database files the service sends).
 */
package org.kobjects.base64;

public class Base64 {

    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
