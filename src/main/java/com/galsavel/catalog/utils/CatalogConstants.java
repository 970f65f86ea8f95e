/*
 * Holds the XML namespace URIs for ebRIM 3.0, CSW, OGC, WRS, GML and OWS as shared string
 * constants.
 */
package com.galsavel.catalog.utils;

/**
 * Any class implementing this interface can use these constants without qualification.
 */
public interface CatalogConstants {

    public static final String RIM_3_0_NS_URI = "urn:oasis:names:tc:ebxml-regrep:xsd:rim:3.0";
    public static final String CSW_NS_URI = "http://www.opengis.net/cat/csw";
    public static final String OGC_NS_URI = "http://www.opengis.net/ogc";
    public static final String WRS_NS_URI = "http://www.opengis.net/cat/wrs";
    public static final String GML_NS_URI = "http://www.opengis.net/gml";
    public static final String OWS_NS_URI = "http://www.opengis.net/ows";

}
