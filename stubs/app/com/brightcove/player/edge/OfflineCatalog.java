// Stand-in for the Brightcove offline SDK's OfflineCatalog (com.brightcove.player, not served): the offline catalog built with its Builder; the downloading is in AbstractOfflineCatalog.
package com.brightcove.player.edge;

import android.content.Context;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.offline.MediaDownloadable;

public class OfflineCatalog extends AbstractOfflineCatalog {
    private final String accountId;
    private final String baseURL;

    private OfflineCatalog(Builder builder) {
        super(builder.context, builder.eventEmitter, builder.downloadFileCreator);
        this.accountId = builder.accountId;
        this.baseURL = builder.baseURL;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public static class Builder {
        private final Context context;
        private final EventEmitter eventEmitter;
        private final String accountId;
        private String baseURL;
        private MediaDownloadable.DownloadFileCreator downloadFileCreator;

        public Builder(Context context, EventEmitter eventEmitter, String accountId) {
            this.context = context;
            this.eventEmitter = eventEmitter;
            this.accountId = accountId;
        }

        public Builder setBaseURL(String baseURL) {
            this.baseURL = baseURL;
            return this;
        }

        public Builder setDownloadFileCreator(MediaDownloadable.DownloadFileCreator downloadFileCreator) {
            this.downloadFileCreator = downloadFileCreator;
            return this;
        }

        public OfflineCatalog build() {
            return new OfflineCatalog(this);
        }
    }
}
