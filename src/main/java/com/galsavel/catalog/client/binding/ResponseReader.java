/*
 * Turns a raw response byte stream into a CatalogResponse, reporting failures as IOException.
 */
package com.galsavel.catalog.client.binding;

import com.galsavel.catalog.client.dto.CatalogResponse;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseReader {
    CatalogResponse readResponse(InputStream inputStream) throws IOException;
}
