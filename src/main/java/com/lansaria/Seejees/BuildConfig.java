package com.lansaria.Seejees;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
