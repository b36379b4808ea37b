// Stand-in for the quick-app engine's "package" provider contract, with what its launcher asks.
package org.brivirel.runtime;

public interface DistributionProvider {
    /** Where the quick app's package is downloaded from, or null when the app does not know. */
    String getPackageUrl(String packageName);
}
