// Stand-in for Google Play services' com.google.android.gms.location.LocationServices, not the real library:
// the location API name and the geofencing stand-in.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
