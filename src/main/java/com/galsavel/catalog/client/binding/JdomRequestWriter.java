package com.galsavel.catalog.client.binding;

import com.galsavel.catalog.client.dto.CatalogRequest;
import com.galsavel.catalog.client.dto.JdomCatalogRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Serializes a JdomCatalogRequest's document as raw, unindented XML declared as UTF-8, to either a
 * byte stream or a character writer. Both overloads cast the request, so any other CatalogRequest
 * implementation fails with ClassCastException.
 */
public class JdomRequestWriter implements RequestWriter {
    public void writeRequest(CatalogRequest request, OutputStream outputStream) throws IOException {
        JdomCatalogRequest jdomRequest = (JdomCatalogRequest)request;
        XMLOutputter serializer = new XMLOutputter(Format.getRawFormat().setEncoding("UTF-8"));
        serializer.output(jdomRequest.getDocument(), outputStream);
    }

    public void writeRequest(CatalogRequest request, Writer writer) throws IOException {
        JdomCatalogRequest jdomRequest = (JdomCatalogRequest)request;
        XMLOutputter serializer = new XMLOutputter(Format.getRawFormat().setEncoding("UTF-8"));
        serializer.output(jdomRequest.getDocument(), writer);
        // Flushed so a caller reading a StringWriter or a buffered writer sees the complete text.
        writer.flush();
    }
}
