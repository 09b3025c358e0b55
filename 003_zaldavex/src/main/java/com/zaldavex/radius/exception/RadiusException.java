/*
 * Checked exception that carries only a message text supplied by the caller.
 */
package com.zaldavex.radius.exception;

public class RadiusException extends Exception {

    public RadiusException(String p_desc) {

        super(p_desc);
    }

}
