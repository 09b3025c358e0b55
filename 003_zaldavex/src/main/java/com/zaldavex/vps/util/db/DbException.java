/*
 * Error thrown by the row classes when column data cannot be read or parsed.
 */
package com.zaldavex.vps.util.db;

import com.zaldavex.vps.util.VPSException;

/**
 * class DbException
 *
 * 
 */
public class DbException
    extends VPSException {
    public DbException(String s) {
        super(s);
    }
}
