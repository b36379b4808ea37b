/*
 * Holds one rpk package's name, the URL of its file, its version code and its list of origin
 * package names. All values are set once in the constructor and have no setters.
 */
package cn.dradaria.hybrid.app;

public class RpkInfo {
  private String packageName;
  private String rpkFileUrl;
  private int versionCode;
  private String[] originpackageList;

  public RpkInfo(String packageName, String rpkFileUrl, int versionCode,String[] originpackageList) {
    this.packageName = packageName;
    this.rpkFileUrl = rpkFileUrl;
    this.versionCode = versionCode;
    this.originpackageList = originpackageList;
  }

  public String getPackageName() {
    return packageName;
  }

  public String getRpkFileUrl() {
    return rpkFileUrl;
  }

  public int getVersionCode() {
    return versionCode;
  }

  public String[] getOriginpackageList() {
    return originpackageList;
  }
}
