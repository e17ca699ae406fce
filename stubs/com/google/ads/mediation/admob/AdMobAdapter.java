// Stand-in for the AdMob mediation adapter (com.google.ads.mediation.admob): names the AdMob network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
