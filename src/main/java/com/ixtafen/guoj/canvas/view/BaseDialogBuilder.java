/*
 * Shared builder for dialogs whose layout comes from a subclass. show() inflates getLayoutId()
 * into a themed Dialog, hooks any positive, neutral and negative buttons the layout has to one
 * click handler, paints a rounded background on the main_content_dialog view, and shows the
 * dialog. Subclasses supply only the layout id, and clicks are reported only once setListener has
 * been given a listener.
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

import com.ixtafen.guoj.canvas.R;

public abstract class BaseDialogBuilder {
    private Context context;
    private DialogInterface.OnClickListener listener;

    public BaseDialogBuilder(Context context) {
        this.context = context;
    }

    /**
     * Declared final, so subclasses cannot change the build order; the layout must contain a view
     * with the id main_content_dialog, because the lookup result is measured directly.
     */
    public final void show() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final Dialog dialog = new Dialog(context, R.style.Dialog);
        View view = inflater.inflate(getLayoutId(), null);
        dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a click neither dismisses the dialog nor reports anything.
                if (listener != null) {
                    switch (v.getId()) {
                        case R.id.adv_positive:
                            dialog.dismiss();
                            listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            break;
                        case R.id.adv_neutral:
                            dialog.dismiss();
                            listener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                            break;
                        case R.id.adv_negative:
                            dialog.dismiss();
                            listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                            break;
                    }
                }
            }
        };

        // Buttons are optional in the layout, and each one found gets the same handler, whatever
        // its text or visibility.
        final View positiveBtn = view.findViewById(R.id.adv_positive);
        if (positiveBtn != null) {
            positiveBtn.setOnClickListener(onClickListener);
        }

        final View neutralBtn = view.findViewById(R.id.adv_neutral);
        if (neutralBtn != null) {
            neutralBtn.setOnClickListener(onClickListener);
        }

        final View negativeBtn = view.findViewById(R.id.adv_negative);
        if (negativeBtn != null) {
            negativeBtn.setOnClickListener(onClickListener);
        }

        // Only main_content_dialog gets the background, and it is measured before the dialog is
        // shown.
        applyRoundedBackground(view.findViewById(R.id.main_content_dialog));
        dialog.show();
    }

    protected abstract int getLayoutId();

    private void applyRoundedBackground(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The rounded shape is inset by this margin on every side, so a strip of that width around
        // the edge stays transparent; for example, a 300x200 view with a 40 px margin gets a shape
        // from (40,40) to (260,160).
        int margin = (int) context.getResources().getDimension(R.dimen.dimen_20dp);
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();

        Bitmap src = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg);

        Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dst);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        float radius = context.getResources().getDimension(R.dimen.dimen_6dp);
        canvas.drawRoundRect(new RectF(margin, margin, width - margin, height - margin), radius, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // The bitmap is drawn over the whole view, but SRC_IN keeps it only inside the inset
        // shape; its top-left part, no larger than the view, is stretched to fill.
        canvas.drawBitmap(src, new Rect(0, 0, src.getWidth() <= width ? src.getWidth() : width, src.getHeight() <= height ? src.getHeight() : height), new Rect(0, 0, width, height), paint);

        view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), dst));
    }

    /**
     * The listener is read at click time, so it can be set after show() and still take effect.
     */
    public BaseDialogBuilder setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
        return this;
    }
}
