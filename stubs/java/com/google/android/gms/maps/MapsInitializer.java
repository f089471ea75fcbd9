// Stand-in for Google Play services maps (stubs/): readies the maps API, here always available,
// before icons are made.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns {@link ConnectionResult#SUCCESS}, or an error code when no context is given. */
    public static int initialize(Context context) {
        return context != null ? ConnectionResult.SUCCESS : ConnectionResult.DEVELOPER_ERROR;
    }
}
