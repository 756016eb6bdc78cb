// Stand-in for i18next-android (com.i18next.android, not served): the shared instance and its options, which hold the nesting prefix and suffix.
package com.i18next.android;

public final class I18Next {
    private static final I18Next INSTANCE = new I18Next();

    private final Options options = new Options();

    private I18Next() {}

    public static I18Next getInstance() {
        return INSTANCE;
    }

    public Options getOptions() {
        return options;
    }
}
