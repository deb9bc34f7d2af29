package ru.torsanex.mobile;

/** Build constants (written by hand: this Maven build does not generate BuildConfig). */
public final class BuildConfig {
    public static final int DOWNLOADS_DATABASE_VERSION = 1;
}
