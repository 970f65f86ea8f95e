/*
 * Checks that generate returns a lowercase urn:uuid URN in 8-4-4-4-12 hex form and that two calls
 * in a row differ.
 */
package com.galsavel.catalog.utils;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Ids are distinct urn:uuid URNs.
 */
public class CatalogIdGeneratorTest {

    @Test
    public void generatesDistinctUuidUrns() {
        String id = CatalogIdGenerator.generate();
        assertTrue(id, id.matches("urn:uuid:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertNotEquals(id, CatalogIdGenerator.generate());
    }
}
