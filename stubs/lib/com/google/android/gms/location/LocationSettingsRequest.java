// Stand-in for Google Play services' LocationSettingsRequest (play-services-location): what a settings check is asked about.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    /** The stand-in's check only asks whether any provider is on, so the requests and alwaysShow change nothing. */
    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
