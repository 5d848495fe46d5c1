/*
 * Gives BaseDialogBuilder the unlock_dialog layout; the base class builds, wires and shows the
 * dialog, and the outer class only groups the builder.
 */
package com.ixtafen.guoj.canvas.view;

import android.app.Dialog;
import android.content.Context;

import com.ixtafen.guoj.canvas.R;

public class UnlockDialogs extends Dialog {
    protected UnlockDialogs() {
        super(null);
    }

    public static class UnlockDialogBuilder extends BaseDialogBuilder {

        public UnlockDialogBuilder(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.unlock_dialog;
        }
    }
}
