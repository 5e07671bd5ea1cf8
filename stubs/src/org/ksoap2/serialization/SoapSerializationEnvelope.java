/*
 * Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2 SOAP client): a SOAP 1.1
 * envelope. The request is written rpc-style: the method element in its namespace, then each
 * parameter in the order added with its xsi type (d:string, d:int, d:boolean; null as i:null).
 * With dotNet the parameters take the method's namespace, otherwise none. From the answer it keeps
 * the children of the Body's first element; getResponse gives the single result's text (null with
 * none, a Vector with several) or throws the SOAP Fault the answer held
 * (ServiceConnect, Dlg_PesqTabelas).
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;

    boolean base64;
    private Object bodyOut;
    private SoapFault fault;
    private List<Object> respostas = new ArrayList<>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public Object getResponse() throws SoapFault {
        if (fault != null) {
            throw fault;
        }
        if (respostas.isEmpty()) {
            return null;
        }
        return respostas.size() == 1 ? respostas.get(0) : new Vector<>(respostas);
    }

    @Override
    public byte[] escreverPedido() {
        SoapObject pedido = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV).append("\">")
                .append("<v:Header /><v:Body>");
        sb.append('<').append(pedido.name).append(" xmlns=\"").append(escapa(pedido.namespace))
                .append("\" id=\"o0\" c:root=\"1\">");
        for (PropertyInfo p : pedido.propriedades) {
            sb.append('<').append(p.name);
            if (!dotNet) {
                sb.append(" xmlns=\"\"");
            }
            if (p.value == null) {
                sb.append(" i:null=\"true\" />");
            } else {
                sb.append(" i:type=\"d:").append(tipo(p.value)).append("\">").append(escapa(p.value.toString()))
                        .append("</").append(p.name).append('>');
            }
        }
        sb.append("</").append(pedido.name).append("></v:Body></v:Envelope>");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void lerResposta(InputStream in) throws IOException {
        Element raiz;
        try {
            DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
            fabrica.setNamespaceAware(true);
            raiz = fabrica.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Resposta SOAP inválida: " + e, e);
        }
        Element body = raiz == null ? null : filho(raiz, ENV, "Body");
        if (body == null) {
            throw new IOException("Resposta SOAP sem Body");
        }
        fault = null;
        respostas = new ArrayList<>();
        List<Element> corpo = filhos(body);
        if (corpo.isEmpty()) {
            return;
        }
        Element bodyIn = corpo.get(0);
        if (ENV.equals(bodyIn.getNamespaceURI()) && "Fault".equals(bodyIn.getLocalName())) {
            fault = new SoapFault(texto(bodyIn, "faultcode"), texto(bodyIn, "faultstring"));
            return;
        }
        for (Element e : filhos(bodyIn)) {
            respostas.add(valor(e));
        }
    }

    private Object valor(Element e) {
        if ("true".equals(e.getAttributeNS(XSI, "nil")) || "true".equals(e.getAttributeNS(XSI, "null"))) {
            return null;
        }
        String tipo = e.getAttributeNS(XSI, "type");
        if (base64 && (tipo.equals("base64Binary") || tipo.endsWith(":base64Binary"))) {
            return org.kobjects.base64.Base64.decode(e.getTextContent());
        }
        // Any other element gives its text as a String here, even one with child elements, unlike
        // ksoap2, which gives a SoapPrimitive for a simple value and a SoapObject for a complex
        // one.
        return e.getTextContent();
    }

    private static String tipo(Object valor) {
        if (valor instanceof String) {
            return "string";
        }
        if (valor instanceof Integer) {
            return "int";
        }
        if (valor instanceof Boolean) {
            return "boolean";
        }
        // A Long throws here, unlike ksoap2, which writes it as d:long by default.
        throw new IllegalArgumentException("Tipo sem serialização SOAP: " + valor.getClass().getName());
    }

    private static String escapa(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static List<Element> filhos(Element pai) {
        List<Element> lista = new ArrayList<>();
        for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                lista.add((Element) n);
            }
        }
        return lista;
    }

    private static Element filho(Element pai, String ns, String nome) {
        for (Element e : filhos(pai)) {
            if (nome.equals(e.getLocalName()) && (ns == null || ns.equals(e.getNamespaceURI()))) {
                return e;
            }
        }
        return null;
    }

    private static String texto(Element pai, String nome) {
        Element e = filho(pai, null, nome);
        return e == null ? "" : e.getTextContent().trim();
    }
}
