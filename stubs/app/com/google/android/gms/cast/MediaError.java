// Stand-in for the Cast SDK's MediaError (play-services-cast, not served): an error a cast receiver reports, with its reason.
package com.google.android.gms.cast;

public class MediaError {
    private final String type;
    private final Integer detailedErrorCode;
    private final String reason;

    public MediaError(String type, Integer detailedErrorCode, String reason) {
        this.type = type;
        this.detailedErrorCode = detailedErrorCode;
        this.reason = reason;
    }

    public String getType() {
        return type;
    }

    public Integer getDetailedErrorCode() {
        return detailedErrorCode;
    }

    public String getReason() {
        return reason;
    }
}
