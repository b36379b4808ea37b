package cn.dradaria.upgrade.util;

/**
 * The upgrade library keeps its values in the app's public preferences.
 */
public class PrefEditor extends cn.dradaria.hybrid.util.PrefEditor {
}
