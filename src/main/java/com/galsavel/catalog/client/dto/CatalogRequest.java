package com.galsavel.catalog.client.dto;

/**
 * Marker type; callers here cast it to JdomCatalogResponse's request counterpart.
 */
public interface CatalogRequest {
}
