/*
 * Gives BaseDialogBuilder the evaluate_dialog layout; the base class builds, wires and shows the
 * dialog, and the outer class only groups the builder.
 */
package com.ixtafen.guoj.canvas.view;

import android.app.Dialog;
import android.content.Context;

import com.ixtafen.guoj.canvas.R;

public class EvaluateDialogs extends Dialog {
    protected EvaluateDialogs() {
        super(null);
    }

    public static class EvaluateDialogBuilder extends BaseDialogBuilder {

        public EvaluateDialogBuilder(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.evaluate_dialog;
        }
    }
}
