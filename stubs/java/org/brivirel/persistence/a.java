// Stand-in for the quick-app engine's table base class.
package org.brivirel.persistence;

import android.net.Uri;
import android.text.TextUtils;

public abstract class a implements e {

    @Override
    public String getType(int matchCode, Uri uri) {
        return null;
    }

    protected String appendSelection(String selection, String extra) {
        return TextUtils.isEmpty(selection) ? extra : "(" + selection + ") AND " + extra;
    }
}
