package cn.dradaria.hybrid.impl;

import android.content.Context;

import cn.dradaria.hybrid.app.RpkInfoCacheManager;

import org.brivirel.runtime.DistributionProvider;

/**
 * The engine's "package" provider: a quick app's package comes from the address this app has
 * cached for it, or from the engine's own source when the cache does not hold it (null).
 */
public class DistributionProviderImpl implements DistributionProvider {

    public DistributionProviderImpl(Context context) {
    }

    @Override
    public String getPackageUrl(String packageName) {
        // Null here makes the engine use its own source.
        return RpkInfoCacheManager.getDownloadAddress(packageName);
    }
}
