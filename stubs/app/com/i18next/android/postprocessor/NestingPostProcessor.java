// Stand-in for i18next-android's nesting post-processor (com.i18next.android, not served): replaces each nested key, between the options' prefix and suffix, with its translation from the map it was given.
package com.i18next.android.postprocessor;

import com.i18next.android.I18Next;
import com.i18next.android.Options;
import java.util.Map;

public class NestingPostProcessor {
    private final Map<String, Object> replacementMap;

    public NestingPostProcessor(Map<String, Object> replacementMap) {
        this.replacementMap = replacementMap;
    }

    /** The source with every nested key that resolves replaced; keys that don't resolve stay as they are. */
    public String process(String source) {
        if (source == null) return null;
        Options options = I18Next.getInstance().getOptions();
        String prefix = options.getReusePrefix();
        String suffix = options.getReuseSuffix();
        StringBuilder out = new StringBuilder();
        int from = 0;
        while (true) {
            int start = source.indexOf(prefix, from);
            if (start < 0) break;
            int end = source.indexOf(suffix, start + prefix.length());
            if (end < 0) break;
            String key = source.substring(start + prefix.length(), end).trim();
            String value = lookup(key);
            out.append(source, from, start);
            out.append(value != null ? value : source.substring(start, end + suffix.length()));
            from = end + suffix.length();
        }
        out.append(source.substring(from));
        return out.toString();
    }

    /** Finds "a.b.c" as a flat key, else through nested maps. */
    private String lookup(String key) {
        Object flat = replacementMap.get(key);
        if (flat != null && !(flat instanceof Map)) return flat.toString();
        Object node = replacementMap;
        for (String part : key.split("\\.")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
        }
        return node == null || node instanceof Map ? null : node.toString();
    }
}
