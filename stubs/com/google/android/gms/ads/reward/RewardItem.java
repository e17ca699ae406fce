// Stand-in for AdMob's reward (com.google.android.gms.ads.reward.RewardItem).
package com.google.android.gms.ads.reward;

public final class RewardItem {
    private final String type;
    private final int amount;

    RewardItem(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    /** getType */
    public String a() {
        return type;
    }

    /** getAmount */
    public int b() {
        return amount;
    }
}
