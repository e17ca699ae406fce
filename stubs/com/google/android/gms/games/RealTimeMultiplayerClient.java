// Stand-in for Google Play Games' real-time multiplayer client (com.google.android.gms.games): held, never used.
package com.google.android.gms.games;

public class RealTimeMultiplayerClient {
    RealTimeMultiplayerClient() {
    }
}
