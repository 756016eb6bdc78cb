// Stand-in for the Cast framework's CastOptions (play-services-cast-framework, not served): the receiver application id and media options the app gives.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

/**
 * The Builder sets fields on one instance that build returns, so setters called afterwards still
 * change it.
 */
public class CastOptions {
    private String receiverApplicationId = "";
    private CastMediaOptions castMediaOptions;

    private CastOptions() {}

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }

    public CastMediaOptions getCastMediaOptions() {
        return castMediaOptions;
    }

    public static final class Builder {
        private final CastOptions options = new CastOptions();

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            options.receiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            options.castMediaOptions = castMediaOptions;
            return this;
        }

        public CastOptions build() {
            return options;
        }
    }
}
