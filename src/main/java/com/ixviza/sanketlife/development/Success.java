package com.ixviza.sanketlife.development;

/**
 * A finished step reported to the host: a message and a numeric code.
 */
public class Success {
    private final String message;
    private final int code;

    Success(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
