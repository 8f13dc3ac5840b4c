package com.obleto;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
