package pl.talbenex.webview;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "pl.talbenex.webview";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.1";
    public static final int VERSION_CODE = 2;
    public static final String BOOST_KIDS_BASE_URL = "https://portal.example";
}
