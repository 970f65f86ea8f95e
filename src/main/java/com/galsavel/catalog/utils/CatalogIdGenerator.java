package com.galsavel.catalog.utils;

import org.safehaus.uuid.UUIDGenerator;

/**
 * Utility class generating a new time-based UUID identifier for the catalog
 */
public class CatalogIdGenerator {

    /**
     * Generate a new UUID as a String prefixed with "urn:uuid:"
     * @return the generated identifier as a String
     */
    public static String generate() {
        // Time-based UUID, so ids from one generator are unique and roughly ordered by creation
        // time.
        String uuid = UUIDGenerator.getInstance().generateTimeBasedUUID().toString();
        // Gives the URN form "urn:uuid:" followed by the UUID text.
        return "urn:uuid:" + uuid;    
    }
    
}
