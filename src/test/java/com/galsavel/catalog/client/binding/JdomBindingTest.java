/*
 * Tests JdomRequestWriter and JdomResponseReader on in-memory streams, with no server. A request
 * must be written identically to an OutputStream and to a Writer. An ows:ExceptionReport reply
 * must become a ServiceException with its code and texts in order. Any other root must read as a
 * normal reply with no ServiceException, and malformed XML must fail with IOException.
 */
package com.galsavel.catalog.client.binding;

import com.galsavel.catalog.client.dto.CatalogResponse;
import com.galsavel.catalog.client.dto.JdomCatalogRequest;
import com.galsavel.catalog.client.dto.ServiceException;
import com.galsavel.catalog.utils.CatalogConstants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.junit.Test;

/**
 * Writing requests and reading replies with the JDOM bindings.
 */
public class JdomBindingTest {

    /**
     * Encodes the text as UTF-8 bytes, so the reader is exercised on a byte stream as it would be
     * on an HTTP reply.
     */
    private static CatalogResponse read(String xml) throws IOException {
        return new JdomResponseReader().readResponse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void writesRawUtf8DocumentToStreamAndWriter() throws IOException {
        Namespace csw = Namespace.getNamespace("csw", CatalogConstants.CSW_NS_URI);
        JdomCatalogRequest request = new JdomCatalogRequest();
        request.setDocument(new Document(new Element("GetRecordById", csw)
                                         .addContent(new Element("Id", csw).setText("café"))));
        // The expected text has an XML declaration, CRLF after the declaration and after the root,
        // and no indentation; the é is kept as itself rather than as a character reference.
        String expected = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
            + "<csw:GetRecordById xmlns:csw=\"http://www.opengis.net/cat/csw\"><csw:Id>café</csw:Id></csw:GetRecordById>\r\n";

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new JdomRequestWriter().writeRequest(request, out);
        // Bytes from the stream overload are decoded as UTF-8, so a different encoding would break
        // the é and fail the comparison.
        assertEquals(expected, new String(out.toByteArray(), StandardCharsets.UTF_8));

        StringWriter writer = new StringWriter();
        new JdomRequestWriter().writeRequest(request, writer);
        assertEquals(expected, writer.toString());
    }

    @Test
    public void readsOwsExceptionReport() throws IOException {
        CatalogResponse response = read("<ows:ExceptionReport xmlns:ows=\"http://www.opengis.net/ows\">"
            + "<ows:Exception exceptionCode=\"InvalidParameterValue\">"
            + "<ows:ExceptionText>first</ows:ExceptionText><ows:ExceptionText>second</ows:ExceptionText>"
            + "</ows:Exception></ows:ExceptionReport>");
        assertTrue(response.isException());
        ServiceException serviceException = response.getServiceException();
        assertEquals("InvalidParameterValue", serviceException.getExceptionCode());
        assertEquals(Arrays.asList("first", "second"), serviceException.getMessages());
    }

    @Test
    public void otherRepliesAreNoException() throws IOException {
        CatalogResponse normal = read("<csw:GetRecordsResponse xmlns:csw=\"http://www.opengis.net/cat/csw\"/>");
        assertFalse(normal.isException());
        assertNull(normal.getServiceException());
        // The element names match an exception report but the namespace is urn:other, so the
        // reader must not treat it as one.
        assertFalse(read("<ExceptionReport xmlns=\"urn:other\"><Exception/></ExceptionReport>").isException());
    }

    @Test(expected = IOException.class)
    public void unparsableReplyFailsWithIOException() throws IOException {
        // An unclosed start tag is a parse error, which must reach the caller as IOException.
        read("<csw:GetRecordsResponse");
    }
}
