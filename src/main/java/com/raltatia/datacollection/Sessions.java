package com.raltatia.datacollection;

import com.raltatia.datacollection.session.SessionTracker;

/**
 * Holds the session tracker of this process.
 */
public final class Sessions {

    public static final SessionTracker instance = new SessionTracker();
}
