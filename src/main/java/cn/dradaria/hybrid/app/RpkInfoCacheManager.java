/*
 * Keeps a process-wide static map from package name to RpkInfo, created lazily on first access.
 * Adding an entry under an existing name replaces the old one. Lookups for unknown names return
 * null.
 */
package cn.dradaria.hybrid.app;

import java.util.HashMap;
import java.util.Map;

public class RpkInfoCacheManager {
  private static Map<String, RpkInfo> sRpkInfoCache;
  public static void addRpkInfoToCache(String packageName, RpkInfo rpkInfo) {
    Map<String, RpkInfo> cache = getRpkInfoCache();
    cache.put(packageName, rpkInfo);
  }

  public static String getDownloadAddress(String packageName) {
    RpkInfo rpkInfo = getRpkInfoCache().get(packageName);
    // Null is returned both for an unknown package and for a cached entry whose URL is null.
    // Callers cannot tell these two cases apart.
    return rpkInfo == null ? null : rpkInfo.getRpkFileUrl();
  }
  
  public static String[] getOriginApkPackageName(String packageName) {
    RpkInfo rpkInfo = getRpkInfoCache().get(packageName);
    return rpkInfo == null ? null : rpkInfo.getOriginpackageList();
  }

  public static RpkInfo getCacheRpkInfo(String packageName) {
    return getRpkInfoCache().get(packageName);
  }

  public static Map<String, RpkInfo> getRpkInfoCache() {
    // Every accessor goes through this method, so the map is created by whichever call comes
    // first.
    if (sRpkInfoCache == null) {
      sRpkInfoCache = new HashMap<>();
    }
    return sRpkInfoCache;
  }
}
