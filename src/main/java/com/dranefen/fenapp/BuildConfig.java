package com.dranefen.fenapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
