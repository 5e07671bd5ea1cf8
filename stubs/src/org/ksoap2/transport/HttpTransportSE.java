/*
 * Stand-in for org.ksoap2.transport.HttpTransportSE (ksoap2 SOAP client): POSTs the envelope's
 * request to the URL over HttpURLConnection with the SOAPAction header as given, the connect and
 * read timeouts of the constructor, and reads the answer into the envelope. Failures are
 * IOExceptions whose message is never null; a refused connection is a java.net.ConnectException
 * (ServiceConnect, Dlg_PesqTabelas).
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;

public class HttpTransportSE {

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] pedido = envelope.escreverPedido();
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // A null action is passed on as it is here, unlike ksoap2, which sends two double
            // quotes in its place.
            con.setRequestProperty("SOAPAction", soapAction);
            con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            con.setRequestProperty("Connection", "close");
            con.setFixedLengthStreamingMode(pedido.length);
            try (OutputStream os = con.getOutputStream()) {
                os.write(pedido);
            }
            int estado = con.getResponseCode();
            if (estado == HttpURLConnection.HTTP_OK) {
                try (InputStream in = con.getInputStream()) {
                    envelope.lerResposta(in);
                }
                return;
            }
            // A SOAP Fault comes with status 500; getResponse then throws it.
            InputStream erro = con.getErrorStream();
            if (erro != null) {
                try (InputStream in = erro) {
                    envelope.lerResposta(in);
                    return;
                } catch (IOException e) {
                    // not an envelope: the HTTP status is the error
                }
            }
            throw new IOException("HTTP request failed, HTTP status: " + estado);
        } catch (ConnectException e) {
            // A null message is replaced here and in the next catch, unlike ksoap2, which lets the
            // exception through unchanged.
            throw e.getMessage() != null ? e : new ConnectException("Connection refused: " + url);
        } catch (IOException e) {
            throw e.getMessage() != null ? e : new IOException(e.toString(), e);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
