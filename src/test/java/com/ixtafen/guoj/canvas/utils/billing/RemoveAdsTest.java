package com.ixtafen.guoj.canvas.utils.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.ixtafen.guoj.canvas.AppConfig;
import com.ixtafen.guoj.canvas.HomeTest;
import com.ixtafen.guoj.canvas.R;
import com.ixtafen.guoj.canvas.activity.MainActivity;
import com.ixtafen.guoj.canvas.utils.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * Remove ads where "removead" is paid: only a test in this package may mark it owned
 * (IabHelper.ownedSkus). Ads are on (switch_master_ad=1), so only billing decides the button.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    @Before
    public void adsOn() {
        HomeTest.clearOnlineParams();
        HomeTest.freshProcess();
        IabHelper.ownedSkus.clear();
        System.setProperty("switch_master_ad", "1");
    }

    @After
    public void tearDown() {
        IabHelper.ownedSkus.clear();
        HomeTest.clearOnlineParams();
    }

    /** Paid: the inventory query at start hides the button and keeps noAD; the next launch reads it back. */
    @Test
    public void paidRemoveAdsHidesTheButtonAndIsKept() {
        IabHelper.ownedSkus.add("removead");
        MainActivity main = HomeTest.home().get();
        assertEquals(View.GONE, main.findViewById(R.id.removeAd).getVisibility());
        assertTrue(AppConfig.adRemoved);
        assertTrue(Prefs.getBoolean(main, "noAD", false));

        // A new process: nothing owned now, the brushes unlocked earlier (the unlock dialog writes showLock).
        IabHelper.ownedSkus.clear();
        Prefs.putBoolean(main, "showLock", false);
        HomeTest.freshProcess();
        main = HomeTest.home().get();
        assertTrue(AppConfig.adRemoved);
        assertFalse(AppConfig.showLock);
        assertEquals(View.GONE, main.findViewById(R.id.removeAd).getVisibility());
    }

    /**
     * The purchase results MainActivity switches on: a buy while one is in flight, cancelled
     * (1, -1005: no dialog), billing not ready, and 7 (already owned: ads removed).
     */
    @Test
    public void purchaseErrorPaths() throws Exception {
        MainActivity main = HomeTest.home().get();
        View removeAd = main.findViewById(R.id.removeAd);
        assertEquals(View.VISIBLE, removeAd.getVisibility());

        removeAd.performClick();
        HomeTest.dialogView(R.id.adv_positive).performClick();
        removeAd.performClick();
        HomeTest.dialogView(R.id.adv_positive).performClick();
        assertEquals(main.getString(R.string.fail_init_buy), HomeTest.dialogText());
        HomeTest.idle();

        // The stand-in never cancels; these two reach the app's listener directly.
        IabHelper.OnPurchaseFinishedListener listener =
                (IabHelper.OnPurchaseFinishedListener) field("purchaseListener").get(main);
        Dialog before = ShadowDialog.getLatestDialog();
        listener.onIabPurchaseFinished(new IabResult(1, "user cancelled"), null);
        listener.onIabPurchaseFinished(new IabResult(-1005, "user cancelled"), null);
        HomeTest.idle();
        assertSame(before, ShadowDialog.getLatestDialog());

        // Setup always succeeds in the stand-in: billing not ready is set here.
        field("iabReady").set(main, false);
        removeAd.performClick();
        HomeTest.dialogView(R.id.adv_positive).performClick();
        assertEquals(main.getString(R.string.play_store_not_installed), HomeTest.dialogText());
        field("iabReady").set(main, true);

        // Bought elsewhere meanwhile: the purchase answers 7.
        IabHelper.ownedSkus.add("removead");
        removeAd.performClick();
        HomeTest.dialogView(R.id.adv_positive).performClick();
        HomeTest.idle();
        assertEquals(main.getString(R.string.already_owned), HomeTest.dialogText());
        assertEquals(View.GONE, removeAd.getVisibility());
        assertTrue(AppConfig.adRemoved);
        assertTrue(Prefs.getBoolean(main, "noAD", false));
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
