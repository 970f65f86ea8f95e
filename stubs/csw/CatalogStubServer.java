/*
 * Stand-in for the OGC catalogue service (CSW 2.0.2, ebRIM profile) that the library talks to; not
 * that server. It keeps what is posted in memory and answers Transaction, GetRecordById and
 * GetRecords, for local runs and the tests. Start it from the project folder with
 *     java stubs/csw/CatalogStubServer.java
 * which reads src/main/resources/server.properties.
 */
package csw;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * In-memory catalogue answering on the query and transaction URLs of server.properties.
 */
public class CatalogStubServer {

    private static final String CSW_NS = "http://www.opengis.net/cat/csw";
    private static final String OWS_NS = "http://www.opengis.net/ows";
    private static final Pattern NAME = Pattern.compile("(?i)content-disposition:[^\r\n]*[; ]name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)content-disposition:[^\r\n]*[; ]filename=\"([^\"]*)\"");

    /** Inserted records under their id and attachments under their part name. */
    private final Map<String, Element> store = new LinkedHashMap<String, Element>();
    private final String expectedAuthorization;
    private final DocumentBuilder builder;
    private final Transformer transformer;

    private CatalogStubServer(String user, String pass) throws Exception {
        expectedAuthorization = "Basic " + Base64.getEncoder()
            .encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        builder = factory.newDocumentBuilder();
        transformer = TransformerFactory.newInstance().newTransformer();
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/resources/server.properties")) {
            settings.load(in);
        }
        start(settings);
        System.out.println("Catalogue stand-in listening at " + settings.getProperty("queryUrl")
                           + " and " + settings.getProperty("transactionUrl"));
    }

    /**
     * Starts an empty catalogue on localhost at the port and paths of queryUrl and transactionUrl,
     * taking user and pass for the transaction endpoint; stop it with HttpServer.stop.
     */
    public static HttpServer start(Properties settings) throws Exception {
        CatalogStubServer stub = new CatalogStubServer(settings.getProperty("user"), settings.getProperty("pass"));
        URL queryUrl = new URL(settings.getProperty("queryUrl"));
        URL transactionUrl = new URL(settings.getProperty("transactionUrl"));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", queryUrl.getPort()), 0);
        server.createContext(queryUrl.getPath(), exchange -> stub.handle(exchange, false));
        server.createContext(transactionUrl.getPath(), exchange -> stub.handle(exchange, true));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange, boolean transactional) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (transactional && !expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"catalog\"");
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        Document reply;
        try {
            reply = answer(exchange.getRequestHeaders().getFirst("Content-Type"), body, transactional);
        } catch (SAXException | RuntimeException e) {
            reply = exceptionReport("NoApplicableCode", "The request cannot be read: " + e.getMessage());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            transformer.transform(new DOMSource(reply), new StreamResult(out));
        } catch (TransformerException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.size());
        exchange.getResponseBody().write(out.toByteArray());
        exchange.close();
    }

    private Document answer(String contentType, byte[] body, boolean transactional) throws SAXException, IOException {
        Map<String, byte[]> attachments = new LinkedHashMap<String, byte[]>();
        byte[] request = body;
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            attachments = readParts(body, contentType.substring(contentType.indexOf("boundary=") + 9));
            request = attachments.remove("Transaction");
            if (request == null) {
                return exceptionReport("NoApplicableCode", "No part named Transaction with a filename");
            }
        }
        Element root = parse(request);
        String operation = CSW_NS.equals(root.getNamespaceURI()) ? root.getLocalName() : "";
        if (transactional && operation.equals("Transaction")) {
            return transaction(root, attachments);
        } else if (!transactional && operation.equals("GetRecordById")) {
            return getRecordById(root);
        } else if (!transactional && operation.equals("GetRecords")) {
            return getRecords();
        }
        // Any other operation, GetCapabilities included, gets an OperationNotSupported report
        // here. In a CSW 2.0.2 catalogue, GetCapabilities is a mandatory operation and is
        // answered.
        return exceptionReport("OperationNotSupported", root.getTagName() + " is not supported at this endpoint");
    }

    /**
     * Splits a multipart/form-data body, keeping only the parts whose Content-Disposition carries
     * both name and filename, as a file-upload form reader does.
     */
    private static Map<String, byte[]> readParts(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String section : text.split(Pattern.quote("--" + boundary))) {
            int headerEnd = section.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = section.substring(0, headerEnd);
            Matcher name = NAME.matcher(headers);
            Matcher filename = FILENAME.matcher(headers);
            if (name.find() && filename.find()) {
                String content = section.substring(headerEnd + 4, section.length() - 2);
                parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }

    private Document transaction(Element request, Map<String, byte[]> attachments) throws SAXException, IOException {
        int inserted = 0;
        for (Element insert : children(request, "Insert")) {
            for (Element record : children(insert, null)) {
                store.put(record.getAttribute("id"), record);
                inserted++;
            }
        }
        for (Map.Entry<String, byte[]> attachment : attachments.entrySet()) {
            store.put(attachment.getKey(), parse(attachment.getValue()));
            inserted++;
        }
        Document reply = builder.newDocument();
        Element summary = add(add(reply, CSW_NS, "csw:TransactionResponse"), CSW_NS, "csw:TransactionSummary");
        add(summary, CSW_NS, "csw:totalInserted").setTextContent(String.valueOf(inserted));
        return reply;
    }

    private Document getRecordById(Element request) {
        Document reply = builder.newDocument();
        Element response = add(reply, CSW_NS, "csw:GetRecordByIdResponse");
        for (Element id : children(request, "Id")) {
            Element item = store.get(id.getTextContent().trim());
            if (item != null) {
                response.appendChild(reply.importNode(item, true));
            }
        }
        return reply;
    }

    /**
     * Takes nothing from the request: no query, constraint or paging is applied, and every stored
     * record and attachment is returned. A CSW catalogue filters GetRecords by the query's
     * constraint and limits the records it returns with maxRecords.
     */
    private Document getRecords() {
        Document reply = builder.newDocument();
        Element results = add(add(reply, CSW_NS, "csw:GetRecordsResponse"), CSW_NS, "csw:SearchResults");
        results.setAttribute("numberOfRecordsMatched", String.valueOf(store.size()));
        results.setAttribute("numberOfRecordsReturned", String.valueOf(store.size()));
        for (Element item : store.values()) {
            results.appendChild(reply.importNode(item, true));
        }
        return reply;
    }

    private Document exceptionReport(String code, String text) {
        Document reply = builder.newDocument();
        Element report = add(reply, OWS_NS, "ows:ExceptionReport");
        report.setAttribute("version", "1.0.0");
        Element exception = add(report, OWS_NS, "ows:Exception");
        exception.setAttribute("exceptionCode", code);
        add(exception, OWS_NS, "ows:ExceptionText").setTextContent(text);
        return reply;
    }

    private Element parse(byte[] xml) throws SAXException, IOException {
        return builder.parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    /** The child elements, or only those in the CSW namespace with the given local name. */
    private static List<Element> children(Element parent, String localName) {
        List<Element> found = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (localName == null
                || CSW_NS.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName()))) {
                found.add((Element) node);
            }
        }
        return found;
    }

    private static Element add(Node parent, String namespace, String qualifiedName) {
        Document document = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element child = document.createElementNS(namespace, qualifiedName);
        parent.appendChild(child);
        return child;
    }
}
