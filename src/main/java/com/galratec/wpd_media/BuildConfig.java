package com.galratec.wpd_media;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
