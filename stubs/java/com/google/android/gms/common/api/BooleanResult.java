// Stand-in for Google Play services' com.google.android.gms.common.api.BooleanResult, not the real library:
// a yes/no answer together with the status of the call that gave it.
package com.google.android.gms.common.api;

public class BooleanResult implements Result {

    private final Status status;
    private final boolean value;

    public BooleanResult(Status status, boolean value) {
        this.status = status;
        this.value = value;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public boolean getValue() {
        return value;
    }
}
