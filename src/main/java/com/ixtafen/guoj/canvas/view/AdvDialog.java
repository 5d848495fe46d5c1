/*
 * Builds and shows a message dialog with a title, up to three buttons and, when ads are allowed, a
 * native ad placed over a reserved slot. show() inflates the layout into a themed AdvDialog, fills
 * in the text, wires each button that has text to one shared click handler, paints a rounded
 * background and then shows the dialog. The ad slot becomes visible at once, but its position is
 * read only after the first layout pass, and the ad is requested later, only if the dialog is
 * still showing then. The setters store values in the builder's fields, and show() reads them when
 * it is called.
 */
package com.ixtafen.guoj.canvas.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.base.lib.util.text.StringUtils;
import com.ew.sdk.SDKAgent;
import com.ixtafen.guoj.canvas.AppConfig;
import com.ixtafen.guoj.canvas.R;

/**
 * Private, so instances come only from AdvDialogBuilder.show().
 */
public class AdvDialog extends Dialog {
    private AdvDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class AdvDialogBuilder {
        private Context context;
        private String content, title, positiveText, neutralText, negativeText;
        private DialogInterface.OnClickListener listener;
        private Activity activity;
        /**
         * This is only one of four checks made before the ad slot is shown; the app-wide ad flags
         * and the SDK must also allow it.
         */
        private boolean nativeAdEnabled = true;
        private boolean cancelable = true;

        public AdvDialogBuilder(Context context) {
            this.context = context;
        }

        public void show() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final AdvDialog dialog = new AdvDialog(context, R.style.Dialog);
            View view = inflater.inflate(R.layout.adv_dialog, null);
            try {
                dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } catch (Exception e) {
                // If the content view cannot be added, show() returns without showing anything,
                // and no ad is scheduled.
                return;
            }
            ((TextView) view.findViewById(R.id.adv_title)).setText(title);
            ((TextView) view.findViewById(R.id.adv_content)).setText(content);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every click dismisses the dialog before the listener is told, even when no
                    // listener is set, so the dialog passed to the listener is already dismissed.
                    dialog.dismiss();
                    if (listener != null) {
                        // Maps the clicked view's id to the matching DialogInterface button
                        // constant; a click from any other id dismisses the dialog but is not
                        // reported.
                        switch (v.getId()) {
                            case R.id.adv_positive:
                                listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                break;
                            case R.id.adv_neutral:
                                listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                                break;
                            case R.id.adv_negative:
                                listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                break;
                        }
                    }
                }
            };

            // Each button gets its text, visibility and handler only when its text passes the
            // isEmpty check; otherwise the view stays as the layout defines it.
            if (!StringUtils.isEmpty(positiveText)) {
                final TextView positiveBtn = view.findViewById(R.id.adv_positive);
                positiveBtn.setText(positiveText);
                positiveBtn.setVisibility(View.VISIBLE);
                positiveBtn.setOnClickListener(onClickListener);
            }

            if (!StringUtils.isEmpty(negativeText)) {
                final TextView negativeBtn = view.findViewById(R.id.adv_negative);
                negativeBtn.setText(negativeText);
                negativeBtn.setVisibility(View.VISIBLE);
                negativeBtn.setOnClickListener(onClickListener);
            }

            if (!StringUtils.isEmpty(neutralText)) {
                final TextView neutralBtn = view.findViewById(R.id.adv_neutral);
                neutralBtn.setText(neutralText);
                neutralBtn.setVisibility(View.VISIBLE);
                neutralBtn.setOnClickListener(onClickListener);
            }

            // All four must hold: ads are not removed, this builder allows them, native ads are
            // not hidden app-wide, and the SDK reports that a native ad is available.
            if (!AppConfig.adRemoved && nativeAdEnabled && !AppConfig.nativeAdsHidden && SDKAgent.hasNative()) {
                final View adView = view.findViewById(R.id.ad_replace);
                adView.setVisibility(View.VISIBLE);
                // Sizes and offsets are zero until layout has run, so they are read in the first
                // global layout callback.
                adView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Adds the slot's top offset to its parent's top offset; for example, a
                        // slot at 40 px inside a parent at 120 px gives 160.
                        final int adTop = adView.getTop() + ((View) adView.getParent()).getTop();
                        // The Handler is created in the layout callback on the UI thread, so the
                        // runnable also runs there.
                        Handler handler = new Handler();
                        Runnable showRunnable = new Runnable() {
                            @Override
                            public void run() {
                                if (dialog.isShowing()) {
                                    SDKAgent.showNative(activity, adView.getWidth(), adView.getHeight(), -1, adTop);
                                }
                            }
                        };
                        // The ad is shown 3000 ms later, with the size and position captured then,
                        // unless the dialog is gone by then; activity is passed as is and may be null.
                        handler.postDelayed(showRunnable, 3000);
                        // Removing the listener after the first pass stops later layout passes
                        // from scheduling more ads.
                        adView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });
            }

            // This must run after the text and buttons are set, so the measured size includes
            // them, and before show().
            applyRoundedBackground(view);
            dialog.setCancelable(cancelable);
            dialog.show();
        }

        /**
         * Unlike the other setters, this one returns nothing, so it cannot be chained.
         */
        public void setNativeAdEnabled(boolean nativeAdEnabled) {
            this.nativeAdEnabled = nativeAdEnabled;
        }

        private void applyRoundedBackground(View view) {
            // Measures the view at the size it wants, with no limit from a parent; the bitmap is
            // created at exactly that size, so width and height must both be above zero for
            // createBitmap.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            Bitmap src = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg);

            Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dst);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            float radius = context.getResources().getDimension(R.dimen.dimen_6dp);
            // The rounded rectangle gives the opaque shape; with SRC_IN, the next draw keeps
            // bitmap pixels only inside it, so the corners stay transparent.
            canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // Takes the top-left part of bg, no larger than the view, and stretches it over the
            // whole view; for example, a 400x300 bg on a 600x200 view uses (0,0,400,200) scaled to
            // 600x200.
            canvas.drawBitmap(src, new Rect(0, 0, src.getWidth() <= width ? src.getWidth() : width, src.getHeight() <= height ? src.getHeight() : height), new Rect(0, 0, width, height), paint);

            // The background is fixed at the measured size and is not redrawn if the view is later
            // laid out at another size.
            view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), dst));
        }

        /**
         * Reads the string right away from the builder's context and returns the builder so calls
         * can be chained.
         */
        public AdvDialogBuilder setContent(int resId) {
            content = context.getString(resId);
            return this;
        }

        public AdvDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public AdvDialogBuilder setPositiveText(int resId) {
            positiveText = context.getString(resId);
            return this;
        }
    }
}
