// Stand-in for androidx.tvprovider's TvContractCompat (androidx.tvprovider, not served): the Watch Next constants and URIs; its rows go to the in-memory InMemoryTvProvider, not to the system TV provider.
package androidx.tvprovider.media.tv;

import android.content.ContentUris;
import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {
    private TvContractCompat() {}

    public static Uri buildWatchNextProgramUri(long watchNextProgramId) {
        return ContentUris.withAppendedId(WatchNextPrograms.CONTENT_URI, watchNextProgramId);
    }

    /**
     * Holds only the aspect-ratio constants copied from the framework; the library's
     * PreviewPrograms also has its content URI and columns.
     */
    public static final class PreviewPrograms {
        public static final int ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9;
        public static final int ASPECT_RATIO_3_2 = TvContract.PreviewPrograms.ASPECT_RATIO_3_2;
        public static final int ASPECT_RATIO_4_3 = TvContract.PreviewPrograms.ASPECT_RATIO_4_3;
        public static final int ASPECT_RATIO_1_1 = TvContract.PreviewPrograms.ASPECT_RATIO_1_1;
        public static final int ASPECT_RATIO_2_3 = TvContract.PreviewPrograms.ASPECT_RATIO_2_3;

        private PreviewPrograms() {}
    }

    public static final class WatchNextPrograms {
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + InMemoryTvProvider.AUTHORITY + "/watch_next_program");

        public static final int TYPE_MOVIE = TvContract.WatchNextPrograms.TYPE_MOVIE;
        public static final int TYPE_TV_SERIES = TvContract.WatchNextPrograms.TYPE_TV_SERIES;
        public static final int TYPE_TV_SEASON = TvContract.WatchNextPrograms.TYPE_TV_SEASON;
        public static final int TYPE_TV_EPISODE = TvContract.WatchNextPrograms.TYPE_TV_EPISODE;
        public static final int TYPE_CLIP = TvContract.WatchNextPrograms.TYPE_CLIP;
        public static final int TYPE_EVENT = TvContract.WatchNextPrograms.TYPE_EVENT;
        public static final int TYPE_CHANNEL = TvContract.WatchNextPrograms.TYPE_CHANNEL;

        public static final int WATCH_NEXT_TYPE_CONTINUE = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE;
        public static final int WATCH_NEXT_TYPE_NEXT = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT;
        public static final int WATCH_NEXT_TYPE_NEW = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_NEW;
        public static final int WATCH_NEXT_TYPE_WATCHLIST = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_WATCHLIST;

        private WatchNextPrograms() {}
    }
}
