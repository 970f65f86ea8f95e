/*
 * Contract for sending a catalog request and getting back a parsed response, either as one XML
 * body or with one named text attachment.
 */
package com.galsavel.catalog.client;

import com.galsavel.catalog.client.dto.CatalogRequest;
import com.galsavel.catalog.client.dto.CatalogResponse;

public interface CatalogService {
    CatalogResponse execute(CatalogRequest request) throws CatalogServiceException;
    CatalogResponse executeMultipart(CatalogRequest request, String attachmentName, String attachment) throws CatalogServiceException;
    String getQueryUrl();
    String getTransactionUrl();
}
