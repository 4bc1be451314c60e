/*
 * Checked exception for command failures, built either from a message or by wrapping another
 * throwable as its cause.
 */
package com.ibm.rdci.surgery;

/**
 * Thrown when a command fails.
 */
public class SurgeryException extends Exception {
    private static final long serialVersionUID = 1L;

    public SurgeryException(String message) {
        super(message);
    }

    public SurgeryException(Throwable cause) {
        super(cause);
    }
}
