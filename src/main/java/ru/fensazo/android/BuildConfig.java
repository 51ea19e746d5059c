package ru.fensazo.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kz.mobipress.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "kcell";
  public static final int VERSION_CODE = 337;
  public static final String VERSION_NAME = "1.0.6";
  public static final boolean HAS_GRADIENT = true;
  public static final boolean HAS_SOCIALS = false;
  public static final boolean MENU_WITH_ICONS = false;
}
