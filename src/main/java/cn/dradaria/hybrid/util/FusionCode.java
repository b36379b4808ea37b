/*
 * Static slots for a version code and name, starting as 0 and null.
 */
package cn.dradaria.hybrid.util;

public class FusionCode {

    public static int VERSION_CODE;

    public static String VERSION_NAME;
}
