/*
 * Parsed catalog reply that can report whether it is a service exception.
 */
package com.galsavel.catalog.client.dto;

public interface CatalogResponse {
    boolean isException();
    ServiceException getServiceException();
}
