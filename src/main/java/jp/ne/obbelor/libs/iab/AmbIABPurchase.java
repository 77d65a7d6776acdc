package jp.ne.obbelor.libs.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app billing purchase.
 */
public class AmbIABPurchase {
	public final String originalJson;
	public final String signature;

	public final String productId;
	public final String purchaseToken;
	public final String orderId;

	/**
	 * Constructor.<br>
	 *
	 * @param jsonString A JSON data.
	 * @param sign A signature.
	 * @throws org.json.JSONException If the JSON data cannot be parsed.
	 */
	public AmbIABPurchase(final String jsonString, final String sign) throws JSONException {
		// Parsing happens before any field is set, so malformed JSON throws and no half-built
		// purchase exists; missing keys become empty strings, never null.
		final JSONObject json = new JSONObject(jsonString);

		this.originalJson = jsonString;
		this.signature = sign;
		this.productId = json.optString("productId");
		this.purchaseToken = json.optString("purchaseToken");
		this.orderId = json.optString("orderId");
	}
}
