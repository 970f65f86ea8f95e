/*
 * Posts a serialized JDOM request to one of two configured endpoints and parses the reply into a
 * JDOM-backed response. Both public execute methods delegate to sendRequest. It picks the
 * transaction URL when the request's root element is named Transaction and the query URL
 * otherwise, serializes the document with JdomRequestWriter, builds a plain or multipart POST,
 * adds username/password credentials for transactions, and hands the response stream to
 * JdomResponseReader. Endpoint URLs, credentials and the connection timeout are static, loaded
 * once from server.properties on the classpath and shared by all instances.
 */
package com.galsavel.catalog.client;

import com.galsavel.catalog.client.binding.JdomRequestWriter;
import com.galsavel.catalog.client.binding.JdomResponseReader;
import com.galsavel.catalog.client.binding.RequestWriter;
import com.galsavel.catalog.client.binding.ResponseReader;
import com.galsavel.catalog.client.dto.CatalogRequest;
import com.galsavel.catalog.client.dto.CatalogResponse;
import com.galsavel.catalog.client.dto.JdomCatalogRequest;
import com.galsavel.catalog.client.dto.JdomCatalogResponse;
import com.galsavel.catalog.client.extensions.indicio.EnhancedStringPart;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.output.XMLOutputter;

public class CatalogServiceImpl implements CatalogService {
    private Log logger = LogFactory.getLog(CatalogServiceImpl.class);

    /**
     * Set only by the static initializer, so every instance reads the same values for the life of
     * the loaded class.
     */
    private static String queryUrl;
    private static String transactionUrl;
    private static String user;
    private static String pass;
    /**
     * Connection timeout in milliseconds, applied to each new client's connection manager.
     */
    private static int connTimeOutAfter;

    static {
        // Runs once at class initialization; a read failure is only printed, leaving the
        // properties empty.
        Properties properties = new Properties();
        try (InputStream in = new BufferedInputStream(CatalogServiceImpl.class.getResourceAsStream("/server.properties"))) {
            properties.load(in);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        queryUrl = properties.getProperty("queryUrl");
        transactionUrl = properties.getProperty("transactionUrl");
        user = properties.getProperty("user");
        pass = properties.getProperty("pass");
        connTimeOutAfter = Integer.parseInt(properties.getProperty("connTimeOutAfter"));
    }

    /**
     * Single path for both execute methods. The request must be a JdomCatalogRequest, because its
     * document and root name are read directly. It is sent multipart only when attachmentName and
     * attachment are both non-null. Returns the parsed response on HTTP 200 and throws
     * CatalogServiceException for any other status, transport failure or unreadable reply.
     */
    private CatalogResponse sendRequest(CatalogRequest request, String attachmentName, String attachment) throws CatalogServiceException {
        logger.debug("Entering sendRequest");
        // Routing rule: a root named exactly Transaction goes to transactionUrl and also triggers
        // credentials below; any other root name goes to queryUrl.
        boolean isTxn = ((JdomCatalogRequest)request).getDocument().getRootElement().getName().equals("Transaction");
        
        String targetUrl = isTxn ? transactionUrl : queryUrl;
        logger.debug("Sending an HTTP request to " + targetUrl);

        RequestWriter reqWriter = new JdomRequestWriter();
        StringWriter sw = new StringWriter();

        try {
            // Serialized to a String first, because both body types below take text and the debug
            // log prints it.
            reqWriter.writeRequest(request, sw);
        } catch (IOException ioe) {
            throw new CatalogServiceException("Failed to serialized the XML request to a String: "
                                              + ioe.getMessage(), ioe);
        }

        String requestStr = sw.toString();
        if (logger.isDebugEnabled()) {
            logger.debug("Sending the request below at " + new Date() + "\n");
            logger.debug(requestStr);
            if (attachment != null) {
                logger.debug(attachmentName + " = " + attachment);
            }
        }

        // A new client per call, so connection state and registered credentials are not carried
        // from one request to the next.
        HttpClient client = new HttpClient();

        HttpConnectionManager hcm = client.getHttpConnectionManager();
        hcm.getParams().setConnectionTimeout(connTimeOutAfter);

        PostMethod postMethod = new PostMethod(targetUrl);
        // Asks the server to answer 100-continue before the body is uploaded, so a request it
        // rejects, for example on authentication, does not send the full payload first.
        postMethod.getParams().setBooleanParameter("http.protocol.expect-continue", true);

        // Parsed only to get the host and port for the credential scope.
        URL url = null;
        try {
            url = new URL(targetUrl);
        } catch (MalformedURLException mue) {
            throw new CatalogServiceException("The URL of the catalog service '"
                                              + targetUrl + "' is malformed: "
                                              + mue.getMessage(), mue);

        }

        String host = url.getHost();
        // getPort returns -1 when the URL names no port, which AuthScope treats as any port.
        int port = url.getPort();

        if (attachmentName != null && attachment != null) {

            // The request XML always goes in a part named Transaction, even for query requests;
            // the attachment goes in a second part under the caller's name, both as UTF-8
            // application/xml.
            StringPart mainPart = new EnhancedStringPart("Transaction", requestStr, "UTF-8");
            mainPart.setContentType("application/xml");

            StringPart attachmentPart = new EnhancedStringPart(attachmentName, attachment, "UTF-8");
            attachmentPart.setContentType("application/xml");

            Part[] parts = { mainPart, attachmentPart };
            RequestEntity entity = new MultipartRequestEntity(parts, postMethod.getParams());
            postMethod.setRequestEntity(entity);
        } else {
            try {
                // UTF-8 matches the encoding JdomRequestWriter declares in the XML prolog.
                RequestEntity entity = new StringRequestEntity(requestStr, "application/xml", "UTF-8"); 
                postMethod.setRequestEntity(entity);
            } catch (UnsupportedEncodingException uee) {
                throw new CatalogServiceException("Encoding UTF-8 is not supported: "
                                                  + uee.getMessage(), uee);
            }
        }

        // Credentials are registered only for transaction requests and scoped to the target host
        // and port, so query requests go out unauthenticated.
        if (isTxn) {
            postMethod.setDoAuthentication(true);
            client.getState().setCredentials(new AuthScope(host, port),
                                             new UsernamePasswordCredentials(user, pass));
        }

        InputStream inputStream = null;
        int status = -1;
        try {
            // On a transport failure the connection is released before rethrowing; each later exit
            // path releases it as well.
            status = client.executeMethod(postMethod);
        } catch (Exception e) {
            postMethod.releaseConnection();
            throw new CatalogServiceException("Request failed: " + e.getMessage(), e);
        }

        // Only exactly 200 counts as success; any other status, including other 2xx codes such as
        // 204, becomes an exception carrying the standard status text.
        if (status != HttpStatus.SC_OK) {
            postMethod.releaseConnection();
            throw new CatalogServiceException("Request failed, response = "
                                              + HttpStatus.getStatusText(status));
        }

        logger.debug("Request sent, now starting to read response at " + new Date());

        ResponseReader respReader = new JdomResponseReader();
        CatalogResponse resp = null;

        try {
            inputStream = postMethod.getResponseBodyAsStream();
            // The body stream is parsed while the connection is still open; the finally block
            // releases it afterwards whether parsing succeeds or throws.
            resp = respReader.readResponse(inputStream);
            logger.info("Response read at " + new Date());
        } catch (IOException ioe) {
            throw new CatalogServiceException("Failed to read the response; "
                                              + ioe.getMessage(), ioe);
        } finally {
            postMethod.releaseConnection();
        }

        // Re-serializes the parsed document only for debug output; a failure here affects nothing
        // but the log, so it is swallowed.
        if (logger.isDebugEnabled()) {
            sw = new StringWriter();
            logger.debug("Received the response below \n");
            XMLOutputter xo = new XMLOutputter();
            try {
                xo.output(((JdomCatalogResponse)resp).getDocument(), sw);
                logger.debug(sw.toString());
            } catch (IOException e) {
                // nothing to do
            }
        }
        logger.debug("Exiting sendRequest");
        return resp;
    }

    public CatalogResponse execute(CatalogRequest request)
        throws CatalogServiceException {
        logger.debug("Entering execute");
        // Null name and attachment select the plain single-body path.
        CatalogResponse resp = sendRequest(request, null, null);
        logger.debug("Exiting execute");
        return resp;
    }

    public CatalogResponse executeMultipart(CatalogRequest request, String attachmentName,
                                            String attachment) throws CatalogServiceException {
        logger.debug("Entering executeMultipart");
        // If either argument is null this sends the same plain body as execute.
        CatalogResponse resp = sendRequest(request, attachmentName, attachment);
        logger.debug("Exiting executeMultipart");
        return resp;
    }

    public String getQueryUrl() {
        return queryUrl;
    }

    public String getTransactionUrl() {
        return transactionUrl;
    }
}
