/*
 * Builds and shows a dialog with one message, a single positive button and a rounded background.
 * show() inflates no_adv_dialog into a themed NoAdvDialog, sets the message, and wires the
 * positive button to a handler that dismisses the dialog and reports the click to the listener. It
 * then paints the background and shows the dialog. The setters read strings from the context right
 * away and return the builder, so they must be called before show().
 */
package com.ixtafen.guoj.canvas.view;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.base.lib.util.text.StringUtils;
import com.ixtafen.guoj.canvas.R;

public class NoAdvDialog extends Dialog {
    /**
     * Private, so dialogs come only from the builder.
     */
    private NoAdvDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class NoAdvDialogBuilder {
        private Context context;
        private String message, positiveText;
        private DialogInterface.OnClickListener listener;

        public NoAdvDialogBuilder(Context context) {
            this.context = context;
        }

        public void show() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final NoAdvDialog dialog = new NoAdvDialog(context, R.style.Dialog);
            View view = inflater.inflate(R.layout.no_adv_dialog, null);
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            ((TextView) view.findViewById(R.id.adv_content)).setText(message);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener, clicking the button does nothing, not even dismiss the
                    // dialog.
                    if (listener != null) {
                        // Only the positive button gets this handler here, so the positive case is
                        // the one that fires; the other cases map their ids to DialogInterface
                        // constants in the same way.
                        switch (v.getId()) {
                            case R.id.adv_positive:
                                dialog.dismiss();
                                listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                break;
                            case R.id.adv_negative:
                                dialog.dismiss();
                                listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                break;
                            case R.id.adv_neutral:
                                dialog.dismiss();
                                listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                                break;
                        }
                    }
                }
            };

            // The positive button is wired whether or not positiveText is set; if the text is
            // empty, the button keeps the label from the layout.
            TextView positiveBtn = view.findViewById(R.id.adv_positive);
            positiveBtn.setOnClickListener(onClickListener);
            if (!StringUtils.isEmpty(positiveText)) {
                positiveBtn.setText(positiveText);
            }

            // Runs after the message is set, so the measured height includes the text.
            applyRoundedBackground(view);
            dialog.show();
        }

        private void applyRoundedBackground(View view) {
            // Measures with no limit from a parent; the bitmap is created at exactly that size, so
            // both sides must be above zero.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();

            Bitmap src = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg);

            Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dst);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            float radius = context.getResources().getDimension(R.dimen.dimen_6dp);
            canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            // The top-left part of bg, no larger than the view, is stretched over the whole view,
            // and SRC_IN keeps it only inside the rounded shape, so the four corners stay
            // transparent.
            canvas.drawBitmap(src, new Rect(0, 0, src.getWidth() <= width ? src.getWidth() : width, src.getHeight() <= height ? src.getHeight() : height), new Rect(0, 0, width, height), paint);

            view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), dst));
        }

        public NoAdvDialogBuilder setMessage(int resId) {
            // getString gives the resource as plain text; any styling is dropped.
            message = context.getString(resId);
            return this;
        }

        public NoAdvDialogBuilder setPositiveText(int resId) {
            positiveText = context.getString(resId);
            return this;
        }

        /**
         * The handler reads this field at click time, so setting it after show() still takes
         * effect.
         */
        public NoAdvDialogBuilder setListener(DialogInterface.OnClickListener listener) {
            this.listener = listener;
            return this;
        }

    }
}
