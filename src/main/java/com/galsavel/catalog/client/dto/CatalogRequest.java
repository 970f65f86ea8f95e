package com.galsavel.catalog.client.dto;

/**
 * Marker type; callers here cast it to JdomCatalogRequest.
 */
public interface CatalogRequest {
}
