/*
 * Checked exception for a bad argument. The no-argument constructor delegates to the message
 * constructor with a fixed default text.
 */
package com.zaldavex.radius.exception;

/** This exception is thrown when an invalid parameter is sent. */
public class InvalidParameterException extends Exception {

    public InvalidParameterException() {

        this("An Invalid Parameter was sent to this method!");
    }

    public InvalidParameterException(final String p_desc) {

        super(p_desc);
    }

} // End class InvalidParameterException
