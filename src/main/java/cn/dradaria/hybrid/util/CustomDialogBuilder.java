/*
 * Builds a dialog from one inflated layout: the constructor inflates it and finds its title,
 * message, custom-content and button views, setters fill those views at once and raise a show
 * flag, and create() turns the flags into visibility, padding and button styling on a new Dialog.
 * Setters return the builder so calls can be chained, and any order of setters works because
 * nothing is laid out until create() or show(). Button clicks dismiss the dialog before the
 * caller's listener runs.
 */
package cn.dradaria.hybrid.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradaria.hybrid.R;

import com.welvilio.agent.android.harvest.crash.CrashTrail;

/**
 * 弹出对话框
 */
public class CustomDialogBuilder {

    private Context mContext;

    private Button mPositiveButton;

    private Button mNegativeButton;

    private View.OnClickListener mPositiveListener;

    private View.OnClickListener mNegativeListener;

    private TextView mTitleView;

    private TextView mMessageView;

    private View mCustomView;

    /**
     * Root of the inflated layout; every other view field is found inside it, and it becomes the
     * content of each dialog that create() builds.
     */
    private View mDialogView;

    private View mTitleLayout;

    private View mContentLayout;

    private LinearLayout mCustomViewContainer;
    
    private View mBottomView;
    
    private View mDividerView;
    
    /**
     * The show flags start false and only the setters raise them; create() hides every part whose
     * flag is still false.
     */
    boolean mShowPositiveBtn = false;

    boolean mShowNegativeBtn = false;

    boolean mShowMessageView = false;

    boolean mShowTitleView = false;

    boolean mShowContentView = false;

    public CustomDialogBuilder(Context context) {
        mContext = context;
        init();
    }

    private void init() {
        // Inflated with no parent so that Dialog.setContentView can attach it later.
        mDialogView = LayoutInflater.from(mContext)
                .inflate(R.layout.custom_dialog, null);
        mTitleLayout = mDialogView.findViewById(R.id.title_layout);
        mTitleView = (TextView) mDialogView.findViewById(R.id.title_textview);
        mContentLayout = mDialogView.findViewById(R.id.content);
        mMessageView = (TextView) mDialogView.findViewById(R.id.message_textview);
        mPositiveButton = (Button) mDialogView.findViewById(R.id.dialog_button_ok);
        mNegativeButton = (Button) mDialogView.findViewById(R.id.dialog_button_cancel);
        mCustomViewContainer = (LinearLayout) mDialogView.findViewById(R.id.content_layout);
        mBottomView= mDialogView.findViewById(R.id.bottom);
        mDividerView = mDialogView.findViewById(R.id.divider);
    }

    public CustomDialogBuilder setTitle(String title) {
        mTitleView.setText(title);
        mShowTitleView = true;
        return this;
    }

    public CustomDialogBuilder setMessage(String message) {
        mMessageView.setText(message);
        mShowMessageView = true;
        return this;
    }
    
    public CustomDialogBuilder setPositiveButton(String positiveButtonText,
            View.OnClickListener listener) {
        mPositiveButton.setText(positiveButtonText);
        mPositiveListener = listener;
        mShowPositiveBtn = true;
        return this;
    }

    public CustomDialogBuilder setNegativeButton(String negativeButtonText,
            View.OnClickListener listener) {
        mNegativeButton.setText(negativeButtonText);
        mNegativeListener = listener;
        mShowNegativeBtn = true;
        return this;
    }

    /**
     * Replaces any earlier custom view. The flag is raised even for a null view, which leaves the
     * container visible but empty.
     */
    public CustomDialogBuilder setView(View v) {
        mShowContentView = true;
        mCustomView = v;
        mCustomViewContainer.removeAllViews();
        if (mCustomView != null) {
            // A view may have only one parent, so it is detached from its old ViewGroup first;
            // addView would otherwise throw.
            if (mCustomView.getParent() != null
                    && mCustomView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mCustomView.getParent())
                        .removeView(mCustomView);
            }
            mCustomViewContainer.addView(mCustomView,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return this;
    }

    public Dialog create() {

        // Each call makes a new Dialog themed by R.style.dialog, but every one holds the same view
        // inflated in init().
        final Dialog dialog = new Dialog(mContext,R.style.dialog);
        dialog.setContentView(mDialogView);
        
        /* Show title if needed */
        if (mShowTitleView) {
            mTitleLayout.setVisibility(View.VISIBLE);
        } else {
            mTitleLayout.setVisibility(View.GONE);
        }
        
        /*Reset padding*/
        if (!mShowTitleView && !mShowMessageView) {
            // With neither title nor message, only custom content and buttons remain, so the
            // root's padding is cleared; a later create() does not restore it.
            mDialogView.setPadding(0, 0, 0, 0);
        }
        
        /*Show content area if needed*/
        if (mShowMessageView || mShowContentView) {
            // The content area wraps both the message and the custom view, so it stays visible if
            // either is shown; for example, a message alone shows the area with the custom
            // container hidden.
            mContentLayout.setVisibility(View.VISIBLE);
        } else {
            mContentLayout.setVisibility(View.GONE);
        }
        
        /* Show message if needed */
        if (mShowMessageView) {
            mMessageView.setVisibility(View.VISIBLE);
        } else {
            mMessageView.setVisibility(View.GONE);
        }
        
        /* Show content if needed */
        if (mShowContentView) {
            mCustomViewContainer.setVisibility(View.VISIBLE);
        } else {
            mCustomViewContainer.setVisibility(View.GONE);
        }
        
        /* Show positive button if needed */
        if (mShowPositiveBtn) {
            mPositiveButton.setVisibility(View.VISIBLE);
            // The listener is wrapped when create() runs, so a listener set after create() does
            // not reach this dialog's button.
            mPositiveButton.setOnClickListener(
                    dismissDialog(dialog, mPositiveListener));
        } else {
            mPositiveButton.setVisibility(View.GONE);
        }
        
        /* Show negative button if needed */
        if (mShowNegativeBtn) {
            mNegativeButton.setVisibility(View.VISIBLE);
            mNegativeButton.setOnClickListener(
                    dismissDialog(dialog, mNegativeListener));
        } else {
            mNegativeButton.setVisibility(View.GONE);
        }
        // With one button, that button takes the single-button background and the divider between
        // buttons is hidden; with none, the whole bottom bar goes; with both, the layout's own
        // styling stays.
        if(mShowPositiveBtn){
            if(!mShowNegativeBtn){
                mPositiveButton.setBackgroundResource(R.drawable.custom_dialog_button);
                mDividerView.setVisibility(View.GONE);
            }
        }else{
            if(mShowNegativeBtn){
                mNegativeButton.setBackgroundResource(R.drawable.custom_dialog_button);
                mDividerView.setVisibility(View.GONE);
            }else{
                mBottomView.setVisibility(View.GONE);
            }
        }
        return dialog;
    }

    /**
     * Returns the shown dialog so the caller can dismiss it later.
     */
    public Dialog show() {
        Dialog dialog = create();
        dialog.show();
        return dialog;
    }

    /**
     * Dismisses first, then calls the caller's listener if there is one; a null listener makes the
     * button only close the dialog.
     */
    private View.OnClickListener dismissDialog(final Dialog d,
            final View.OnClickListener listener) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reports the click through CrashTrail before any other work.
                CrashTrail.getInstance().onClickEventEnter(v, CustomDialogBuilder.class);
                d.dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        };
    }

}
