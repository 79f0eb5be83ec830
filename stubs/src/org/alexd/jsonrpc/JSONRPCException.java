/*
 * Stand-in for org.alexd.jsonrpc.JSONRPCException (library not served). Written for this
 * project from its callers: the checked exception of a failed JSON-RPC call. getCode() is the
 * server's JSON-RPC error code, or 0 when the call failed before the server answered (transport,
 * HTTP or parse failure).
 */
package org.alexd.jsonrpc;

public class JSONRPCException extends Exception {

    private final int code;

    public JSONRPCException(String message) {
        super(message);
        this.code = 0;
    }

    public JSONRPCException(String message, Throwable cause) {
        super(message, cause);
        this.code = 0;
    }

    public JSONRPCException(Throwable cause) {
        super(cause);
        this.code = 0;
    }

    /**
     * An error answered by the server: message and code are the reply's error.message and
     * error.code.
     */
    public JSONRPCException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
