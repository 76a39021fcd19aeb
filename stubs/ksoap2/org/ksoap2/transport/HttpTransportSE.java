/*
 * Stand-in for ksoap2 (see org.ksoap2.SoapEnvelope): posts the envelope over HTTP and reads the
 * first child of the response element. Unknown hosts and timeouts surface as
 * UnknownHostException and SocketTimeoutException.
 */
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

public class HttpTransportSE {
    /**
     * Never read in this stub, so no request or response dump is kept, unlike ksoap2's debug mode.
     */
    public boolean debug;
    private final String url;
    private final int timeout;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        connection.setRequestProperty("SOAPAction", soapAction);
        try {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(envelope.toXml().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document;
            try (InputStream in = connection.getInputStream()) {
                document = factory.newDocumentBuilder().parse(in);
            }
            Element body = (Element) document.getElementsByTagNameNS(SoapSerializationEnvelope.ENV, "Body").item(0);
            Element answer = firstElement(body);
            // A fault throws a plain IOException here, during call itself, whereas ksoap2 keeps
            // the fault so that getResponse throws a SoapFault.
            if (answer == null || "Fault".equals(answer.getLocalName())) {
                throw new IOException("SOAP fault");
            }
            Element value = firstElement(answer);
            envelope.setResponse(value == null ? "" : value.getTextContent());
        } finally {
            connection.disconnect();
        }
    }

    private static Element firstElement(Node parent) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                return (Element) node;
            }
        }
        return null;
    }
}
