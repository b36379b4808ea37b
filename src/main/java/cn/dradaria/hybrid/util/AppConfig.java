/*
 * Path constants, with the update folder nested under the root folder name.
 */
package cn.dradaria.hybrid.util;

public class AppConfig {

    public static final String ROOT_PATH = "nubiaHybrid";
    public static final String UPDATE_PATH = ROOT_PATH + "/update";

    public AppConfig() {

    }
}
