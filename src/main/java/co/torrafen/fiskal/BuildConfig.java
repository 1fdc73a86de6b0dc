package co.torrafen.fiskal;

import co.torrafen.fiskal.versions.Flavours;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.fiskalphone.birokrat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "birokratSi";
  public static final int VERSION_CODE = 120002;
  public static final String VERSION_NAME = "1.202";
  // Fields from product flavor: birokratSi
  public static final String FLAVOR_country = "si";
  public static final String FLAVOR_partner = "birokrat";
  public static final co.torrafen.fiskal.versions.Flavours.Price PRICE = co.torrafen.fiskal.versions.Flavours.Price.pro;
}
