package ar.com.obvavia.aplicacion;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
