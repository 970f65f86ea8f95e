package com.galsavel.catalog.client;

import com.galsavel.catalog.client.dto.CatalogResponse;
import com.galsavel.catalog.client.dto.JdomCatalogRequest;
import com.galsavel.catalog.client.dto.JdomCatalogResponse;
import com.galsavel.catalog.client.dto.ServiceException;
import com.galsavel.catalog.utils.CatalogConstants;
import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import csw.CatalogStubServer;

/**
 * The network jobs of CatalogServiceImpl against the catalogue stand-in, started on the settings of
 * server.properties.
 */
public class CatalogServiceImplTest {

    private static final Namespace CSW = Namespace.getNamespace("csw", CatalogConstants.CSW_NS_URI);
    private static final Namespace RIM = Namespace.getNamespace("rim", CatalogConstants.RIM_3_0_NS_URI);

    /**
     * JUnit 4 makes a new instance for each test method, so service and settings are fresh every
     * time; settings can therefore be changed by one test without leaking into another.
     */
    private final CatalogService service = new CatalogServiceImpl();
    private final Properties settings = new Properties();
    private HttpServer server;

    @Before
    public void startStandIn() throws Exception {
        settings.load(getClass().getResourceAsStream("/server.properties"));
        // Each start has its own empty store, so tests may reuse ids such as urn:uuid:1 without
        // seeing records from another test.
        server = CatalogStubServer.start(settings);
    }

    @After
    public void stopStandIn() {
        // server is null when failuresSurfaceAsCatalogServiceException has already stopped it.
        // stop(0) returns without waiting for running exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    private static JdomCatalogRequest request(Element root) {
        JdomCatalogRequest request = new JdomCatalogRequest();
        request.setDocument(new Document(root));
        return request;
    }

    private static JdomCatalogRequest insert(String id) {
        Element object = new Element("RegistryObject", RIM).setAttribute("id", id);
        return request(new Element("Transaction", CSW).addContent(new Element("Insert", CSW).addContent(object)));
    }

    /**
     * Fails the test on an exception report before casting, so a refusal shows as an assertion
     * failure rather than a missing child.
     */
    private static Element root(CatalogResponse response) {
        assertFalse(response.isException());
        return ((JdomCatalogResponse) response).getDocument().getRootElement();
    }

    private static String totalInserted(CatalogResponse response) {
        return root(response).getChild("TransactionSummary", CSW).getChildText("totalInserted", CSW);
    }

    /**
     * Returns the children of the GetRecordByIdResponse root, one per id found; an unknown id
     * gives an empty list.
     */
    private List<?> getRecordById(String id) throws CatalogServiceException {
        return root(service.execute(request(new Element("GetRecordById", CSW)
                                            .addContent(new Element("Id", CSW).setText(id))))).getChildren();
    }

    @Test
    public void insertedRecordComesBackById() throws Exception {
        // One RegistryObject inside one Insert gives the text "1".
        assertEquals("1", totalInserted(service.execute(insert("urn:uuid:1"))));
        List<?> found = getRecordById("urn:uuid:1");
        assertEquals(1, found.size());
        assertEquals("urn:uuid:1", ((Element) found.get(0)).getAttributeValue("id"));
    }

    @Test
    public void attachmentIsStoredUnderItsName() throws Exception {
        CatalogResponse response = service.executeMultipart(insert("urn:uuid:2"), "item", "<survey>north</survey>");
        assertEquals("2", totalInserted(response));
        List<?> found = getRecordById("item");
        assertEquals(1, found.size());
        // The stored element is the attachment's root, survey, so its text is "north".
        assertEquals("north", ((Element) found.get(0)).getText());
    }

    @Test
    public void refusedRequestGivesServiceException() throws Exception {
        CatalogResponse response = service.execute(request(new Element("GetCapabilities", CSW)));
        assertTrue(response.isException());
        ServiceException serviceException = response.getServiceException();
        assertEquals("OperationNotSupported", serviceException.getExceptionCode());
        // The text uses the request root's qualified tag name, prefix included, so it reads
        // csw:GetCapabilities.
        assertEquals(Arrays.asList("csw:GetCapabilities is not supported at this endpoint"),
                     serviceException.getMessages());
    }

    @Test
    public void failuresSurfaceAsCatalogServiceException() throws Exception {
        server.stop(0);
        settings.setProperty("pass", "another");
        server = CatalogStubServer.start(settings);
        try {
            service.execute(insert("urn:uuid:3"));
            fail("wrong credentials were accepted");
        } catch (CatalogServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unauthorized"));
        }
        server.stop(0);
        // Cleared so stopStandIn does not stop the same server a second time; the next call then
        // finds nothing listening.
        server = null;
        try {
            service.execute(insert("urn:uuid:3"));
            fail("a request without a server succeeded");
        } catch (CatalogServiceException e) {
            // no server listening
        }
    }
}
