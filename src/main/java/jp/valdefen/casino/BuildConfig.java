package jp.valdefen.casino;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.valdefen.casino";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleStore";
  public static final String FLAVOR_platform = "google";
  public static final String FLAVOR_mode = "store";
  public static final int VERSION_CODE = 120;
  public static final String VERSION_NAME = "1.1.50";
  public static final int PURCHASE_TYPE = 0;
}
