// Stand-in for the Brightcove player SDK's HttpRequestConfig (com.brightcove.player, not served): extra query parameters and headers for a catalog request.
package com.brightcove.player.network;

import java.util.HashMap;
import java.util.Map;

public class HttpRequestConfig {
    private final Map<String, String> queryParameters;
    private final Map<String, String> requestHeaders;

    private HttpRequestConfig(Map<String, String> queryParameters, Map<String, String> requestHeaders) {
        this.queryParameters = queryParameters;
        this.requestHeaders = requestHeaders;
    }

    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public static class Builder {
        private final Map<String, String> queryParameters = new HashMap<>();
        private final Map<String, String> requestHeaders = new HashMap<>();

        public Builder addQueryParameter(String key, String value) {
            queryParameters.put(key, value);
            return this;
        }

        public Builder addRequestHeader(String key, String value) {
            requestHeaders.put(key, value);
            return this;
        }

        public HttpRequestConfig build() {
            return new HttpRequestConfig(new HashMap<>(queryParameters), new HashMap<>(requestHeaders));
        }
    }
}
