package sl886.adr;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
