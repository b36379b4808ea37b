/*
 * Declares a single fixed integer within the nested StringIds class.
 */
package org.brivirel.features.service.sdk.wb;

public final class ResourceIds {
  public static final class StringIds {
    public static final int app_name = 2131296286;
  }
}
