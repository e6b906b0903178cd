// Stand-in for Google Play services' AppStateManager (Google's cloud save server, not rebuilt): keeps each key's state in
// memory; with one device there is never a conflict.
package com.google.android.gms.appstate;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppStateManager {
    public static final Api API = new Api();

    public interface StateResult {
        StateConflictResult getConflictResult();

        StateLoadedResult getLoadedResult();
    }

    public interface StateLoadedResult {
        byte[] getLocalData();
    }

    public interface StateConflictResult {
        int getStateKey();

        String getResolvedVersion();

        byte[] getServerData();
    }

    /**
     * Shared by all clients, connected or not, unlike the real per-player server state.
     */
    private static final Map<Integer, byte[]> sStates = new ConcurrentHashMap<>();

    public static PendingResult<StateResult> load(GoogleApiClient client, int stateKey) {
        byte[] data = sStates.get(stateKey);
        return new PendingResult<StateResult>(new StateResult() {
            @Override
            public StateConflictResult getConflictResult() {
                return null;
            }

            @Override
            public StateLoadedResult getLoadedResult() {
                return () -> data;
            }
        });
    }

    public static void update(GoogleApiClient client, int stateKey, byte[] data) {
        sStates.put(stateKey, data.clone());
    }

    public static void delete(GoogleApiClient client, int stateKey) {
        sStates.remove(stateKey);
    }

    public static void resolve(GoogleApiClient client, int stateKey, String resolvedVersion, byte[] resolvedData) {
        // resolvedVersion is ignored here.
        update(client, stateKey, resolvedData);
    }
}
