package ralviro.com.ralviro;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity
        extends AppCompatActivity
        implements PurchasesUpdatedListener {

	// In App Purchase Licence Key
		public static final String licenceKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    // Keywords to use in the Javascript Commands sent to web controller
		// e - error
		// i - isConnectedToInternet
		// p - purchased
		// s - sku details

		MySoundManager mySoundManager;
		WebAppInterface webInterface;
	    String appName = "Bouncing Bunnies";
	    String saveFilename = "savegame.bun";
	    String saveFilenameHiScores = "savehiscores.bun";
	    String startForDatedFilename = "BUN";
			String divPurchase = "divInAppPurchase";
			boolean debugRemoveAllSaved = false;
	    String m_StringGeneral = "";
			String m_StringPurchases = "";
			String m_StringProducts = "";
	    boolean doBannerIfNoPurchase = false;
			boolean adFree24Hours = false;
			ArrayList<MyIAPProduct> productsDetailsARR;

		private final List<Purchase> mPurchases = new ArrayList<>();
		private BillingClient mBillingClient;

		ArrayList<String> productsARR;
			
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    // The window flag is set before the content view is inflated.
	    this.getWindow().setFlags(
			    WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
			
		  mySoundManager = new MySoundManager(this);
							
	    final WebView mWebView = findViewById( R.id.webView );
	    WebSettings mWebSettings = mWebView.getSettings();
	    mWebSettings.setJavaScriptEnabled(true);
	    mWebView.setWebChromeClient(new WebChromeClient());
	    mWebView.loadUrl("file:///android_asset/www/index.html?IsAndroidWebview=true");
	
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setUseWideViewPort(true);

		mWebSettings.setSupportZoom(true);
		mWebSettings.setBuiltInZoomControls(false);

		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebSettings.setDomStorageEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setScrollbarFadingEnabled(true);

        mWebSettings.setAllowFileAccess(true);

        // Called only on API 18 and above.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ){
	        // let media play without any user interaction
	        mWebSettings.setMediaPlaybackRequiresUserGesture(false);
        }

		  mWebSettings.setAllowContentAccess(true);
			// Hardware acceleration from API level 19
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
				mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			else
				mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

	    // Exposed to the page's JavaScript under the name "Android".
	    webInterface = new WebAppInterface( this, mWebView );
	    mWebView.addJavascriptInterface(webInterface, "Android");
	    
	    m_StringGeneral = "";
			m_StringPurchases = "";
			m_StringProducts = "";
	    doBannerIfNoPurchase = false;
			adFree24Hours = false;

			productsDetailsARR = new ArrayList<MyIAPProduct>();
			// The only known product. Its sku keys its preferences and forms the sku query list.
			productsDetailsARR.add(new MyIAPProduct("v01noadverts"));

			// Delete all SharedPrefences if needed.
			// this can be set in the debugging flag.
	    if (debugRemoveAllSaved)
	    	removeAllPreferences();
	    
	    // Retrieve the saved preferences
			MyIAPProduct.retreiveAllFromPreferences(productsDetailsARR, this);

			mBillingClient = BillingClient.newBuilder(this)
					.enablePendingPurchases()    // required or app will crash
					.setListener(this).build();

			mBillingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					// Runs whatever the setup result code is, so the HTML gets a reply even when
					// setup failed.
					getIAP("", true);
				}

				@Override
				public void onBillingServiceDisconnected() {
				}
			});

	}

    @Override
    protected void onPause() {							
	    super.onPause();

	    // Tell Javascript to trigger a save.
			webInterface.triggerHTMLSave();

			if( mySoundManager != null)
				mySoundManager.onPause();
		}
    
    @Override
    protected void onResume() {
    	super.onResume();

			if( mySoundManager != null)
				mySoundManager.onResume();

			if( debugRemoveAllSaved )
				Toast.makeText(this, "Debug Mode", Toast.LENGTH_SHORT).show();

			// Refreshes purchases on every resume, without the banner flag.
			getIAP("",false);

    }

	@Override
	public void onDestroy() {

		if( mBillingClient != null )
			mBillingClient.endConnection();

		super.onDestroy();
	}

	// Consume an owned IAP so it can be bought again
	public void consume(String productId)
	{
		// Matching is case-insensitive, and the first match wins. If no owned purchase matches,
		// the token stays empty and nothing is consumed.
		String sku = productId.toLowerCase();
		String purchaseToken = "";

		// Only the purchases the billing client returns from queryPurchases are considered.
		List<Purchase> purchases = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
		if( purchases != null && purchases.size() > 0 ) {
			for( Purchase purchase : purchases ) {
				if( purchase.getSku().toLowerCase().equals(sku) ) {
					purchaseToken = purchase.getPurchaseToken();
					break;
				}
			}
		}

		if( purchaseToken.length() > 0 ) {

			ConsumeParams consumeParams = ConsumeParams.newBuilder()
					.setPurchaseToken(purchaseToken)
					.build();

			ConsumeResponseListener listener = new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(BillingResult billingResult, String outToken){
					Toast.makeText(MainActivity.this, "Purchase consumed successfully", Toast.LENGTH_SHORT).show();
				}
			};

			mBillingClient.consumeAsync(consumeParams, listener);
		}
	}

	// The Is Internet On Flag
	public String getIsInternetOn() {

		// "1" when the active network is connected, else "0".
		NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		String isInternetOn = activeNetwork != null && activeNetwork.isConnected() ? "1" : "0";
		return "i=" + isInternetOn  + "^";
	}

	/**
	 * Handle a callback that purchases were updated from the Billing library.
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

		// A null list with OK is not processed. Only evaluateAdverts runs for it.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

			// Process the result.
			handlePurchases(purchases);

		}
		else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			// Item already owned so process the purchases through the query

			Purchase.PurchasesResult queryAlreadyPurchasesResult =
					mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
			List<Purchase> alreadyPurchases = queryAlreadyPurchasesResult.getPurchasesList();
			if(alreadyPurchases!=null){
				handlePurchases(alreadyPurchases);
			}
		}
		else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			// Handle an error caused by a user cancelling the purchase flow.
			Toast.makeText(getApplicationContext(), "Purchase Canceled", Toast.LENGTH_SHORT).show();
		}
		else {
			// Handle any other error codes.
			Toast.makeText(getApplicationContext(), "Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
		}

		evaluateAdverts();

	}

	AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
			if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
				Toast.makeText(getApplicationContext(),"Item Purchased", Toast.LENGTH_SHORT).show();
				// Re-query everything so the newly acknowledged purchase is recorded and sent back
				// to the HTML.
				getIAP("",true);
			}
		}
	};

	void handlePurchases(List<Purchase>  purchases) {

		// Set General to Blank so errors dont show
		setStringGeneral("");

		// Reset all remaining products to not purchased
		// states as they may have bene for Google Play
		m_StringPurchases = "";
		// Clear every flag, then reload the stored ones, so a product stays purchased from the
		// last save unless a verified purchase below changes it.
		MyIAPProduct.setArrayPurchased(productsDetailsARR, false);
		MyIAPProduct.retreiveAllFromPreferences(productsDetailsARR, this);

		for(Purchase purchase:purchases) {

			// If item is purchased then
			switch (purchase.getPurchaseState()) {
				case Purchase.PurchaseState.PURCHASED:

					// Check the signature that this is valid and has not been
					// altered by Jailbreaking etc.
					if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature()))
					{
						// Invalid purchase
						// show error to user
						Toast.makeText(getApplicationContext(), "Error : Invalid Purchase", Toast.LENGTH_SHORT).show();
						// One purchase with a bad signature ends the whole pass. The remaining
						// purchases, the preference save and the rebuild of m_StringPurchases are
						// all skipped.
						return;
					}

					// Then find if the purchase is already acknowledged
					// if it is then no further action.
					if (!purchase.isAcknowledged()) {

						AcknowledgePurchaseParams acknowledgePurchaseParams =
								AcknowledgePurchaseParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();

						mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);

					}
					else {
						// We can now record this Sku as purchased
						MyIAPProduct.setArrayPurchasedBySku(purchase.getSku(), productsDetailsARR, true);

						// if in debug mode (to remove saved variables) then also set the purchase to consumable
						// after any purchase so can be purchased again
						if (debugRemoveAllSaved)
						{
							Toast.makeText(getApplicationContext(), "Debug Mode Consuming", Toast.LENGTH_SHORT).show();
							// In debug mode the item is unmarked in memory and consumed, so it can
							// be bought again. The save below then stores it as not purchased.
							MyIAPProduct.setArrayPurchasedBySku(purchase.getSku(), productsDetailsARR, false);

							String purchaseToken = purchase.getPurchaseToken();

							ConsumeParams consumeParams = ConsumeParams.newBuilder()
									.setPurchaseToken(purchaseToken)
									.build();

							ConsumeResponseListener listener = new ConsumeResponseListener() {
								@Override
								public void onConsumeResponse(BillingResult billingResult, String outToken){
									Toast.makeText(MainActivity.this, "Purchase successful", Toast.LENGTH_SHORT).show();
								}
							};

							mBillingClient.consumeAsync(consumeParams, listener);

						}
					}

					break;

				case Purchase.PurchaseState.PENDING:
					// here purchase is pending
					Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction", Toast.LENGTH_SHORT).show();
					break;

				case Purchase.PurchaseState.UNSPECIFIED_STATE:
					// here purchase state is unknown
					Toast.makeText(getApplicationContext(), "Purchase Status Unknown", Toast.LENGTH_SHORT).show();
					break;
			}
		}

		// Update the preferences with the current purchases

		MyIAPProduct.saveAllToPreferences(productsDetailsARR, this);
		m_StringPurchases = MyIAPProduct.getArrayIAPPurchasedString(productsDetailsARR);

	}

	// Additional ad-free information for the general string; currently none
	public String getAdFree24Hours( boolean[] adFree24Hours)
	{
		String result = "";
		return result;

	}

	public void evaluateAdverts()
  {

			int numPurchased = MyIAPProduct.getArrayIAPNumberPurchases(productsDetailsARR);
    
  }

	public void setStringGeneral(String newValue) {

		// Evaluate if any free 24 hour advert free hours and add in
		// as only want to override with additional information
		boolean[] adFree24Hours = new boolean[] {false};
		// The general string is newValue, then the ad-free text (currently always empty), then
		// the internet flag. For example, "" becomes "i=1^" when online.
		m_StringGeneral = newValue;
		m_StringGeneral += getAdFree24Hours(adFree24Hours);
		this.adFree24Hours = adFree24Hours[0];

		// Then add in any internet connectivity information
		m_StringGeneral += getIsInternetOn();

	}

	public void setErrorMessage(int iapError)
	{
		// OK - no error so only the general information is written
		if( iapError == 0 ) {
			setStringGeneral("");
			return;
		}

		String errorText = "";
		switch( iapError ){

			case -3:
				// SERVICE_TIMEOUT
				errorText ="Timeout at Google Play.";
				break;

			case -2:
				// FEATURE_NOT_SUPPORTED
				errorText ="Feature is not supported.";
				break;

			case -1:
				// SERVICE_DISCONNECTED
				errorText = "";
				break;

			case 1:
				// USER_CANCELED
				errorText = "User canceled purchase.";
				break;

			case 2:
				// SERVICE_UNAVAILABLE
				errorText = "Billing service is unavailable.";
				break;

			case 3:
				// BILLING_UNAVAILABLE
				errorText = "Billing is unavailable.";
				break;

			case 4:
				// ITEM_UNAVAILABLE
				errorText = "Item is unavailable.";
				break;

			case 5:
				// DEVELOPER_ERROR
				errorText = "Developer error.";
				break;

			case 6:
				// ERROR
				errorText = "";
				break;

			case 7:
				// ITEM_ALREADY_OWNED
				errorText = "Item is already owned.";
				break;

			case 8:
				// ITEM_NOT_OWNED
				errorText = "Item is not owned.";
				break;

			default:
				errorText = "";
		}

		// Reset the general information then put the error in front
		setStringGeneral("");
		// The error record goes in front of the general information. For example, 4 gives
		// "e=4=Item is unavailable.^i=1^", and 6 or an unknown code gives "e=6=^i=1^".
		m_StringGeneral = "e=" + iapError  + "=" + errorText + "^" + m_StringGeneral;

	}

	// Refreshes the purchases and product details and passes a response
	// back to the HTML; the product details arrive asynchronously.
	public void getIAP(String response, boolean doBannerIfNoPurchase)
	{
    m_StringGeneral = "";
		m_StringPurchases = "";
    m_StringProducts = "";
    // Resetting all three strings first means this call's reply carries no results left over from
    // an earlier call.
    this.doBannerIfNoPurchase = doBannerIfNoPurchase;

		// Reset all remaining products to not purchased
		// states as they may have bene for Google Play
		MyIAPProduct.setArrayPurchased(productsDetailsARR, false);
		MyIAPProduct.retreiveAllFromPreferences(productsDetailsARR, this);

		// The caller's response goes first in the general string, ahead of the internet flag.
		setStringGeneral(response);

        // An error response with an empty message skips the normal results
        boolean showNormalResults = true;

        // An error response such as "e=5=^" or "e=5" counts as an error with no message, and the
        // purchase and product queries are skipped. "e=5=Developer error.^" still runs them.
        if ( response.length() > 0 && response.charAt(0) == 'e' )
        {
            String sArr[] = response.split( "=" );
            if( sArr != null && sArr.length >= 2 )
            {
                // a missing message part counts as an empty one
                String errorPart = sArr.length > 2 ? sArr[2] : "";
                if (errorPart.length() == 0 || (errorPart.length() == 1 && errorPart.charAt(0) == '^')) {
                    showNormalResults = false;
                }
            }
        }

        if( showNormalResults )
        {

			Purchase.PurchasesResult queryPurchasesResult =
					mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
			List<Purchase> purchases = queryPurchasesResult.getPurchasesList();

			// Set any Purchases
			if( purchases != null && purchases.size() > 0 ) {
				handlePurchases(purchases);
			}
			else {
				m_StringPurchases = MyIAPProduct.getArrayIAPPurchasedString(productsDetailsARR);
			}

			// Populate the Sku Details
			ArrayList<String> skuList = getSkuARR();
			if( skuList != null) {
				// The product details arrive later on the listener, which sends the combined
				// message to the HTML.
				querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList);
			}

		}

		evaluateAdverts();

	}

	public void destroy() {

		// kill billing services if they are still running
		if( mBillingClient != null && mBillingClient.isReady()) {
			mBillingClient.endConnection();
			// Nulling the field makes buy() build and connect a new client.
			mBillingClient = null;
		}

	}

	public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList){

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(itemType);
		mBillingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

						// Reset the Error Message as Null
						setStringGeneral("");

						// Default the Products to nothing
						m_StringProducts = "";

						// Process the result.
						int responseCode = billingResult.getResponseCode();

						if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

								for (SkuDetails skuDetails : skuDetailsList) {
									String sku = skuDetails.getSku();
									String title = skuDetails.getTitle();
									String descriptionPlain = skuDetails.getDescription();
									String price = skuDetails.getPrice();
									// Each product becomes one record
									// "s=sku=title=description=price^". Fields are joined by '='
									// and records end in '^', so a store title or description
									// containing either character makes the record ambiguous.
									m_StringProducts += "s=" + sku + "=" + title + "=" + descriptionPlain + "=" + price + "^";

									// And this just for the General maintenance record
									MyIAPProduct.setSkuDetails(productsDetailsARR, sku, title, descriptionPlain, price);

								}
						}
						else {
							// Error encountered
							setErrorMessage(responseCode);
						}

						// Update the preferences with the current purchases
						MyIAPProduct.saveAllToPreferences(productsDetailsARR, MainActivity.this);

						// Finally we can write back to Javascript
						String message = m_StringGeneral + m_StringProducts + m_StringPurchases;

						// write the results back to the HTML
						if( message.length() > 0 )
							webInterface.returnIAP(message);

					}
				});

	}

	// check is subscription is going to be supported
	// for the version on the device
	// True - on supported version of Google Play Store
	public boolean areSubscriptionsSupported() {
		BillingResult responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
		// A null result is treated as unsupported.
		if (responseCode == null)
			return false;
		return responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK;
	}

	private boolean verifyValidSignature(String signedData, String signature) {

			String base64Key = MainActivity.licenceKey;
			try {
				return MySecurity.verifyPurchase(base64Key, signedData, signature);
			} catch (IOException e) {
				// A read failure during verification counts as an invalid signature.
				return false;
			}
	}

	public void removeAllPreferences()
	{
		MyIAPProduct.removeAllPreferences(productsDetailsARR, this);

		// Removes the "iaplevel" key from this activity's own preferences file. commit writes
		// synchronously.
		SharedPreferences.Editor editor = MainActivity.this.getPreferences(MODE_PRIVATE).edit();				
		editor.remove("iaplevel");
		editor.commit();		
		
	}

	private ArrayList<String> getSkuARR()
	{
		ArrayList<String> skuList = new ArrayList<String> ();
		// One sku per known product, in list order.
		for(MyIAPProduct myIAPProduct : productsDetailsARR)
			skuList.add(myIAPProduct.m_Sku);
		return skuList;
	}

	// this flow is used when the buy is called
	// from Javascript
	public void buy( final String productId )
	{

        if ( mBillingClient != null && mBillingClient.isReady()) {
            initiatePurchase(productId);
        } else {

			// reconnect so it is started for when Billing is used
			mBillingClient = BillingClient.newBuilder(MainActivity.this)
					.enablePendingPurchases()    // required or app will crash
					.setListener(MainActivity.this).build();

			mBillingClient.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
						// Only a successful setup starts the purchase. Any other result shows the
						// debug message instead.
						initiatePurchase(productId);
					} else {

						Toast.makeText(getApplicationContext(),"Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();

					}
				}

				@Override
				public void onBillingServiceDisconnected() {
				}
			});
		}
    }

	/**
	 * Start a purchase flow
	 */
	private void initiatePurchase(String productId){

		ArrayList<String> skuList = new ArrayList<> ();
		skuList.add(productId);

		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

		mBillingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

						// Process the result.
						int responseCode = billingResult.getResponseCode();

						if (responseCode == BillingClient.BillingResponseCode.OK) {
								if (skuDetailsList != null && skuDetailsList.size() > 0) {
									// Only the first returned detail is used. The outcome of the
									// flow arrives later in onPurchasesUpdated.
									SkuDetails skuDetails = skuDetailsList.get(0);

									BillingFlowParams flowParams = BillingFlowParams.newBuilder()
											.setSkuDetails(skuDetails)
											.build();
									mBillingClient.launchBillingFlow(MainActivity.this, flowParams);
								}
								else {

									Toast.makeText(getApplicationContext(), "Purchase Item not Found", Toast.LENGTH_SHORT).show();

								}
						}
						else {

							// Error encountered
							Toast.makeText(getApplicationContext()," Error " + billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();

						}

					}});

	}

}
