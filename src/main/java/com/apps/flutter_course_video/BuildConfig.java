package com.apps.flutter_course_video;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velbelix.masterclass";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "qq";
  public static final int VERSION_CODE = 10447;
  public static final String VERSION_NAME = "1.0.447";
}
