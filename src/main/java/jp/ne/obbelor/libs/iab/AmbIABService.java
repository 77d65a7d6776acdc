/*
 * Connects a Cocos2d-x activity to Google Play's in-app billing service and settles purchases
 * through a back-end server. startup binds the service; once connected and billing is supported,
 * consumeToPoint posts each owned item to the back-end. launchPurchaseFlow asks the back-end for a
 * developer payload, gets a buy intent and launches it; onActivityResult hands the returned
 * purchase to buyComplete, which posts it, consumes it if the back-end says so and reports to
 * native code through onFinish. _purchasingProductId marks the one purchase in flight; it is set
 * in launchPurchaseFlow and cleared only by onFinish or shutdown. setConnectionProperty must be
 * called before any back-end call, since those read _connectionProperty directly.
 */
package jp.ne.obbelor.libs.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import jp.ne.obbelor.libs.AmbHelper;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as an activity-result listener in startup so the result of the purchase screen comes
 * back through onActivityResult.
 */
public class AmbIABService implements PreferenceManager.OnActivityResultListener {

	/** IInAppBillingService Object */
	private IInAppBillingService _service = null;

	/** ServiceConnection Object */
	private ServiceConnection _serviceConn = null;

	/** Activity Object */
	private Activity _activity = null;

	/** Purchaseing ProductId */
	private String _purchasingProductId = null;

	/** Connection Property */
	private ConnectionProperty _connectionProperty = null;

	/** Debug flag */
	private boolean _isDebugging = false;

	/** on Activity Result Request Code */
	private static final int REQUEST_CODE = 8543;

	/** Billing Response Result Code */
	private static final int RESPONSE_RESULT_BAD = -1;    // Otherwise error in response.
	/**
	 * Values arrive in the RESPONSE_CODE extra of the service's bundles and intents;
	 * RESPONSE_RESULT_BAD is used locally when that key is missing or has another type.
	 */
	private static final int BILLING_RESPONSE_RESULT_OK = 0; // Success
	/**
	 * Code 7 does not fail the flow: launchOwnedItemConsumeFlow looks up the owned copy and
	 * settles it with the back-end instead.
	 */
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failed to buy because you already own the item.

	/**
	 * Get running status.
	 *
	 * @return boolean Service is running = true.
	 */
	public boolean isRunning() {
		// _service is set only in onServiceConnected and cleared on disconnect or shutdown, so
		// this is true only while bound and connected, not merely after startup was called.
		return (this._service != null);
	}

	/**
	 * Start.
	 * bind Service and Intent
	 */
	public void startup() {
		// Returning early when already connected keeps the listener from being registered twice
		// and the service from being bound again.
		if (isRunning()) {
			return;
		}

		// Must be registered before any purchase starts so the result of
		// startIntentSenderForResult reaches onActivityResult; shutdown removes it.
		Cocos2dxHelper.addOnActivityResultListener(this);

		this._activity = Cocos2dxHelper.getActivity();
		// Gates stack traces and debug logs throughout the class.
		this._isDebugging = (AmbHelper.getDebugFlag() > 0);

		/** Intent Object */
		Intent intent = null;

		/** List&lt;ResolveInfo&gt; Object */
		List<ResolveInfo> list = null;

		//region ServiceConnection Object定義

		this._serviceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				AmbIABService.this._service = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Wraps the binder in the AIDL proxy; from here isRunning returns true.
				AmbIABService.this._service = IInAppBillingService.Stub.asInterface(service);
				try {
					// Asks whether billing API version 3 supports "inapp" items for this package;
					// only OK leads on, any other code is silently ignored.
					switch (AmbIABService.this._service.isBillingSupported(3, AmbIABService.this._activity.getPackageName(), "inapp")) {
						case BILLING_RESPONSE_RESULT_OK:/* May purchase the in-app billing supported item */
							// Runs on each connection, so owned items not yet consumed from
							// earlier sessions are posted to the back-end again.
							AmbIABService.this.consumeToPoint();
							break;
					}
				}
				catch (RemoteException e) {
					if (AmbIABService.this._isDebugging) {
						e.printStackTrace();
					}
				}
			}
		};

		//endregion

		intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the Play Store package makes it explicit; queryIntentServices
		// then tells whether that service is installed.
		intent.setPackage("com.android.vending");
		list = this._activity.getPackageManager().queryIntentServices(intent, 0);
		// If no service matches, nothing is bound and _service stays null, so isRunning stays
		// false and launchPurchaseFlow does nothing.
		if (!list.isEmpty()) {
			this._activity.bindService(intent, this._serviceConn, android.content.Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Stop.
	 * unbind Service and Intent
	 */
	public void shutdown() {
		if (this._serviceConn != null && this._activity != null) {
			this._activity.unbindService(this._serviceConn);
		}

		// Clearing all state lets a later startup begin fresh; clearing _purchasingProductId also
		// lets a new purchase start.
		this._purchasingProductId = null;
		this._connectionProperty = null;
		this._activity = null;
		this._serviceConn = null;
		this._service = null;
		Cocos2dxHelper.getOnActivityResultListeners().remove(this);
	}

	/**
	 * Set IAB Connection property
	 *
	 * @param userAgent type of 'User-Agent' value.
	 * @param postParam Append value that will be added to 'post data'.
	 * @param inappUrl Billing URL.
	 * @param payloadUrl DeveloperPayload URL.
	 */
	public void setConnectionProperty(
		final String userAgent,
		final String postParam,
		final String inappUrl,
		final String payloadUrl
	) {
		// Replaces any earlier settings; connectToBackend, consumeToPoint, buyComplete and
		// createDevPayload all read this object.
		this._connectionProperty = new ConnectionProperty(userAgent, postParam, inappUrl, payloadUrl);
	}

	/**
	 * Launch purchase flow for an in-app product.
	 *
	 * @param productId New product ID
	 */
	public void launchPurchaseFlow(final String productId) {
		// The purchase starts only when connected, no other purchase is in flight and the id is
		// non-empty; otherwise the call does nothing and native code gets no callback.
		boolean isEmptyInput = TextUtils.isEmpty(productId);
		boolean isPurchasing = !TextUtils.isEmpty(this._purchasingProductId);
		if (this.isRunning() && !isPurchasing && !isEmptyInput) {
			// Set before the asynchronous payload request so a second call made meanwhile is
			// rejected; onFinish clears it.
			this._purchasingProductId = productId;
			createDevPayload(productId);
		}
	}

	//region Inner/Private methods

	/**
	 * Ends the purchase flow and notifies the native side.<br>
	 * @param result Check JSON format data if is not NULL. Otherwise, the process is failed.
	 */
	private void onFinish(final String result) {
		// Cleared first so a new purchase may start; the result goes to native code on the GL
		// thread, null meaning failure or cancel.
		this._purchasingProductId = null;
		Cocos2dxHelper.runOnGLThread(
			new Runnable() {
				@Override
				public void run() {
					onPurchaseFlowFinishNative(result);
				}
			}
		);
	}

	/**
	 * Dialog for error.<br>
	 */
	private void showErrorDialog(final String title, final String message) {
		// Wrapped in a Runnable because callers include worker threads, and dialogs must be built
		// on the UI thread.
		final Runnable action = new Runnable() {
			@Override
			public void run() {
				final TextView view = new TextView(AmbIABService.this._activity);
				view.setText(message);

				new AlertDialog.Builder(AmbIABService.this._activity)
					.setTitle(title)
					.setView(view)
					.setPositiveButton(
						"Close",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Closing the dialog ends the flow with a null result, so each
								// error reported here finishes the purchase once dismissed.
								AmbIABService.this.onFinish(null);
								dialog.dismiss();
							}
						}
					)
					.show();
			}
		};
		this._activity.runOnUiThread(action);
	}

	/**
	 * Response code getting from bundle.<br>
	 * @param bundle Bundle User passed
	 * @return int Response code
	 */
	private int getResponseCodeFromBundle(Bundle bundle) {
		// The code may be an Integer or a Long, e.g. Long 7 gives 7; a missing key yields null,
		// which matches neither type and gives RESPONSE_RESULT_BAD.
		Object responseCode = bundle.get("RESPONSE_CODE");
		if (responseCode instanceof Integer) {
			return ((Integer)responseCode).intValue();
		}
		else if (responseCode instanceof Long) {
			return (int)((Long)responseCode).longValue();
		}
		else {
			return RESPONSE_RESULT_BAD;
		}
	}

	/**
	 * Response code getting from intent.<br>
	 * @param intent Intent User passed
	 * @return int Response code
	 */
	private int getResponseCodeFromIntent(Intent intent) {
		// Same rule as getResponseCodeFromBundle, applied to the intent's extras.
		Object responseCode = intent.getExtras().get("RESPONSE_CODE");
		if (responseCode instanceof Integer) {
			return ((Integer)responseCode).intValue();
		}
		else if (responseCode instanceof Long) {
			return (int)((Long)responseCode).longValue();
		}
		else {
			return RESPONSE_RESULT_BAD;
		}
	}

	/**
	 * Buy Intent getting from GooglePlay.<br>
	 * @param productId ProductId User purchasing
	 * @param type Product type (inapp, subscribe)
	 * @return Bundle Bundle that GooglePlay responded
	 */
	private Bundle getBuyIntent(final String productId, final String type, final String devPayload) {
		// Stays null if the remote call fails; onCreateDevPayloadResult reports that as Error-04.
		Bundle buyIntentBundle = null;
		try {
			// The back-end's payload travels with the purchase and comes back inside its purchase
			// data.
			buyIntentBundle = this._service.getBuyIntent(3, this._activity.getPackageName(), productId, type, devPayload);
		}
		catch (RemoteException e) {
			if (this._isDebugging) {
				e.printStackTrace();
			}
		}
		return buyIntentBundle;
	}

	/**
	 * Consume coin getting from GooglePlay.<br>
	 * @param purchaseToken PurchaseToken User purchased coin has.
	 */
	private void consumePurchase(final String purchaseToken) {
		try {
			// Consuming releases the item so it can be bought again and drops it from later
			// getPurchases results; a failure is only logged.
			this._service.consumePurchase(3, this._activity.getPackageName(), purchaseToken);
		}
		catch (RemoteException e) {
			if (this._isDebugging) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Owned purchased items getting from GooglePlay owner account.<br>
	 * @param itemType Inapp or subscription
	 * @return ArrayList&lt;Purchase&gt; Purchased list
	 */
	private ArrayList<AmbIABPurchase> getPurchases(final String itemType) {
		// Null requests the first page; each later call passes the token returned with the
		// previous page.
		String continuationToken = null;
		Bundle ownedBundle = null;

		//region PurchasedItems定義
		/** List that items user got from Google play */
		final ArrayList<AmbIABPurchase> purchases = new ArrayList<AmbIABPurchase>();
		//endregion

		//region Parameters that are needed while getting items from PurchasedItems定義
		List<String> purchaseDataList = null;
		List<String> signatureList = null;
		int responseCode = RESPONSE_RESULT_BAD;
		//endregion

		do {
			try {
				// The NullPointerException catch covers _service or _activity being null, e.g.
				// after shutdown; either failure returns the items gathered so far.
				ownedBundle = this._service.getPurchases(3, this._activity.getPackageName(), itemType, continuationToken);
			}
			catch (RemoteException e) {
				if (this._isDebugging) {
					e.printStackTrace();
				}
				return purchases;
			}
			catch (NullPointerException e) {
				if (this._isDebugging) {
					e.printStackTrace();
				}
				return purchases;
			}

			//transfer to responseCode
			responseCode = this.getResponseCodeFromBundle(ownedBundle);

			// A non-OK code or a missing list ends paging early and returns what has been
			// collected.
			if (responseCode != BILLING_RESPONSE_RESULT_OK) {
				return purchases;
			}

			if (
				!(
					ownedBundle.containsKey("INAPP_PURCHASE_ITEM_LIST") &&
					ownedBundle.containsKey("INAPP_PURCHASE_DATA_LIST") &&
					ownedBundle.containsKey("INAPP_DATA_SIGNATURE_LIST")
				)
			) {
				return purchases;
			}

			purchaseDataList = ownedBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			signatureList = ownedBundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

			// Data and signature lists are paired by index: entry i of one belongs with entry i of
			// the other.
			if (purchaseDataList != null && signatureList != null) {
				final int n = purchaseDataList.size();
				for (int i = 0; i < n; ++i) {
					String purchaseDataRaw = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					try {
						AmbIABPurchase purchaseData = new AmbIABPurchase(purchaseDataRaw, signature);
						// Entries without a purchase token are skipped, as are entries whose JSON
						// fails to parse.
						if (!TextUtils.isEmpty(purchaseData.purchaseToken)) {
							purchases.add(purchaseData);
						}
					}
					catch (JSONException e) {
						if (this._isDebugging) {
							e.printStackTrace();
						}
					}
				}
			}

			// A missing or empty token ends the loop; otherwise the next page is fetched.
			continuationToken = ownedBundle.getString("INAPP_CONTINUATION_TOKEN");

		} while (!TextUtils.isEmpty(continuationToken));

		return purchases;
	}

	/**
	 * Appends the configured postParam with "&", or uses it alone when the body is empty; e.g.
	 * body "purchase=x" and postParam "uid=1" give "purchase=x&uid=1". The response body comes
	 * back as the return value, so callers run this on worker threads.
	 */
	private String connectToBackend(final String postUrl, String postBody) {
		if (!TextUtils.isEmpty(this._connectionProperty.postParam)) {
			if (TextUtils.isEmpty(postBody)) {
				postBody = this._connectionProperty.postParam;
			}
			else {
				postBody += "&" + this._connectionProperty.postParam;
			}
		}
		return AmbHelper.doHttpPost(
			postUrl,
			postBody,
			this._connectionProperty.userAgent
		);
	}

	//region Consume items to Point

	/**
	 * Get unconsumed items and connect to back-end to give the points.
	 */
	private void consumeToPoint() {
		// Runs on a new thread because getPurchases and the HTTP posts block; each owned item is
		// posted to inappUrl and passed to onBackendResponse, which consumes it if the back-end
		// asks.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				ArrayList<AmbIABPurchase> purchases = AmbIABService.this.getPurchases("inapp");
				for (AmbIABPurchase purchase : purchases) {
					final String postBody = AmbIABService.this.buildRequirePostParam(purchase);
					final String responseBody = AmbIABService.this.connectToBackend(
						AmbIABService.this._connectionProperty.inappUrl,
						postBody
					);
					AmbIABService.this.onBackendResponse(
						responseBody,
						purchase.purchaseToken
					);
				}
			}
		};
		new Thread(runnable).start();
	}

	//endregion

	//region Purchase Flow

	/**
	 * Get "developerPayload" from the back-end
	 */
	private void createDevPayload(final String productId) {
		// The AsyncTask is created on the UI thread, so onPostExecute, and the dialogs and
		// activity launch that follow, run there.
		final Runnable action = new Runnable() {
			@Override
			public void run() {
				(new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						// E.g. postParam "uid=1" and product "coin" give "uid=1&product_id=coin";
						// an empty postParam gives "product_id=coin".
						String postBody = AmbIABService.this._connectionProperty.postParam;
						if (TextUtils.isEmpty(postBody)) {
							postBody = "product_id=" + productId;
						}
						else {
							postBody += "&product_id=" + productId;
						}

						if (AmbIABService.this._isDebugging) {
							Log.d("cocos-iab", "[createDevPayload] REQUEST: " + postBody);
						}
						return AmbHelper.doHttpPost(
							AmbIABService.this._connectionProperty.payloadUrl,
							postBody,
							AmbIABService.this._connectionProperty.userAgent
						);
					}

					@Override
					protected void onPostExecute(String devPayload) {
						// Runs on the UI thread and continues the flow with the back-end's reply.
						onCreateDevPayloadResult(devPayload);
					}
				}).execute();
			}
		};
		this._activity.runOnUiThread(action);
	}

	/**
	 * Proceed to purchase flow
	 * @param factoryResponse Back-end response
	 * The response structure is below.
	 * <ul>
	 * <li>status: if status is not 200, the failure occurs.</li>
	 * <li>message: Error details, this will be shown on the dialog when failed.</li>
	 * <li>payload: DeveloperPayload</li>
	 * </ul>
	 */
	private void onCreateDevPayloadResult(final String factoryResponse) {
		if (this._isDebugging) {
			Log.d("cocos-iab", "[onCreateDevPayloadResult] " + factoryResponse);
		}

		// Parse response body
		String developerPayload = null;
		try {
			JSONObject json = new JSONObject(factoryResponse);

			// optInt gives 0 when status is absent, so a reply without status counts as an error.
			int status = json.optInt("status");
			if (status != 200) {
				showErrorDialog("Error-01 (" + status + ")", json.optString("message"));
				return;
			}

			developerPayload = json.optString("payload");
		}
		catch (Exception e) {
			if (this._isDebugging) {
				e.printStackTrace();
			}
			showErrorDialog("Error-02", e.getMessage());
			return;
		}

		// Check developerPayload
		if (TextUtils.isEmpty(developerPayload)) {
			showErrorDialog("Error-03", "Empty DeveloperPayload.");
			return;
		}

		// Get buy intent bundle
		Bundle buyIntentBundle = getBuyIntent(this._purchasingProductId, "inapp", developerPayload);

		if (buyIntentBundle != null) {
			int responseCode = BILLING_RESPONSE_RESULT_OK;
			/** PendingIntent Object */
			PendingIntent pendingIntent = null;

			// OK opens the purchase screen, 7 means the item is already owned and is settled
			// instead, any other code is an error.
			responseCode = getResponseCodeFromBundle(buyIntentBundle);
			switch (responseCode) {
				case BILLING_RESPONSE_RESULT_OK://0
					pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					if (pendingIntent == null) {
						showErrorDialog("Error-06", "null pointer exception");
						return;
					}

					try {
						// REQUEST_CODE lets onActivityResult pick out this result; the flow then
						// waits for that callback with _purchasingProductId still set.
						this._activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
					}
					catch (IntentSender.SendIntentException e) {
						if (this._isDebugging) {
							e.printStackTrace();
						}
						showErrorDialog("Error-07", e.getMessage());
						return;
					}

					break;
				case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED://7
					// Buying is skipped; the owned copy is looked up and sent to the back-end.
					this.launchOwnedItemConsumeFlow(this._purchasingProductId);
					break;
				default:
					showErrorDialog("Error-05 (" + responseCode + ")", "getResponseCodeFromBundle");
					return;
			}

		}
		else {
			showErrorDialog("Error-04", "getBuyIntent");
			return;
		}
	}

	/**
	 * Runs on a new thread because getPurchases and buyComplete block. Only the first owned
	 * purchase whose productId matches is completed; if none matches, Error-08 is shown, which
	 * ends the flow when dismissed.
	 */
	private void launchOwnedItemConsumeFlow(final String productId) {
		Runnable action = new Runnable() {
			@Override
			public void run() {
				ArrayList<AmbIABPurchase> purchases = AmbIABService.this.getPurchases("inapp");
				for (AmbIABPurchase purchase : purchases) {
					if (productId.equals(purchase.productId)) {
						AmbIABService.this.buyComplete(purchase);
						return;
					}
				}

				AmbIABService.this.showErrorDialog("Error-08", "launchOwnedItemConsumeFlow");
			}
		};
		(new Thread(action)).start();
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Other request codes are left to other listeners by returning false.
		if (requestCode == REQUEST_CODE) {

			// If shutdown ran while the purchase screen was open, there is no service to consume
			// with.
			if (!this.isRunning()) {
				this.showErrorDialog("Error-09", "Service Stoped.");
				return false;
			}

			if (data == null) {
				this.showErrorDialog("Error-10", "Result Empty.");
				return false;
			}

			/** Response Code */
			int responseCode = this.getResponseCodeFromIntent(data);

			/** json string indicate user bought coin */
			final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// Both the activity result and the billing code must be OK for the purchase to be
			// settled.
			if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
				//Payment succeeded
				if (purchaseData == null || dataSignature == null) {
					showErrorDialog("Error-11", "Unknown.");
					return false;
				}

				// buyComplete does network I/O, so it runs on a new thread rather than the UI
				// thread delivering this result.
				final Runnable runnable = new Runnable() {
					@Override
					public void run() {
						try {
							AmbIABService.this.buyComplete(new AmbIABPurchase(purchaseData, dataSignature));
						}
						catch (JSONException e) {
							// A parse failure shows Error-12, which ends the flow once the dialog
							// is closed.
							AmbIABService.this.showErrorDialog("Error-12", e.getMessage());
						}
					}
				};
				(new Thread(runnable)).start();
			}
			else if (resultCode == Activity.RESULT_OK) {
				//bad request
				this.showErrorDialog("Error-13", "Unknown");
			}
			else if (resultCode == Activity.RESULT_CANCELED) {
				//Payment Cancelled
				if (responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
					// A cancel carrying code 7 still settles the owned item; any other cancel ends
					// the flow with a null result.
					this.launchOwnedItemConsumeFlow(this._purchasingProductId);
				}
				else {
					this.onFinish(null);
				}
			}
			else {
				//Unknown Error
				this.showErrorDialog("Error-14", "Unknown.");
			}

			// this request was consumed
			return true;
		}

		// this request is not consumed
		return false;
	}

	/**
	 * Posts the purchase to inappUrl, lets onBackendResponse consume it and extract "entity", then
	 * passes that entity, or null on failure, to native code. It blocks, so it is called only from
	 * worker threads.
	 */
	private void buyComplete(AmbIABPurchase purchase) {
		final String postBody = this.buildRequirePostParam(purchase);
		final String responseBody = this.connectToBackend(
			this._connectionProperty.inappUrl,
			postBody
		);
		final String entity = this.onBackendResponse(
			responseBody,
			purchase.purchaseToken
		);

		this.onFinish(entity);
	}

	/**
	 * Returns "entity" only for status 200, or an empty string if the key is absent; otherwise
	 * shows Error-15 and returns null. An unparsable reply shows Error-16 with the raw body.
	 */
	private String onBackendResponse(final String jsonString, final String purchaseToken) {
		if (this._isDebugging) {
			Log.d("cocos-iab", "[onBackendResponse] " + jsonString);
		}

		String entity = null;
		try {
			JSONObject json = new JSONObject(jsonString);
			// Checked before status, so the back-end alone decides release; a missing flag keeps
			// the item owned, and consumeToPoint resends it on the next connection.
			if (json.optBoolean("consume")) {
				this.consumePurchase(purchaseToken);
			}

			int status = json.optInt("status");
			if (status != 200) {
				showErrorDialog("Error-15 (" + status + ")", json.optString("message"));
				return null;
			}

			entity = json.optString("entity");
		}
		catch (JSONException e) {
			this.showErrorDialog("Error-16", e.getMessage() + "\n" + jsonString);
		}
		return entity;
	}

	/**
	 * manage purchase information.<br>
	 */
	private String buildRequirePostParam(AmbIABPurchase purchase){

		// Both values are URL-encoded to survive as form fields, e.g. {"a":1} becomes
		// %7B%22a%22%3A1%7D; the result is empty only if encoding fails.
		String postParam = "";
		try {
			String encPurchaseData = URLEncoder.encode(purchase.originalJson, "UTF-8");
			String encSignature = URLEncoder.encode(purchase.signature, "UTF-8");
			postParam = "purchase=" + encPurchaseData + "&signature=" + encSignature;
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return postParam;
	}

	//endregion

	/**
	 * Fetch skuDetails from GooglePlay
	 * @param jsonArrayProductIds New product ID JSON array string
	 */
	private void fetchSkuDetails(String jsonArrayProductIds) {
		(new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				// Stays null on any failure, including a non-OK code, which is thrown as
				// RemoteException to share the catch, so native code then receives null.
				String jsonObjectDetails = null;
				try {
					// params[0] is a JSON array of product id strings, e.g. ["coin100","coin500"].
					JSONArray productIds = new JSONArray(params[0]);
					ArrayList<String> skuList = new ArrayList<String>(productIds.length());
					for (int i = 0; i < productIds.length(); i++) {
						skuList.add(productIds.getString(i));
					}
					Bundle querySkus = new Bundle(1);
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

					Bundle skuDetails = AmbIABService.this._service.getSkuDetails(3, AmbIABService.this._activity.getPackageName(), "inapp", querySkus);
					int response = AmbIABService.this.getResponseCodeFromBundle(skuDetails);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
						jsonObjectDetails = convert(detailsList);
					}
					else {
						throw new RemoteException();
					}
				}
				catch (Exception e) {
					if (AmbIABService.this._isDebugging) {
						e.printStackTrace();
					}
				}
				return jsonObjectDetails;
			}

			@Override
			protected void onPostExecute(String skuDetails) {
				onFetchedSkuDetails(skuDetails);
			}

			// Builds one object keyed by productId. price_amount_micros is divided by one million,
			// e.g. 1990000 gives 1.99; displayCode swaps the currency symbol in the formatted
			// price for its ISO code, e.g. "$1.99" with USD gives "USD1.99".
			private String convert(ArrayList<String> detailsList) throws JSONException {
				JSONObject result = new JSONObject();
				for (String singleDetail : detailsList) {
					JSONObject jsonObject = new JSONObject(singleDetail);
					// Currency.getInstance throws on an unknown or empty code, which fails the
					// whole fetch and yields null.
					Currency currency = Currency.getInstance(jsonObject.optString("price_currency_code"));
					final String symbol = currency.getSymbol();
					final String code = currency.getCurrencyCode();
					String displaySymbol = jsonObject.optString("price");
					String displayCode = displaySymbol.replace(symbol, code);

					// NFKC turns compatibility characters, such as a full-width yen sign, into
					// their standard forms before native code sees them.
					result.put(
						jsonObject.optString("productId"),
						new JSONObject()
							.put("price", jsonObject.optDouble("price_amount_micros") / 1000000d)
							.put("symbol", Normalizer.normalize(symbol, Normalizer.Form.NFKC))
							.put("code", code)
							.put("displaySymbol", Normalizer.normalize(displaySymbol, Normalizer.Form.NFKC))
							.put("displayCode", displayCode)
					);
				}
				return result.toString();
			}
		}).execute(jsonArrayProductIds);
	}

	//endregion

	//region Native methods

	private native void onPurchaseFlowFinishNative(final String jsonString);

	/**
	 * Implemented in native code; receives the JSON built by convert, or null when the fetch
	 * failed.
	 */
	private native void onFetchedSkuDetails(final String jsonObjectString);

	//endregion

	//region Inner class

	/**
	 * Connection property
	 */
	private class ConnectionProperty {
		/**
		 * Fields are fixed at construction; setConnectionProperty swaps the whole object rather
		 * than editing it.
		 */
		public final String userAgent;
		public final String postParam;
		public final String inappUrl;
		public final String payloadUrl;

		public ConnectionProperty(
			final String userAgent,
			final String postParam,
			final String inappUrl,
			final String payloadUrl
		) {
			this.userAgent = userAgent;
			this.postParam = postParam;
			this.inappUrl = inappUrl;
			this.payloadUrl = payloadUrl;
		}
	}

	//endregion

}
