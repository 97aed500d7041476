package si.valrinia.next.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "si.valrinia.next.mobile.flavorIdScanningDEV";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavorIdScanning";
  public static final int VERSION_CODE = 34;
  public static final String VERSION_NAME = "0.7.29";
}
