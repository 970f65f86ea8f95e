/*
 * Parses a response byte stream into a JDOM document with a SAX builder and wraps it in a
 * JdomCatalogResponse. Parse errors are rethrown as IOException carrying the JDOM message, so
 * callers handle a single checked exception type.
 */
package com.galsavel.catalog.client.binding;

import com.galsavel.catalog.client.dto.CatalogResponse;
import com.galsavel.catalog.client.dto.JdomCatalogResponse;

import java.io.IOException;
import java.io.InputStream;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class JdomResponseReader implements ResponseReader {

    public CatalogResponse readResponse(InputStream inputStream)
        throws IOException {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities or DTDs from the response
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document responseDoc = null;
        try {
            responseDoc = builder.build(inputStream);
        } catch (JDOMException je) {
            IOException ioe =
                new IOException("Unexpected JDOM exception: "
                                + je.getMessage());
            // Copies the parser's stack trace so the IOException shows where parsing failed inside
            // JDOM.
            ioe.setStackTrace(je.getStackTrace());
            throw ioe;
        }

        JdomCatalogResponse catResp = new JdomCatalogResponse();
        catResp.setDocument(responseDoc);
        return catResp;
    }
}
