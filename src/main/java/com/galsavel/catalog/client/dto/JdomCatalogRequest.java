package com.galsavel.catalog.client.dto;

import org.jdom.Document;

/**
 * Wraps a request document; the request counterpart of JdomCatalogResponse.
 */
public class JdomCatalogRequest implements CatalogRequest {

    /**
     * This is null until setDocument is called.
     */
    private Document document;

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }
}
