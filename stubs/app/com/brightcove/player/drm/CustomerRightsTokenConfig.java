// Stand-in for the Brightcove player SDK's CustomerRightsTokenConfig (com.brightcove.player, not served): extra token settings for a licence request; the app passes none.
package com.brightcove.player.drm;

import java.util.Collections;
import java.util.Map;

public class CustomerRightsTokenConfig {
    private final Map<String, String> values;

    private CustomerRightsTokenConfig(Map<String, String> values) {
        this.values = values;
    }

    public static CustomerRightsTokenConfig empty() {
        return new CustomerRightsTokenConfig(Collections.emptyMap());
    }

    public Map<String, String> getValues() {
        return values;
    }
}
