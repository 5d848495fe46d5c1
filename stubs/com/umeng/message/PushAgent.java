// Stand-in for the Umeng push agent (com.umeng.message.PushAgent): the served push package fails bytecode verification under Robolectric and needs Umeng's push servers; this one only records that the app started it.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

/**
 * One agent per application context. {@link #onAppStart()} records that the app started push
 * (the {@code started} flag, readable by a test in this package, and a log line); no message is
 * ever received.
 */
public class PushAgent {
    private static final String TAG = "PushAgent";

    private static PushAgent instance;

    private final Context appContext;
    boolean started;

    private PushAgent(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized PushAgent getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != appContext) {
            instance = new PushAgent(appContext);
        }
        return instance;
    }

    public void onAppStart() {
        started = true;
        Log.i(TAG, "onAppStart: push started for " + appContext.getPackageName() + " (no push server here)");
    }
}
