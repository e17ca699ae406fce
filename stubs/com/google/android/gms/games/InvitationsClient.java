// Stand-in for Google Play Games' invitations client (com.google.android.gms.games): no one invites on a device-only service.
package com.google.android.gms.games;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public class InvitationsClient {
    private static final Set<ListenerHolder.ListenerKey<InvitationCallback>> callbacks = new HashSet<>();

    InvitationsClient() {
    }

    /**
     * A callback is only kept so that it can be unregistered; none is ever called here.
     */
    public Task<Void> registerInvitationCallback(InvitationCallback callback) {
        synchronized (callbacks) {
            callbacks.add(ListenerHolders.createListenerKey(callback, InvitationCallback.class.getSimpleName()));
        }
        return Tasks.forResult(null);
    }

    /** loadInvitations */
    public Task<AnnotatedData<InvitationBuffer>> a() {
        return Tasks.forResult(new AnnotatedData<>(new InvitationBuffer()));
    }

    /** unregisterInvitationCallback */
    public Task<Boolean> a(ListenerHolder.ListenerKey<InvitationCallback> key) {
        synchronized (callbacks) {
            return Tasks.forResult(callbacks.remove(key));
        }
    }
}
