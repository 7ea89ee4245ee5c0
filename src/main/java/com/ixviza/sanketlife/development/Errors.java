package com.ixviza.sanketlife.development;

/**
 * A failure reported to the host: a numeric code and a message.
 */
public class Errors {
    private final int code;
    private final String message;

    private Errors(int code, String message) {
        this.code = code;
        this.message = message;
    }

    static Errors create(int code, String message) {
        return new Errors(code, message);
    }

    static Errors of(int code, String message) {
        return create(code, message);
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
