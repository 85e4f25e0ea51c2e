// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult, not the real library:
// the outcome of a GoogleApiClient connection attempt, as the stand-in client reports it.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;
    private final String errorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
