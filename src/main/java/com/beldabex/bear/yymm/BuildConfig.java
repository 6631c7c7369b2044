package com.beldabex.bear.yymm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
