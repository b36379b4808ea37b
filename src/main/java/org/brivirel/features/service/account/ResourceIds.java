/*
 * Exposes one fixed integer constant through the nested StringIds class.
 */
package org.brivirel.features.service.account;

public final class ResourceIds {
  public static final class StringIds {
    public static final int app_name = 2131296286;
  }
}
