/*
 * Signals, as a BGException, that access to an object is denied, with or without a message.
 */
package ru.seltevo.bgbilling.common;

import seltevo.billing.common.BGException;

/**
 * Access to an object is denied.
 */
public class BGIllegalAccessException extends BGException {

    public BGIllegalAccessException() {
        super();
    }

    public BGIllegalAccessException(String message) {
        super(message);
    }
}
