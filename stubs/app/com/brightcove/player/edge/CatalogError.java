// Stand-in for the Brightcove player SDK's CatalogError (com.brightcove.player, not served): why a catalog lookup failed.
package com.brightcove.player.edge;

public class CatalogError {
    private final String message;

    public CatalogError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "CatalogError(" + message + ")";
    }
}
