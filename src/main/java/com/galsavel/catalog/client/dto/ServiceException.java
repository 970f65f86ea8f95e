package com.galsavel.catalog.client.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Code and texts of an OWS exception report; a plain DTO, not a Throwable.
 */
public class ServiceException {

    private String exceptionCode;
    /**
     * This list starts empty and is never null; getMessages hands out this same list.
     */
    private List<String> messages = new ArrayList<String>();

    public String getExceptionCode() {
        return exceptionCode;
    }

    public void setExceptionCode(String exceptionCode) {
        this.exceptionCode = exceptionCode;
    }

    /**
     * The texts in the order they were added.
     */
    public List<String> getMessages() {
        return messages;
    }

    public void addMessage(String message) {
        messages.add(message);
    }
}
