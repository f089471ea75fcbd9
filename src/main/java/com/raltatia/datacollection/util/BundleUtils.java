package com.raltatia.datacollection.util;

import android.os.BaseBundle;

/**
 * Describes bundles for log lines.
 */
public final class BundleUtils {

    /**
     * " key=value" for each entry, or " null" for no bundle.
     */
    public static String describe(BaseBundle bundle) {
        if (bundle == null) {
            return " null";
        }
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            sb.append(" ").append(key).append("=").append(bundle.get(key));
        }
        return sb.toString();
    }
}
