/*
 * On every resume, finishes a different previously recorded instance or records itself, then
 * launches MainActivity.
 */
package com.ixtafen.guoj.canvas.activity;

import android.app.Activity;
import android.content.Intent;

public class StartActivity extends Activity {
	public static Activity lastActivity;
	@Override
	protected void onResume() {
		super.onResume();
		if (lastActivity != null && lastActivity != this) {
			lastActivity.finish();
		} else {
			lastActivity = this;
		}
		startActivity(new Intent(this, MainActivity.class));
	}

}
