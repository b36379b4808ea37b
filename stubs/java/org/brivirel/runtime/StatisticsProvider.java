// Stand-in for the quick-app engine's "statistics" provider contract, with what its launcher reports.
package org.brivirel.runtime;

public interface StatisticsProvider {
    void recordAppStart(String packageName, String version);

    void recordAppEnd(String packageName);
}
