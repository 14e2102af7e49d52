package com.dalviro.customerportalapp.net.http;

/**
 * Status code and reason phrase of one response.
 */
public class HttpStatus {

    private final int code;
    private final String message;

    public HttpStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public final int getCode() {
        return code;
    }

    /**
     * True for any 2xx code, so 200, 201 and 204 all count as success.
     */
    public final boolean isOK() {
        return code >= 200 && code < 300;
    }

    /**
     * True for any 3xx code; the portal answers 303 when the session is gone.
     */
    public final boolean isRedirect() {
        return code >= 300 && code < 400;
    }

    /**
     * The status line shown to users, e.g. "404 Not Found". Without a reason phrase only the code
     * is shown.
     */
    @Override
    public String toString() {
        return (message == null) ? String.valueOf(code) : code + " " + message;
    }
}
