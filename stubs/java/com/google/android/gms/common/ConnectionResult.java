// Stand-in for Google Play services (stubs/): the outcome of connecting to a service.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int DEVELOPER_ERROR = 10;
}
