/*
 * Drives MainActivity under Robolectric and checks what it hands the web page, the toasts it shows
 * and the sounds it plays. Each test builds an activity with start, then reads the reply through
 * page, because the shadow WebView keeps only the last script evaluated. Billing outcomes come
 * from BillingClient's static store: tests fill it before acting, and emptyStore clears it after
 * each test. soundsLoaded and played are shared with other test classes. Sounds must be marked
 * loaded before any play can register, and played clears its record so each check sees only new
 * plays.
 */
package ralviro.com.ralviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.WindowManager;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The product's four fields reach the page as s=v01noadverts=No adverts=Plays without
     * adverts=1.00^, in this order.
     */
    static final String PRODUCT = "{\"productId\":\"v01noadverts\",\"title\":\"No adverts\",\"description\":\"Plays without adverts\",\"price\":\"1.00\"}";

    @After
    public void emptyStore() {
        // The store is static and shared by every test in the process, so products, purchases and
        // response codes set by one test would otherwise leak into the next.
        BillingClient.resetStore();
    }

    static MainActivity start() {
        // setup drives the activity through create, start and resume, so the start-up calls to the
        // page have already happened when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String page(MainActivity activity) {
        // Only the last evaluated script is kept, so each check must come right after the call it
        // checks.
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastEvaluatedJavascript();
    }

    @Test
    public void startLoadsThePageBindsTheBridgeAndSendsPurchases() throws Exception {
        MainActivity activity = start();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("file:///android_asset/www/index.html?IsAndroidWebview=true", web.getLastLoadedUrl());
        assertSame(activity.webInterface, web.getJavascriptInterface("Android"));
        // With a network present and an empty store, start-up reports only i=1;
        // offlineIsReportedToThePage shows that i=0 is reported when there is no network.
        assertEquals("javascript:CallbackAndroidGetIAP(\"i=1^\")", page(activity));

        BillingClient.storeProducts.add(new SkuDetails(PRODUCT));
        // Sections end in ^ and fields are joined with =. A product on sale adds one s= section
        // after i=1.
        activity.webInterface.getIAP();
        assertEquals("javascript:CallbackAndroidGetIAP(\"i=1^s=v01noadverts=No adverts=Plays without adverts=1.00^\")", page(activity));
    }

    static void soundsLoaded(MainActivity activity) {
        for (MySound sound : activity.mySoundManager.mySounds) {
            // Robolectric's SoundPool never reports loads by itself, and without this step plays
            // of unloaded samples do not register.
            shadowOf(activity.mySoundManager.mySoundPool).notifyResourceLoaded(sound.m_ResId, true);
        }
    }

    static boolean played(MainActivity activity, int resId) {
        boolean played = shadowOf(activity.mySoundManager.mySoundPool).wasResourcePlayed(resId);
        // Clearing the record lets the next call see only the plays made after this one.
        shadowOf(activity.mySoundManager.mySoundPool).clearPlayed();
        return played;
    }

    static Purchase purchase(int state) throws Exception {
        // Builds a no-adverts purchase with the given state and a fixed signature that was not
        // made with the app's key, so verification refuses it.
        return new Purchase("{\"productId\":\"v01noadverts\",\"purchaseToken\":\"token1\",\"purchaseState\":" + state + "}", "c2lnbmF0dXJl");
    }

    @Test
    public void pauseSavesAndReleasesSoundsResumeReloadsThemAndRefreshesPurchases() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        soundsLoaded(activity);
        activity.webInterface.PlaySound("8,1,10");
        assertTrue(played(activity, R.raw.mybunnyhop));

        // Pausing asks the page to save through OnDivSaveGame(1) and releases the SoundPool, which
        // leaves the field null.
        controller.pause();
        assertEquals("javascript:OnDivSaveGame(1)", page(activity));
        assertEquals(null, activity.mySoundManager.mySoundPool);

        // Resuming builds a fresh pool and asks again for purchases. The fresh pool has loaded
        // nothing, so the first play after it does not register.
        controller.resume();
        assertEquals("javascript:CallbackAndroidGetIAP(\"i=1^\")", page(activity));
        activity.webInterface.PlaySound("8,1,10");
        assertFalse("not loaded yet", played(activity, R.raw.mybunnyhop));
        soundsLoaded(activity);
        activity.webInterface.PlaySound("8,1,10");
        assertTrue(played(activity, R.raw.mybunnyhop));
    }

    @Test
    public void offlineIsReportedToThePage() {
        MainActivity activity = start();
        // With no active network, the report starts with i=0 instead of i=1.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.webInterface.getIAP();
        assertEquals("javascript:CallbackAndroidGetIAP(\"i=0^\")", page(activity));
    }

    @Test
    public void billingErrorsSkippedQueriesAndStoredPurchases() {
        MainActivity activity = start();
        // Each failing details query puts e=code=message^ ahead of i=1^. Only code 4 carries a
        // message, so code 6, for example, gives e=6=^i=1^.
        for (int code : new int[] {4, 6, 99}) {
            BillingClient.storeQueryResponseCode = code;
            activity.webInterface.getIAP();
            assertEquals("javascript:CallbackAndroidGetIAP(\"e=" + code + "=" + (code == 4 ? "Item is unavailable." : "") + "^i=1^\")", page(activity));
        }

        BillingClient.storeQueryResponseCode = BillingClient.BillingResponseCode.OK;
        // Called with false, getIAP sends nothing, so the page still shows the code 99 report even
        // though the store now answers OK.
        activity.getIAP("e=5=^", false);
        assertEquals("javascript:CallbackAndroidGetIAP(\"e=99=^i=1^\")", page(activity));

        // A stored v01noadvertsPurchased flag is enough for a new activity to report
        // p=v01noadverts^ while the store is empty.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("v01noadvertsPurchased", true).commit();
        assertEquals("javascript:CallbackAndroidGetIAP(\"i=1^p=v01noadverts^\")", page(start()));
    }

    @Test
    public void buyEndsCancelledNotFoundRefusedOrPending() throws Exception {
        MainActivity activity = start();
        // A product the store does not sell ends in the not-found toast.
        activity.webInterface.buy("other");
        assertEquals("Purchase Item not Found", ShadowToast.getTextOfLatestToast());

        BillingClient.storeProducts.add(new SkuDetails(PRODUCT));
        activity.webInterface.buy("v01noadverts");
        // The store's next flow answers USER_CANCELED unless a test sets another answer.
        assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast());

        BillingClient.storeNextFlowResponseCode = BillingClient.BillingResponseCode.OK;
        // A pending purchase earns only the pending toast. The purchase stays in the store, which
        // is why the store is reset before the next case.
        BillingClient.storeNextFlowPurchases = Arrays.asList(purchase(Purchase.PurchaseState.PENDING));
        activity.webInterface.buy("v01noadverts");
        assertEquals("Purchase is Pending. Please complete Transaction", ShadowToast.getTextOfLatestToast());

        BillingClient.resetStore();
        BillingClient.storeProducts.add(new SkuDetails(PRODUCT));
        BillingClient.storeNextFlowResponseCode = BillingClient.BillingResponseCode.OK;
        BillingClient.storeNextFlowPurchases = Arrays.asList(purchase(Purchase.PurchaseState.PURCHASED));
        activity.webInterface.buy("v01noadverts");
        // The fixed signature fails verification, so the purchase is refused, and getIAP reports
        // no p= section even though the store holds the purchase.
        assertEquals("Error : Invalid Purchase", ShadowToast.getTextOfLatestToast());
        activity.webInterface.getIAP();
        assertFalse(page(activity).contains("p="));
    }

    @Test
    public void consumeRemovesTheOwnedPurchaseOnly() throws Exception {
        MainActivity activity = start();
        BillingClient.storePurchases.add(purchase(Purchase.PurchaseState.PURCHASED));
        activity.webInterface.consume("other");
        // Consuming a product that is not owned shows no toast and leaves the store's purchase in
        // place.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(1, BillingClient.storePurchases.size());

        activity.webInterface.consume("v01noadverts");
        // The matching purchase is consumed through its token and is removed from the store.
        assertEquals("Purchase consumed successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(BillingClient.storePurchases.isEmpty());
    }
}
