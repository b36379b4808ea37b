/*
 * An enum with no constants, so it cannot be instantiated.
 */
package cn.dradaria.neopush;

public enum UpdateManager {
	;
}
