// Stand-in for androidx.tvprovider's WatchNextProgram (androidx.tvprovider, not served): a Watch Next row as ContentValues, with its Builder and the cursor reading the app calls.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;
import android.provider.BaseColumns;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class WatchNextProgram {
    /**
     * Empty here and not an IntDef, so lint checks no value it marks, unlike the library's
     * annotation, which is an IntDef of the Watch Next types.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface WatchNextType {}

    /** The columns the stand-in keeps, in cursor order. */
    public static final String[] PROJECTION = {
            BaseColumns._ID,
            WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID,
            WatchNextPrograms.COLUMN_TYPE,
            WatchNextPrograms.COLUMN_TITLE,
            WatchNextPrograms.COLUMN_SHORT_DESCRIPTION,
            WatchNextPrograms.COLUMN_POSTER_ART_URI,
            WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO,
            WatchNextPrograms.COLUMN_RELEASE_DATE,
            WatchNextPrograms.COLUMN_DURATION_MILLIS,
            WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS,
            WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER,
            WatchNextPrograms.COLUMN_SEASON_DISPLAY_NUMBER,
            WatchNextPrograms.COLUMN_SEASON_TITLE,
            WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS,
            WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE,
            WatchNextPrograms.COLUMN_INTENT_URI,
            WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_DATA,
    };

    private final ContentValues values;

    private WatchNextProgram(ContentValues values) {
        this.values = values;
    }

    public long getId() {
        Long id = values.getAsLong(BaseColumns._ID);
        return id == null ? -1 : id;
    }

    public String getInternalProviderId() {
        return values.getAsString(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID);
    }

    public byte[] getInternalProviderDataByteArray() {
        return values.getAsByteArray(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_DATA);
    }

    /** Same as getInternalProviderDataByteArray, under the name Kotlin callers read as a property. */
    public byte[] getInternalProviderData() {
        return getInternalProviderDataByteArray();
    }

    public String getTitle() {
        return values.getAsString(WatchNextPrograms.COLUMN_TITLE);
    }

    public int getType() {
        Integer type = values.getAsInteger(WatchNextPrograms.COLUMN_TYPE);
        return type == null ? -1 : type;
    }

    public int getWatchNextType() {
        Integer type = values.getAsInteger(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE);
        return type == null ? -1 : type;
    }

    public long getLastEngagementTimeUtcMillis() {
        Long time = values.getAsLong(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS);
        return time == null ? -1 : time;
    }

    public int getLastPlaybackPositionMillis() {
        Integer position = values.getAsInteger(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS);
        return position == null ? -1 : position;
    }

    public int getDurationMillis() {
        Integer duration = values.getAsInteger(WatchNextPrograms.COLUMN_DURATION_MILLIS);
        return duration == null ? 0 : duration;
    }

    /** The row to write; the id is left out, the provider gives it. */
    public ContentValues toContentValues() {
        ContentValues copy = new ContentValues(values);
        copy.remove(BaseColumns._ID);
        return copy;
    }

    /**
     * Reads only the PROJECTION columns, each by the cursor's field type, so integers come back as
     * Long and floats as strings, unlike the library, which reads each column it knows by a fixed
     * type.
     */
    public static WatchNextProgram fromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (String column : PROJECTION) {
            int index = cursor.getColumnIndex(column);
            if (index < 0 || cursor.isNull(index)) continue;
            switch (cursor.getType(index)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(column, cursor.getLong(index));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(column, cursor.getBlob(index));
                    break;
                default:
                    values.put(column, cursor.getString(index));
            }
        }
        return new WatchNextProgram(values);
    }

    @Override
    public String toString() {
        return "WatchNextProgram{" + values + "}";
    }

    public static final class Builder {
        private final ContentValues values;

        public Builder() {
            values = new ContentValues();
        }

        public Builder(WatchNextProgram other) {
            values = new ContentValues(other.values);
        }

        public Builder setInternalProviderId(String id) {
            values.put(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        public Builder setType(int type) {
            values.put(WatchNextPrograms.COLUMN_TYPE, type);
            return this;
        }

        public Builder setTitle(String title) {
            values.put(WatchNextPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setDescription(String description) {
            values.put(WatchNextPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        public Builder setPosterArtUri(Uri uri) {
            values.put(WatchNextPrograms.COLUMN_POSTER_ART_URI, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setPosterArtAspectRatio(int ratio) {
            values.put(WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return this;
        }

        public Builder setReleaseDate(String releaseDate) {
            values.put(WatchNextPrograms.COLUMN_RELEASE_DATE, releaseDate);
            return this;
        }

        public Builder setDurationMillis(int durationMillis) {
            values.put(WatchNextPrograms.COLUMN_DURATION_MILLIS, durationMillis);
            return this;
        }

        public Builder setLastPlaybackPositionMillis(int positionMillis) {
            values.put(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, positionMillis);
            return this;
        }

        public Builder setEpisodeNumber(int episodeNumber) {
            values.put(WatchNextPrograms.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(episodeNumber));
            return this;
        }

        public Builder setSeasonNumber(int seasonNumber) {
            values.put(WatchNextPrograms.COLUMN_SEASON_DISPLAY_NUMBER, String.valueOf(seasonNumber));
            return this;
        }

        public Builder setSeasonTitle(String seasonTitle) {
            values.put(WatchNextPrograms.COLUMN_SEASON_TITLE, seasonTitle);
            return this;
        }

        public Builder setLastEngagementTimeUtcMillis(long timeMillis) {
            values.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, timeMillis);
            return this;
        }

        public Builder setWatchNextType(int watchNextType) {
            values.put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, watchNextType);
            return this;
        }

        public Builder setIntentUri(Uri intentUri) {
            values.put(WatchNextPrograms.COLUMN_INTENT_URI, intentUri == null ? null : intentUri.toString());
            return this;
        }

        public Builder setInternalProviderData(byte[] data) {
            values.put(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_DATA, data);
            return this;
        }

        public WatchNextProgram build() {
            return new WatchNextProgram(new ContentValues(values));
        }
    }
}
