/*
 * Serializes a catalog request either to a byte stream or to a character writer; implementations
 * choose the wire format.
 */
package com.galsavel.catalog.client.binding;

import com.galsavel.catalog.client.dto.CatalogRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public interface RequestWriter {
    void writeRequest(CatalogRequest request, OutputStream outputStream) throws IOException;
    void writeRequest(CatalogRequest request, Writer writer) throws IOException;
}
