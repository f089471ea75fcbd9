package com.raltatia.datacollection.core;

import com.raltatia.datacollection.configuration.AppConfig;
import com.raltatia.datacollection.util.Prefs;

import java.util.UUID;

/**
 * Holds the SDK's identity towards the data API (client id and signing key) and its
 * configuration.
 */
public final class CoreManager {

    private static final CoreManager INSTANCE = new CoreManager();

    /**
     * Signs the reports of an installation that was started without a key of its own.
     */
    public static final String DEFAULT_SIGNING_KEY = "raltatia-datacollection";

    public final AppConfig.Config config = AppConfig.getInstance().config;

    public static CoreManager getInstance() {
        return INSTANCE;
    }

    /**
     * The stored client id; an installation without one gets a random id, kept from then on.
     */
    public String getClientId() {
        String clientId = Prefs.getPreferences().getString("client_id", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            Prefs.getPreferences().edit().putString("client_id", clientId).apply();
        }
        return clientId;
    }

    public String getSigningKey() {
        return Prefs.getPreferences().getString("signing_key", DEFAULT_SIGNING_KEY);
    }
}
