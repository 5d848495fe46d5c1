/*
 * Runs the app's home screen: three buttons open the painting screen or the saved works list, and
 * rewarded, banner and icon ads are placed around them. The first layout pass starts analytics,
 * push, the billing helper and a query for the "removead" purchase. onStart reads remote
 * parameters on a worker thread to set the static ad switches in AppConfig, then shows the banner
 * and icon ads on the main thread. Icon ads loop through handler messages 1 (load) and 2 (show),
 * retrying after 30 seconds. Purchase, inventory and broadcast results all end in setAdRemoved,
 * which saves the "noAD" preference that onCreate reads on the next launch.
 */
package com.ixtafen.guoj.canvas.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.ew.sdk.ExitListener;
import com.ew.sdk.SDKAgent;
import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.AppConfig;
import com.ixtafen.guoj.canvas.bean.IconAd;
import com.ixtafen.guoj.canvas.utils.billing.IabBroadcastReceiver;
import com.ixtafen.guoj.canvas.utils.billing.IabHelper;
import com.ixtafen.guoj.canvas.utils.billing.IabResult;
import com.ixtafen.guoj.canvas.utils.billing.Inventory;
import com.ixtafen.guoj.canvas.utils.billing.Purchase;
import com.ixtafen.guoj.canvas.utils.AppLinks;
import com.ixtafen.guoj.canvas.utils.FileUtil;
import com.ixtafen.guoj.canvas.utils.Prefs;
import com.ixtafen.guoj.canvas.utils.TouchUtil;
import com.ixtafen.guoj.canvas.view.EvaluateDialogs;
import com.ixtafen.guoj.canvas.view.AdvDialog;
import com.ixtafen.guoj.canvas.view.NoAdvDialog;
import com.ixtafen.guoj.canvas.widget.AdShowTracker;
import com.ixtafen.guoj.canvas.widget.FeedbackDialogListener;
import com.ixtafen.guoj.canvas.widget.IconWeightComparator;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the touch listener to give the home buttons a press effect, and the billing broadcast
 * listener so that purchase changes made outside the app trigger a new inventory query.
 */
public class MainActivity extends AppCompatActivity implements View.OnTouchListener, IabBroadcastReceiver.IabBroadcastListener{

    /**
     * The three home buttons. Each one is scaled together with its label in onTouch.
     */
    private View newWorkView;
    private View drawInPicView;
    private View myWorkView;
    /**
     * Set once the first-layout setup has run. Until then onResume skips MobclickAgent.onResume,
     * because the layout callback sends that first report itself.
     */
    private boolean setupDone = false;
    /**
     * Written by the loadMainIconAds worker thread, then pruned and sorted by the showIconAd
     * worker thread.
     */
    private List<IconAd> iconAds;
    /**
     * Keeps a single load/show chain running at a time. Every exit path of loadMainIconAds and
     * showIconAd clears it, except when an earlier check returns first.
     */
    private boolean loadingIconAds = false;
    /**
     * True only after billing setup succeeds. It decides whether buying is offered and whether the
     * helper is disposed in onDestroy.
     */
    private boolean iabReady = false;
    /**
     * Created on the main thread, so the background threads use it to get back to the UI. Message
     * 1 starts a load pass and message 2 starts a show pass.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    loadMainIconAds();
                    break;
                case 2:
                    showIconAd();
                    break;
            }
        }
    };
    /**
     * The icon ad on screen, which is the first entry after sorting. onIconClick opens its
     * package.
     */
    private IconAd iconAd;
    /**
     * -1 means back has not been pressed yet, so the double-press timer cannot fire on the first
     * press.
     */
    private long lastBackTime = -1L;
    private FeedbackDialogListener feedbackListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AppConfig flags are static and start as false in a new process. A saved bundle while
        // launched is false therefore means Android rebuilt this activity without the normal start
        // path having run.
        if(savedInstanceState != null && !AppConfig.launched){
            //恢复的实例但应用尚未启动过，直接结束进程
            Process.killProcess(Process.myPid());
        }else{
            AppConfig.launched = true;
            // Ads stay on until a purchase has been saved under "noAD". The lock setting defaults
            // to true.
            AppConfig.adRemoved = Prefs.getBoolean(this, "noAD", false);
            AppConfig.showLock = Prefs.getBoolean(this, "showLock", true);
        }
        setContentView(R.layout.activity_main);
        newWorkView = findViewById(R.id.new_work);
        drawInPicView = findViewById(R.id.draw_in_pic);
        myWorkView = findViewById(R.id.my_work);
        // All three buttons share onTouch for the scale effect only. onTouch returns false, so
        // their clicks still reach onClick.
        newWorkView.setOnTouchListener(this);
        drawInPicView.setOnTouchListener(this);
        myWorkView.setOnTouchListener(this);

        feedbackListener = new FeedbackDialogListener(this);
        // Paired with SDKAgent.onDestroy in onDestroy. AdShowTracker listens to ad events so other
        // code can ask whether an ad is currently showing.
        SDKAgent.onCreate(this);
        SDKAgent.setAdListener(AdShowTracker.getInstance());

        // Heavy setup waits for the first layout pass so the home screen draws first. The listener
        // removes itself at the end, so this runs once.
        newWorkView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Umeng catches uncaught crashes only in builds that are not debuggable.
                MobclickAgent.setCatchUncaughtExceptions(!isDebuggable());
                MobclickAgent.setScenarioType(MainActivity.this, MobclickAgent.EScenarioType.E_UM_NORMAL);
                PushAgent pushAgent = PushAgent.getInstance(MainActivity.this);
                pushAgent.onAppStart();
                // The helper exists only from this point on. That is why onActivityResult and both
                // billing listeners check iabHelper for null.
                iabHelper = new IabHelper(MainActivity.this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
                iabHelper.enableDebugLogging(true);
                // Setup finishes asynchronously, so the code below, including setupDone, runs
                // before the billing result comes back.
                iabHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        // On any failure iabReady stays false: response 2 sets it explicitly and
                        // other responses keep the default. Later purchase taps then show the
                        // store-not-installed message.
                        if(result.isFailure()){
                            switch (result.getResponse()){
                                case 2:
                                    iabReady = false;
                                    break;
                                default:

                            }
                        }else{
                            Log.i("MainActivity", "onIabSetupFinished: "+result.getResponse()+" "+result);
                            iabReady = true;
                            // The receiver is registered only after a successful setup, so
                            // onDestroy unregisters it only when it is non-null.
                            broadcastReceiver = new IabBroadcastReceiver(MainActivity.this);
                            registerReceiver(broadcastReceiver, new IntentFilter(IabBroadcastReceiver.ACTION));
                            if(iabHelper != null){
                                try{
                                    // Asks for details of the single "removead" product, and the
                                    // result goes to inventoryListener. If the helper is already
                                    // busy, the exception is swallowed and this check is skipped.
                                    List<String> skus = new ArrayList<>(1);
                                    skus.add("removead");
                                    iabHelper.queryInventoryAsync(true, skus, null, inventoryListener);
                                }catch(IabHelper.IabAsyncInProgressException e){
                                    //ignored
                                }
                            }
                        }
                    }
                });
                setupDone = true;
                // Sends the first resume report, because the real onResume ran before layout while
                // setupDone was still false.
                MobclickAgent.onResume(MainActivity.this);
                // Uses the saved "noAD" value. The onStart worker may later flip adRemoved from
                // remote parameters, but this interstitial has already been requested.
                if(!AppConfig.adRemoved){
                    findViewById(R.id.removeAd).setVisibility(View.VISIBLE);
                    findViewById(R.id.adv).setVisibility(View.VISIBLE);
                    SDKAgent.showInterstitial(MainActivity.this, "home");
                }
                newWorkView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Picks the label that belongs to the touched button so that both scale together.
        View textView = null;
        switch (v.getId()){
            case R.id.new_work:
                textView = findViewById(R.id.new_work_text);
                break;
            case R.id.draw_in_pic:
                textView = findViewById(R.id.draw_in_pic_text);
                break;
            case R.id.my_work:
                textView = findViewById(R.id.my_work_text);
                break;
        }
        // Press grows both views to 1.2. Lifting the finger, or dragging outside the button,
        // returns them to 1.0.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                v.setScaleX(1.2f);
                v.setScaleY(1.2f);
                textView.setScaleX(1.2f);
                textView.setScaleY(1.2f);
                break;
            case MotionEvent.ACTION_UP:
                v.setScaleX(1.0f);
                v.setScaleY(1.0f);
                textView.setScaleX(1.0f);
                textView.setScaleY(1.0f);
                break;
            case MotionEvent.ACTION_MOVE:
                if(!TouchUtil.isTouchInside(v, event)){
                    v.setScaleX(1.0f);
                    v.setScaleY(1.0f);
                    textView.setScaleX(1.0f);
                    textView.setScaleY(1.0f);
                }
                break;
        }
        return false;
    }

    /**
     * Tests the FLAG_DEBUGGABLE bit of the application flags. Any exception gives false.
     */
    public boolean isDebuggable(){
        boolean debuggable = false;

        try{
            debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }catch(Exception e){
            //ignored
        }

        return debuggable;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null){
            return;
        }

        // An "evaluate" extra opens the rating dialog. Otherwise the "main" interstitial is shown
        // unless ads are removed, after-play ads are switched off, or another ad is already
        // showing.
        if(intent.getBooleanExtra("evaluate", false)){
            EvaluateDialogs.EvaluateDialogBuilder evaluateDialogBuilder = new EvaluateDialogs.EvaluateDialogBuilder(this);
            evaluateDialogBuilder.setListener(feedbackListener);
            evaluateDialogBuilder.show();
        }else{
            if(!AppConfig.adRemoved && !AppConfig.afterPlayAdDisabled && !AdShowTracker.isAdShowing()){
                SDKAgent.showInterstitial(this, "main");
            }
        }
    }

    public void onClick(View view){
        Intent intent;
        // Both painting buttons open PaintingActivity and differ only in the isDrawInPic extra.
        // Any other view id opens MyWorksActivity.
        if(view.getId() == R.id.new_work || view.getId() == R.id.draw_in_pic){
            MobclickAgent.onEvent(MainActivity.this, view.getId() == R.id.draw_in_pic?"home_draw_in_pic":"home_new_work");
            intent = new Intent(this, PaintingActivity.class);
            intent.putExtra("isDrawInPic", view.getId() == R.id.draw_in_pic);
        }else{
            MobclickAgent.onEvent(MainActivity.this, "home_my_work");
            intent = new Intent(this, MyWorksActivity.class);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.main_activity_out_enter, R.anim.anim_activity_out_exit);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reported only after setupDone, so the first resume is not counted twice.
        if(setupDone) {
            MobclickAgent.onResume(this);
        }
        // The orientation is set only when it differs, which avoids asking for a new orientation
        // on every resume.
        if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Online parameters are read off the main thread. The results land in AppConfig statics
        // before the UI work is posted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String strCode = SDKAgent.getOnlineParam("show_all_ad_bellow_version_code");
                int versionCode = 0;
                try{
                    // A missing or non-numeric value leaves versionCode at 0, so the comparison
                    // below falls through to the switch logic for any positive app version.
                    versionCode = Integer.parseInt(strCode);
                }catch(NumberFormatException e){
                    //ignored
                }
                int currVersionCode = 0;
                try {
                    currVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Example: the parameter is "12" and the installed versionCode is 10. Since 12 >
                // 10, every placement switch is turned on, and adRemoved is left as it is.
                if(versionCode > currVersionCode){
                    //全部显示广告
                    AppConfig.bannerAdDisabled = false;
                    AppConfig.mainIconAdDisabled = false;
                    AppConfig.saveDialogAdDisabled = false;
                    AppConfig.beforePlayAdDisabled = false;
                    AppConfig.resumeInterstitialDisabled = false;
                    AppConfig.afterPlayAdDisabled = false;
                }else{
                    // Any master value other than "1" turns every ad off. adRemoved is changed in
                    // memory only, so the next launch reads "noAD" again.
                    if(!"1".equals(SDKAgent.getOnlineParam("switch_master_ad"))){
                        AppConfig.adRemoved = true;
                        AppConfig.bannerAdDisabled = true;
                        AppConfig.mainIconAdDisabled = true;
                        AppConfig.saveDialogAdDisabled = true;
                        AppConfig.resumeInterstitialDisabled = true;
                        AppConfig.afterPlayAdDisabled = true;
                        AppConfig.beforePlayAdDisabled = true;
                    }else{
                        // Each placement is on only when its own parameter is exactly "1". For
                        // example, a null or "0" banner value disables the banner.
                        AppConfig.bannerAdDisabled = !"1".equals(SDKAgent.getOnlineParam("switch_banner_ad"));
                        AppConfig.mainIconAdDisabled = !"1".equals(SDKAgent.getOnlineParam("switch_main_icon_ad"));
                        AppConfig.saveDialogAdDisabled = !"1".equals(SDKAgent.getOnlineParam("switch_save_dialog_ad"));
                        AppConfig.resumeInterstitialDisabled = !"1".equals(SDKAgent.getOnlineParam("switch_resume_interstitial_ad"));
                        AppConfig.afterPlayAdDisabled = !"1".equals(SDKAgent.getOnlineParam("switch_after_play_ad"));
                        AppConfig.beforePlayAdDisabled = !"1".equals(SDKAgent.getOnlineParam("switch_before_play_ad"));
                    }
                }
                // Banner and icon ad work are posted back to the main thread through the handler,
                // after all the flags have been written.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!AppConfig.adRemoved && !AppConfig.bannerAdDisabled){
                            SDKAgent.showBanner(MainActivity.this);
                        }
                        if(!AppConfig.adRemoved && !AppConfig.mainIconAdDisabled){
                            loadMainIconAds();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the banner under the same condition that onStart used to show it.
        if(!AppConfig.adRemoved && !AppConfig.bannerAdDisabled){
            SDKAgent.hideBanner(this);
        }
    }

    @Override
    public void onBackPressed() {
        if(AppConfig.adRemoved){
            // Example: a first press at t=1000 ms shows the toast and stores 1000. A second press
            // at t=2500 gives 1500, which is within 2000, so the app exits. A press at t=3200
            // would instead restart the timer.
            if(System.currentTimeMillis() - lastBackTime <= 2000L && lastBackTime != -1L){
                // Finishes the launch activity as well, so exiting does not land the user back on
                // it.
                if(StartActivity.lastActivity != null) {
                    StartActivity.lastActivity.finish();
                }
                finish();
                System.exit(0);
            }else{
                Toast.makeText(this, R.string.exit_confirm, Toast.LENGTH_SHORT).show();
                lastBackTime = System.currentTimeMillis();
            }
        }else{
            // With ads on, the SDK shows its own exit dialog. onExit closes both activities, shuts
            // down the SDK and kills the process, while onNo leaves the user on this screen.
            SDKAgent.showExit(this, new ExitListener() {
                @Override
                public void onExit() {
                    if(StartActivity.lastActivity != null) {
                        StartActivity.lastActivity.finish();
                    }
                    SDKAgent.exit(MainActivity.this);
                    Process.killProcess(Process.myPid());
                }

                @Override
                public void onNo() {

                }
            });
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The returningFromBackground flag is cleared only inside this branch, so it stays set
        // while ads are removed or resume interstitials are disabled.
        if(BaseActivity.returningFromBackground && !AppConfig.adRemoved && !AppConfig.resumeInterstitialDisabled){
            if(!AdShowTracker.isAdShowing()){
                SDKAgent.showInterstitial(MainActivity.this, "main");
            }
            BaseActivity.returningFromBackground = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Pending handler messages are dropped so that the 30-second retries do not call into a
        // destroyed activity. The helper is disposed only if setup succeeded, and it is set to
        // null so late callbacks return early.
        SDKAgent.onDestroy(this);
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if(broadcastReceiver != null){
            unregisterReceiver(broadcastReceiver);
        }
        if(iabReady && iabHelper != null) {
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    /**
     * Logs the tap, then offers the purchase. When billing is ready, the buy button starts the
     * flow for "removead" with request code 10001 and an empty payload. A busy helper or failed
     * setup gives an error dialog instead.
     */
    public void onNoAdClick(View view){
        MobclickAgent.onEvent(this, "home_no_ad");
        NoAdvDialog.NoAdvDialogBuilder noAdvDialogBuilder = new NoAdvDialog.NoAdvDialogBuilder(this);
        noAdvDialogBuilder.setMessage(R.string.remove_adv);
        noAdvDialogBuilder.setPositiveText(R.string.buy);
        noAdvDialogBuilder.setListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(iabReady){
                    try{
                        iabHelper.launchPurchaseFlow(MainActivity.this, "removead", 10001, purchaseListener, "");
                    }catch (IabHelper.IabAsyncInProgressException e){
                        showPurchaseError(R.string.fail_init_buy);
                    }
                }else{
                    showPurchaseError(R.string.play_store_not_installed);
                }
            }
        });
        noAdvDialogBuilder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(iabHelper != null) {
            boolean handled = false;
            try {
                handled = iabHelper.handleActivityResult(requestCode, resultCode, data);
            }catch (Exception e){
                //ignored
            }
            if(!handled){
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    IabHelper iabHelper;
    IabBroadcastReceiver broadcastReceiver;
    /**
     * Returns early once onDestroy has nulled the helper. On failure, responses -1005 and 1 are
     * ignored silently, 7 marks ads as removed, and any other response shows buy_fail. On success,
     * ads are removed only if the bought product is "removead".
     */
    IabHelper.OnPurchaseFinishedListener purchaseListener
            = new IabHelper.OnPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if(iabHelper == null){
                return;
            }
            Log.i("MainActivity", "onIabPurchaseFinished: " + result.getResponse() + " " + result);

            if (result.isFailure()) {
                // Handle error
                switch (result.getResponse()) {
                    case -1005:
                    case 1:
                        return;
                    case 7:// item already owned
                        showPurchaseError(R.string.already_owned);
                        setAdRemoved(true);
                        return;
                }
                showPurchaseError(R.string.buy_fail);
                return;
            }

            setAdRemoved("removead".equals(purchase.getSku()));
        }
    };

    /**
     * A failure with response 7 marks ads removed, 8 passes false, and other responses are
     * ignored. On success, ads count as removed exactly when the inventory holds a "removead"
     * purchase.
     */
    IabHelper.OnInventoryQueryListener inventoryListener = new IabHelper.OnInventoryQueryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            if(iabHelper == null){
                return;
            }
            if (result.isFailure()) {
                // handle error here
                switch (result.getResponse()) {
                    case 7:// item already owned
                        setAdRemoved(true);
                        return;
                    case 8:
                        setAdRemoved(false);
                        return;
                }
                return;
            }
            Purchase removeAdPurchase = inv.getPurchase("removead");
            Log.i("MainActivity", "onQueryInventoryFinished: " + inv);

            setAdRemoved(removeAdPurchase != null);
        }
    };

    /**
     * The dialog cannot be cancelled, so the user has to press the OK button to close it.
     */
    private void showPurchaseError(int id) {
        AdvDialog.AdvDialogBuilder advDialogBuilder = new AdvDialog.AdvDialogBuilder(this);
        advDialogBuilder.setContent(id);
        advDialogBuilder.setPositiveText(R.string.sure);
        advDialogBuilder.setCancelable(false);
        advDialogBuilder.show();
    }

    @Override
    public void onBroadcastReceived() {
        try{
            iabHelper.queryAllInventoryAsync(inventoryListener);
        }catch(IabHelper.IabAsyncInProgressException e){
            //ignored
        }
    }

    private void setAdRemoved(boolean enable) {
        // The remove-ads button is hidden whenever enable is true, even if the flag is already
        // set.
        if(enable) {
            findViewById(R.id.removeAd).setVisibility(View.GONE);
        }
        // This block runs only when ads are currently shown and enable is true. Example: with
        // adRemoved false and enable true, the flag becomes true, is saved as "noAD", and the
        // banner is hidden. With adRemoved already true, only the button is hidden.
        if(!AppConfig.adRemoved && AppConfig.adRemoved != enable) {
            AppConfig.adRemoved = enable;
            findViewById(R.id.removeAd).setVisibility(enable? View.GONE:View.VISIBLE);
            Prefs.putBoolean(this, "noAD", enable);
            if(enable){
                SDKAgent.hideBanner(this);
            }else{
                SDKAgent.showBanner(this);
            }
        }
    }

    private void loadMainIconAds(){
        // Only one load/show chain runs at a time. The flag stays true until showIconAd finishes,
        // unless a failure below clears it.
        if(!loadingIconAds){
            loadingIconAds = true;
        }else{
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String param = SDKAgent.getOnlineParam("main_icon_ad");

                // With no parameter yet, another load is scheduled in 30 seconds through message
                // 1. The flag is cleared afterwards, since that message is delayed.
                if (param == null) {
                    handler.sendEmptyMessageDelayed(1, 30 * 1000L);
                    loadingIconAds = false;
                    return;
                }
                try {
                    Gson gson = new Gson();
                    JSONArray array = new JSONArray(param);
                    if (array == null || array.length() == 0) {
                        handler.sendEmptyMessageDelayed(1, 30 * 1000L);
                        loadingIconAds = false;
                        return;
                    }
                    // The list is reused and cleared rather than replaced, so entries from earlier
                    // passes do not pile up.
                    if (iconAds == null) {
                        iconAds = new ArrayList<IconAd>();
                    } else {
                        iconAds.clear();
                    }
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject loadProductsObject = array.getJSONObject(i);
                        IconAd iconAd = gson.fromJson(loadProductsObject.toString(), IconAd.class);
                        // Entries that report a parse error are dropped. The rest keep their order
                        // from the JSON array.
                        if (!iconAd.parseError()) {
                            iconAds.add(iconAd);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Malformed JSON is handled like a missing parameter: retry the load in 30
                    // seconds.
                    handler.sendEmptyMessageDelayed(1, 30 * 1000L);
                    loadingIconAds = false;
                    return;
                }
                // Hands the filled list to showIconAd on the main thread. loadingIconAds stays
                // true through that pass.
                handler.sendEmptyMessage(2);
            }
        }).start();
    }

    public void onIconClick(View view){
        MobclickAgent.onEvent(MainActivity.this, "home_icon");
        // Saves only the most recently clicked package, replacing any earlier one. showIconAd uses
        // it to push that ad down the list.
        Prefs.putString(this, "clickedApp", iconAd.getPkg());
        AppLinks.openApp(this, iconAd.getPkg());
        showIconAd();
    }

    private void showIconAd(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread because the install checks and the image download below
                // must stay off the main thread.
                String pkgs = Prefs.getString(MainActivity.this, "clickedApp", null);
                int len = iconAds.size();
                boolean[] installed = new boolean[len];
                // Installed packages are marked for removal. An uninstalled package whose name
                // appears in the saved click string gets weight 0. This is a substring match, so a
                // package whose name is part of the clicked one also matches.
                for (int i = 0; i < len; i++){
                    installed[i] = false;
                    try{
                        if(AppLinks.isInstalled(MainActivity.this, iconAds.get(i).getPkg())){
                            installed[i]=true;
                        }else if(pkgs != null){
                            IconAd iconAd = iconAds.get(i);
                            if(pkgs.contains(iconAd.getPkg())){
                                iconAd.setWeight(0);
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                // Removal runs from the end so earlier indices do not shift. Example: with three
                // entries where 0 and 2 are installed, index 2 goes first, then index 0, leaving
                // the original index 1.
                for (int i = len-1; i >=0; i--){
                    if(installed[i]){
                        try{
                            iconAds.remove(i);
                        }catch (Exception e){
                            //ignored
                        }
                    }
                }
                // When every ad was removed, the view is hidden and a fresh load is scheduled in
                // 30 seconds.
                if(iconAds.isEmpty()){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.icon_ad).setVisibility(View.GONE);
                        }
                    });
                    handler.sendEmptyMessageDelayed(1, 30 * 1000L);
                    loadingIconAds = false;
                }else{
                    IconWeightComparator iconWeightComparator = new IconWeightComparator();
                    // The order comes from IconWeightComparator, and whatever sorts first is
                    // shown.
                    Collections.sort(iconAds, iconWeightComparator);
                    iconAd = iconAds.get(0);
                    Bitmap downloaded = null;
                    try{
                        // A download exception ends this pass without scheduling a retry. A null
                        // bitmap instead retries the show pass in 30 seconds.
                        downloaded = FileUtil.downloadBitmap(iconAd.getImg());
                    }catch(Exception e){
                        e.printStackTrace();
                        loadingIconAds = false;
                        return;
                    }
                    final Bitmap bitmap = downloaded;
                    if (bitmap != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ImageView imageView = findViewById(R.id.icon_ad);
                                imageView.setImageBitmap(bitmap);
                                // The pulse starts only when the view goes from hidden to visible,
                                // so later refreshes swap the image without restarting it. It
                                // scales between 0.9 and 1.1 around the centre for 500 ms per step
                                // and reverses each time.
                                if(imageView.getVisibility()==View.GONE){
                                    imageView.setVisibility(View.VISIBLE);
                                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.9f, 1.1f, 0.9f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                                    scaleAnimation.setDuration(500L);
                                    scaleAnimation.setFillAfter(true);
                                    scaleAnimation.setRepeatCount(Integer.MAX_VALUE);
                                    scaleAnimation.setRepeatMode(Animation.REVERSE);
                                    imageView.setAnimation(scaleAnimation);
                                    scaleAnimation.startNow();
                                }
                            }
                        });
                    }else{
                        handler.sendEmptyMessageDelayed(2, 30 * 1000L);
                    }
                    loadingIconAds = false;
                }
            }
        }).start();
    }
}
