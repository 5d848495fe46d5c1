/*
 * Handles button clicks on a dialog. The positive button stores -10000 under the "counter"
 * preference and opens the app's store page. The neutral button opens an email composer with a
 * prefilled subject. The activity given to the constructor supplies the context, the resources and
 * the package manager.
 */
package com.ixtafen.guoj.canvas.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.AppConfig;
import com.ixtafen.guoj.canvas.utils.AppLinks;
import com.ixtafen.guoj.canvas.utils.Prefs;

public  class FeedbackDialogListener implements DialogInterface.OnClickListener {
    private Activity activity;

    public FeedbackDialogListener(Activity activity){
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button, such as negative, does nothing.
        switch(which){
            case DialogInterface.BUTTON_POSITIVE:
                // The counter is written before the store page opens.
                Prefs.putInt(activity, "counter", -10000);
                AppLinks.openAppPage(activity.getApplication(), AppConfig.storeId);
                break;
            case DialogInterface.BUTTON_NEUTRAL:
                Intent it = new Intent(Intent.ACTION_SENDTO);
                it.setData(Uri.parse("mailto:support@mail.example"));
                // Starting an intent that no activity can handle would throw
                // ActivityNotFoundException, so the code checks first and shows a toast when no
                // mail app is found.
                if(!activity.getPackageManager().queryIntentActivities(it, 0).isEmpty()){
                    // The subject reads as the feedback string, then "(", the app name, a space,
                    // the version name, and "): ".
                    it.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.feedback) + "(" +
                            activity.getResources().getString(R.string.app_name) + " " + AppConfig.versionName + "): ");

                    activity.startActivity(it);
                }else{
                    Toast.makeText(activity, R.string.not_installed_mailbox, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
