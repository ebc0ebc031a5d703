package com.galreza.brilliance;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
