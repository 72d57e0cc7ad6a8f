package com.selreza.tuner4sc.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
