/*
 * Provides one constant integer value under the nested StringIds holder.
 */
package org.brivirel.features.service.sdk.qq;

public final class ResourceIds {
  public static final class StringIds {
    public static final int app_name = 2131296286;
  }
}
