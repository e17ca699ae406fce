// Stand-in for the Consent SDK's status (com.google.ads.consent).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
