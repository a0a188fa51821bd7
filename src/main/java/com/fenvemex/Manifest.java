package com.fenvemex;

/**
 * Holds permission name strings for use in runtime permission checks.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Required to be able to access the camera device.
     */
    public static final String CAMERA="android.permission.CAMERA";
  }
}
