/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package br.com.fendenor.mksac.g6internet;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="br.com.fendenor.mksac.g6internet.gcm.permission.C2D_MESSAGE";
  }
}
