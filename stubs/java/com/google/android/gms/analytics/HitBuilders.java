// Stand-in for Google Analytics (stubs/): the parameters of event and screen-view hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
    private HitBuilders() {
    }

    public static final class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        /**
         * Keys here lack the "&" prefix that the real builders give parameter names, such as "&ec"
         * for the category.
         */
        public EventBuilder(String category, String action) {
            params.put("t", "event");
            params.put("ec", category);
            params.put("ea", action);
        }

        public EventBuilder setLabel(String label) {
            params.put("el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            params.put("ev", Long.toString(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    public static final class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> params = new HashMap<>();
            params.put("t", "screenview");
            return params;
        }
    }
}
