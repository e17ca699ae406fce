// Stand-in for Amazon Mobile Ads' ad error (com.amazon.device.ads): placeholder ads never fail, so none is made.
package com.amazon.device.ads;

public final class AdError {
    private final String code, message;

    AdError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
