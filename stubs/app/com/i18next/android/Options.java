// Stand-in for i18next-android's Options (com.i18next.android, not served): the marks around a nested translation key, "$t(" and ")" unless set.
package com.i18next.android;

public final class Options {
    private String reusePrefix = "$t(";
    private String reuseSuffix = ")";

    public String getReusePrefix() {
        return reusePrefix;
    }

    public Options setReusePrefix(String reusePrefix) {
        this.reusePrefix = reusePrefix;
        return this;
    }

    public String getReuseSuffix() {
        return reuseSuffix;
    }

    public Options setReuseSuffix(String reuseSuffix) {
        this.reuseSuffix = reuseSuffix;
        return this;
    }
}
