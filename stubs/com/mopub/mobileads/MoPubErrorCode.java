/*
 * Stand-in for the ad SDK's error codes (the ad service is not served): only the code that the
 * stand-in ads answer with.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * Only NO_FILL, while MoPub's enum has many codes.
     */
    NO_FILL
}
