/*
 * Holds the driver version numbers and builds a zero-padded version string from them when the
 * class loads.
 */
package com.galmezo.jdbc;

public class PolyVersion {

 public static final int DRIVER_MAJOR_VERSION   = 5;
 public static final int DRIVER_MINOR_VERSION   = 1;
 public static final int DRIVER_BUILD_NUMBER = 0;

 /**
  * Major and minor are padded to two digits and the build to four, so 5, 1 and 0 become
  * 05.01.0000.
  */
 public static final String DRIVER_PRODUCT_VERSION =
 "" + (DRIVER_MAJOR_VERSION < 10 ? "0" : "") + DRIVER_MAJOR_VERSION + "." +
 (DRIVER_MINOR_VERSION < 10 ? "0" : "") + DRIVER_MINOR_VERSION + "." +
 (DRIVER_BUILD_NUMBER < 1000 ? "0" + (DRIVER_BUILD_NUMBER < 100 ? "0" +
 (DRIVER_BUILD_NUMBER < 10 ? "0" : "") : "") : "") + DRIVER_BUILD_NUMBER;

}
