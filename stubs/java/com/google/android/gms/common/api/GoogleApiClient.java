/*
 * Stand-in for Google Play services' GoogleApiClient, used here only for App Indexing (a Google
 * service that can't be had): it accepts the calls and does nothing else.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }

    public void connect() {
    }

    public void disconnect() {
    }
}
