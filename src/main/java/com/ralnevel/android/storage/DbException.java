/*
 * Checked wrapper that getDatabaseInstance throws, keeping the underlying failure as its cause.
 */
package com.ralnevel.android.storage;

/**
 * Checked exception for a database that cannot be opened or used.
 */
public class DbException extends Exception {

    public DbException(String message, Throwable cause) {
        super(message, cause);
    }
}
