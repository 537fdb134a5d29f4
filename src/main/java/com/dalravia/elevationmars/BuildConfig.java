package com.dalravia.elevationmars;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
