// Stand-in for Google Play services maps (stubs/): hands a map fragment's map to the callbacks
// that asked for it, on the main thread, once the fragment's view exists.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

final class MapRequests {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    void request(OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync must be called on the main thread.");
        }
        pending.add(callback);
        if (map != null) {
            deliver();
        }
    }

    void viewCreated() {
        if (map == null) {
            map = new GoogleMap();
        }
        deliver();
    }

    void viewDestroyed() {
        map = null;
    }

    private void deliver() {
        final GoogleMap readyMap = map;
        final List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnMapReadyCallback callback : callbacks) {
                    callback.onMapReady(readyMap);
                }
            }
        });
    }
}
