package com.belderex.yanote;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
