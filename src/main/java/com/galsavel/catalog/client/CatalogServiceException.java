/*
 * Checked exception the catalog client throws when serializing, sending or reading a request
 * fails.
 */
package com.galsavel.catalog.client;

public class CatalogServiceException extends Exception {

    public CatalogServiceException(String msg) {
        super(msg);
    }

    public CatalogServiceException(String msg, Throwable t) {
        super(msg, t);
    }
}
