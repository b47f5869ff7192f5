package lv.sybevex.poleinspection;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "lv.sybevex.poleinspection";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 65037;
  public static final String VERSION_NAME = "6.5.37";
  public static final String SYBEVEX_MISSION_API_KEY = "YOUR_MISSION_API_KEY";
}
