// Stand-in for Google Play services' com.google.android.gms.common.api.Result, not the real library:
// what a PendingResult hands to its callback.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
