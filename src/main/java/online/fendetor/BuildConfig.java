package online.fendetor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "urbi.online.devtest";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "parking_dev_test";
  public static final String HOST = "parking_dev_test";
  public static final int VERSION_CODE = 21;
  public static final String VERSION_NAME = "0.9.5";
}
