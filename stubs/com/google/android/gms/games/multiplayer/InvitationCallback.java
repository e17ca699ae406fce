// Stand-in for Google Play Games' invitation callback (com.google.android.gms.games.multiplayer): type only.
package com.google.android.gms.games.multiplayer;

public abstract class InvitationCallback {
}
