// Stand-in for the quick-app engine's provider registry: providers kept by name.
package org.brivirel.runtime;

import java.util.concurrent.ConcurrentHashMap;

public class ProviderManager {
    private static final ProviderManager DEFAULT = new ProviderManager();
    private final ConcurrentHashMap<String, Object> mProviders = new ConcurrentHashMap<>();

    public static ProviderManager getDefault() {
        return DEFAULT;
    }

    public void addProvider(String name, Object provider) {
        mProviders.put(name, provider);
    }

    @SuppressWarnings("unchecked")
    public <T> T getProvider(String name) {
        return (T) mProviders.get(name);
    }
}
