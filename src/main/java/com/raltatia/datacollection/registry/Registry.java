package com.raltatia.datacollection.registry;

import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.raltatia.datacollection.App;
import com.raltatia.datacollection.util.Prefs;

/**
 * Answers what the SDK may do: the permissions the app holds and the values it was given.
 */
public final class Registry {

    public static final class Holder {
        private static final Registry INSTANCE = new Registry();

        public static Registry getInstance() {
            return INSTANCE;
        }
    }

    public boolean hasPermission(String permission) {
        return App.context != null
                && ContextCompat.checkSelfPermission(App.context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The value stored in the SDK preferences under {@code name}, or null.
     */
    public Object getValue(String name) {
        return Prefs.getPreferences().getAll().get(name);
    }
}
