// Stand-in for the upgrade SDK's bsdiff wrapper: rebuilds the new APK from the old one and a BSDIFF40 patch with io.sigpipe:jbsdiff.
package com.zupgrade.sdk.util;

import io.sigpipe.jbsdiff.ui.FileUI;

import java.io.File;

public class Bsdiff {

    public void applyPatchToOldApk(String oldApkPath, String newApkPath, String patchPath) throws Exception {
        FileUI.patch(new File(oldApkPath), new File(newApkPath), new File(patchPath));
    }
}
