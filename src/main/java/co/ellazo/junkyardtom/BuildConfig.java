package co.ellazo.junkyardtom;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
