/*
 * Builds and shows dialogs through CustomDialogBuilder. The three shorter showAlert overloads pass
 * null for the missing title, message, view or negative parts and delegate to the full overload.
 * The full overload applies only the parts that are non-null and returns what builder.show() gives
 * back.
 */
package cn.dradaria.hybrid.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;

public class AlertUtils {
    public static Dialog showAlert(Activity activity,
            String message, String positiveText, String negativeText,
            OnClickListener positiveListener,
            OnClickListener negativeListener) {
        // Message-only form: no title and no custom view.
        return showAlert(activity, null, message, null, positiveText,
                negativeText, positiveListener, negativeListener);
    }

    public static Dialog showAlert(Activity activity, View view,
            String positiveText, String negativeText,
            OnClickListener positiveListener,
            OnClickListener negativeListener) {
        return showAlert(activity, null, null, view, positiveText, negativeText,
                positiveListener, negativeListener);
    }

    public static Dialog showAlert(Activity activity, View view,
            String positiveText,
            OnClickListener positiveListener) {
        // Single-button form: the negative text and listener are null, so no negative button is
        // added.
        return showAlert(activity, null, null, view, positiveText, null,
                positiveListener, null);
    }

    public static Dialog showAlert(Activity activity, String title,
            String message, View view, String positiveText,
            String negativeText, OnClickListener positiveListener,
            OnClickListener negativeListener) {
        CustomDialogBuilder builder = new CustomDialogBuilder(activity);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (view != null) {
            builder.setView(view);
        }
        // A button is added only when both its text and its listener are given, so text without a
        // listener yields no button.
        if (positiveText != null && positiveListener != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null && negativeListener != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        return builder.show();
    }
}
