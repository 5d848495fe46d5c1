/*
 * Builds a modal overlay inside the window. The constructor inflates the layout into a dimmed
 * full-screen frame, and the setters fill in and reveal the title, message and buttons. show
 * attaches the frame to the root and may place a native ad over the ad_replace slot. A button
 * click detaches the frame, then maps the button id to a DialogInterface constant for the
 * listener. The setters work on content inflated in the constructor, so they can be called before
 * or after show.
 */
package com.ixtafen.guoj.canvas.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ew.sdk.SDKAgent;
import com.ixtafen.guoj.canvas.AppConfig;
import com.ixtafen.guoj.canvas.R;

/**
 * A dialog drawn inside the screen: it covers the given root with a dimmed layer holding the
 * adv_dialog layout, and a native ad where the SDK has one. Only buttons given text show; a click
 * dismisses, then tells the listener which button it was.
 */
public class CustomAdDialogView extends FrameLayout implements View.OnClickListener {
    /**
     * The container this view is added to in show and removed from in dismiss.
     */
    private FrameLayout root;
    private View content;
    /**
     * Used only for the native ad call in show; setActivity replaces it.
     */
    private Activity activity;
    private DialogClickListener listener;

    public CustomAdDialogView(Activity activity, FrameLayout root) {
        super(activity);
        this.activity = activity;
        this.root = root;
        setId(R.id.custom_ad_dialog_view);
        // 0x99 alpha is 153 of 255, about 60 percent black, which dims the screen behind the
        // dialog.
        setBackgroundColor(0x99000000);
        // Touches outside the dialog stop here instead of reaching the screen below.
        setClickable(true);
        // Inflated with this as parent but not attached, so the layout gets FrameLayout
        // LayoutParams, which the next line casts and centres.
        content = LayoutInflater.from(activity).inflate(R.layout.adv_dialog, this, false);
        ((LayoutParams) content.getLayoutParams()).gravity = Gravity.CENTER;
        addView(content);
    }

    public void setTitle(int resId) {
        showText(R.id.adv_title, resId);
    }

    public void setMessage(int resId) {
        showText(R.id.adv_content, resId);
    }

    /**
     * Each button setter also registers this view as the click listener, so onClick only ever
     * receives the three button ids.
     */
    public void setPositiveText(int resId) {
        showText(R.id.adv_positive, resId).setOnClickListener(this);
    }

    public void setNeutralText(int resId) {
        showText(R.id.adv_neutral, resId).setOnClickListener(this);
    }

    public void setNegativeText(int resId) {
        showText(R.id.adv_negative, resId).setOnClickListener(this);
    }

    /**
     * Throws NullPointerException when the layout has no view with viewId. Returns the view so
     * callers can chain a listener.
     */
    private TextView showText(int viewId, int resId) {
        TextView textView = content.findViewById(viewId);
        textView.setText(resId);
        textView.setVisibility(VISIBLE);
        return textView;
    }

    public void setClickListener(DialogClickListener listener) {
        this.listener = listener;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Call once per dismiss: a view can have only one parent, so adding it to the root again
     * fails.
     */
    public void show() {
        root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The native ad is requested only when ads are not removed, native ads are not hidden and
        // the SDK reports an ad ready.
        if (!AppConfig.adRemoved && !AppConfig.nativeAdsHidden && SDKAgent.hasNative()) {
            final View adView = content.findViewById(R.id.ad_replace);
            adView.setVisibility(VISIBLE);
            // Posted so the slot has been laid out first; before layout its width, height and top
            // are still 0.
            adView.post(new Runnable() {
                @Override
                public void run() {
                    // The y is the slot's top inside content plus content's top inside this frame,
                    // for example 150 + 200 = 350 from the top of the overlay.
                    SDKAgent.showNative(activity, adView.getWidth(), adView.getHeight(), -1,
                            adView.getTop() + content.getTop());
                }
            });
        }
    }

    public void dismiss() {
        root.removeView(this);
    }

    @Override
    public void onClick(View v) {
        // Removed before the listener runs, so a listener that shows another dialog or leaves the
        // screen finds this one gone.
        dismiss();
        if (listener == null) {
            return;
        }
        // Unknown ids fall through with no callback.
        switch (v.getId()) {
            case R.id.adv_positive:
                listener.onClick(DialogInterface.BUTTON_POSITIVE);
                break;
            case R.id.adv_neutral:
                listener.onClick(DialogInterface.BUTTON_NEUTRAL);
                break;
            case R.id.adv_negative:
                listener.onClick(DialogInterface.BUTTON_NEGATIVE);
                break;
        }
    }

    public interface DialogClickListener {
        void onClick(int button);
    }
}
