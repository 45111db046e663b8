package cn.velsanix.planner;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.velsanix.planner";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.3.0";
  public static final String API_URL = "${api.url}";
  public static final String APP_ICP = "";
}
