/*
 * Holds a single integer constant inside the nested StringIds class.
 */
package org.brivirel.features.service.alipay;

public final class ResourceIds {
  public static final class StringIds {
    public static final int app_name = 2131296286;
  }
}
