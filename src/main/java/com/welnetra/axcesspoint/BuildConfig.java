package com.welnetra.axcesspoint;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
