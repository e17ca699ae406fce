// Stand-in for AdMob mediation's ad request (com.google.android.gms.ads.mediation): type only.
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}
