package com.evdelio.android.stubs.server;

/** A failed action: the HTTP status and the text sent back in {@code <error>}. */
final class ApiException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    final int status;
    final String header;
    final String headerValue;

    ApiException(int status, String message) {
        this(status, message, null, null);
    }

    ApiException(int status, String message, String header, String headerValue) {
        super(message);
        this.status = status;
        this.header = header;
        this.headerValue = headerValue;
    }
}
