// Stand-in for Google Play services' com.google.android.gms.common.api.Api, not the real library:
// names an API a GoogleApiClient is built with; the option types decide which addApi form takes it.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }

        interface NotRequiredOptions extends ApiOptions {
        }

        final class NoOptions implements NotRequiredOptions {
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
