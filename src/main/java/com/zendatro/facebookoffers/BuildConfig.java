package com.zendatro.facebookoffers;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
