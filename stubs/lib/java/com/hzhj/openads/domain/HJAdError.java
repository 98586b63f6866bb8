// Stand-in for the HJ ads SDK (com.hzhj.openads): an ad error with its code and message.
package com.hzhj.openads.domain;

public class HJAdError {
    private final int code;
    private final String message;

    public HJAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "HJAdError{code=" + code + ", message='" + message + "'}";
    }
}
