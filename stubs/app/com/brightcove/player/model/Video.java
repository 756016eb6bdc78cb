// Stand-in for the Brightcove player SDK's Video (com.brightcove.player, not served): a video's properties, sources and cue points; an offline copy points at a downloaded file.
package com.brightcove.player.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Video {
    public enum ProjectionFormat {
        NORMAL, EQUIRECTANGULAR
    }

    private final Map<String, Object> properties;
    private final Set<SourceCollection> sourceCollections;
    private final List<CuePoint> cuePoints;
    private boolean offlineCopy;

    public Video(Map<String, Object> properties, Set<SourceCollection> sourceCollections, List<CuePoint> cuePoints) {
        this.properties = new HashMap<>(properties);
        this.sourceCollections = new LinkedHashSet<>(sourceCollections);
        this.cuePoints = new ArrayList<>(cuePoints);
    }

    public static Video createVideo(String url, DeliveryType deliveryType) {
        Source source = new Source(url, deliveryType);
        return new Video(new HashMap<>(), Collections.singleton(new SourceCollection(source, deliveryType)), new ArrayList<>());
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getId() {
        Object id = properties.get("id");
        return id == null ? null : id.toString();
    }

    public String getName() {
        Object name = properties.get("name");
        return name == null ? null : name.toString();
    }

    public Set<SourceCollection> getSourceCollections() {
        return sourceCollections;
    }

    public List<CuePoint> getCuePoints() {
        return cuePoints;
    }

    /** The first source's URL, or null when the video has none. */
    public String getFirstSourceUrl() {
        for (SourceCollection collection : sourceCollections) {
            for (Source source : collection.getSources()) {
                if (source.getUrl() != null) return source.getUrl();
            }
        }
        return null;
    }

    public boolean isOfflineCopy() {
        return offlineCopy;
    }

    /** A copy of this video whose only source is the downloaded file. */
    public Video toOfflineCopy(String fileUri) {
        DeliveryType type = DeliveryType.UNKNOWN;
        for (SourceCollection collection : sourceCollections) {
            type = collection.getDeliveryType();
            break;
        }
        Video copy = new Video(properties, Collections.singleton(new SourceCollection(new Source(fileUri, type), type)), cuePoints);
        copy.offlineCopy = true;
        return copy;
    }
}
