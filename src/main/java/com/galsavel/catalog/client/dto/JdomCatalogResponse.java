/*
 * Wraps a parsed JDOM response document and recognises service error replies. A reply counts as an
 * exception when its root is ExceptionReport in the OWS namespace from CatalogConstants.
 * getServiceException then reads the Exception child's exceptionCode attribute and collects the
 * text of each ExceptionText child, in document order, into a ServiceException. The document must
 * be set before either check is called.
 */
package com.galsavel.catalog.client.dto;

import com.galsavel.catalog.utils.CatalogConstants;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class JdomCatalogResponse implements CatalogResponse, CatalogConstants {
    
    private Document document;

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

    public boolean isException() {
        Element rootElem = document.getRootElement();
        if (rootElem.getName().equals("ExceptionReport") 
            && rootElem.getNamespace().getURI().equals(OWS_NS_URI)) {
            return true;
        }

        return false;
    }

    public ServiceException getServiceException() {
        // Returns null for normal replies, so callers must test for null or call isException
        // first.
        if (!isException()) {
            return null;
        }

        ServiceException serviceException = new ServiceException();
        Namespace owsNs = Namespace.getNamespace(OWS_NS_URI);

        Element rootElem = document.getRootElement();

        // getChild returns only the first matching Exception element, so any further exceptions in
        // the report are not read.
        Element exElem = rootElem.getChild("Exception", owsNs);
        serviceException.setExceptionCode(exElem.getAttributeValue("exceptionCode"));
        List<Element> exTextElems = exElem.getChildren("ExceptionText", owsNs);
        for (Element exTextElem : exTextElems) {
            String msg = exTextElem.getText();
            serviceException.addMessage(msg);
        }

        return serviceException;
    }
}
