// Stand-in for MoPub's error codes (com.mopub.mobileads).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL, NETWORK_NO_FILL, NETWORK_INVALID_STATE, UNSPECIFIED, INTERNAL_ERROR
}
