/*
 * Writes a warning to the Android log under the given tag, built from the first input value plus a
 * trailing space. At least one input is required, or indexing throws.
 */
package com.raltatia.datacollection.util;

import android.util.Log;

public final class Logger {

    public static void warn(String tag, Object... input) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= 0; i++) {
            sb.append(input[i]).append(" ");
        }
        Log.w(tag, sb.toString());
    }

}
