package ralviro.com.ralviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String PRODUCT = "{\"productId\":\"v01noadverts\",\"title\":\"No adverts\",\"description\":\"Plays without adverts\",\"price\":\"1.00\"}";

    @Before
    public void emptyStore() {
        BillingClient.resetStore();
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String page(MainActivity activity) {
        return ((ShadowWebView) shadowOf((WebView) activity.findViewById(R.id.webView))).getLastEvaluatedJavascript();
    }

    @Test
    public void startLoadsThePageBindsTheBridgeAndSendsPurchases() throws Exception {
        MainActivity activity = start();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("file:///android_asset/www/index.html?IsAndroidWebview=true", web.getLastLoadedUrl());
        assertSame(activity.webInterface, web.getJavascriptInterface("Android"));
        assertEquals("javascript:CallbackAndroidGetIAP(\"i=1^\")", page(activity));

        BillingClient.storeProducts.add(new SkuDetails(PRODUCT));
        activity.webInterface.getIAP();
        assertEquals("javascript:CallbackAndroidGetIAP(\"i=1^s=v01noadverts=No adverts=Plays without adverts=1.00^\")", page(activity));
    }
}
