/*
 * Reads an item's price, currency code and title once from a JSON string into final fields.
 */
package jp.ne.obbelor.libs.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class AmbIABSkuDetail {

	public final String price;
	public final String priceCurrencyCode;
	public final String title;
	
	/**
	 * Malformed JSON throws JSONException, while absent keys become empty strings through
	 * optString.
	 */
	public AmbIABSkuDetail(String json) throws JSONException {
		JSONObject j = new JSONObject(json);
		this.price = j.optString("price");
		this.priceCurrencyCode = j.optString("price_currency_code");
		this.title = j.optString("title");
	}
}
