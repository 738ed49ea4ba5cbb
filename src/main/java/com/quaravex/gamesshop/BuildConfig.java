package com.quaravex.gamesshop;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.vodafone.android.app.games";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vodafoneDeLive";
  public static final int VERSION_CODE = 332;
  public static final String VERSION_NAME = "2.0.0";
  // Fields from product flavor: vodafoneDe
  public static final String FLAVOR_client = "vodafoneDe";
  // Fields from product flavor: live
  public static final String FLAVOR_environment = "live";
}
