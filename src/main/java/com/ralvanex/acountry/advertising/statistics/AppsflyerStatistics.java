/*
 * Forwards game analytics events and purchases to the AppsFlyer SDK. sendCustomEvent turns the
 * subtype fields of an argument map into lookup names and resolves them to an AppsFlyer event name
 * through AdvertisingKeys. It then tracks that name with whichever optional parameters are
 * present. sendRevenueTrackingEx parses a purchase JSON, picks a receipt identifier for the
 * current store build and tracks af_purchase, preceded by a separate first-payment event when one
 * is flagged. Both methods set the SDK's customer user id before tracking.
 */
package com.ralvanex.acountry.advertising.statistics;

import com.appsflyer.AppsFlyerLib;
import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.StatisticsService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AppsflyerStatistics extends StatisticsService {
	/**
	 * Used both as the service name passed to the superclass and as the group name for every
	 * AdvertisingKeys lookup in this class.
	 */
	public final static String SERVICE_NAME = "AppsFlyer";

	public AppsflyerStatistics(ACountryBase country) {
		super(country, SERVICE_NAME);
	}


	@Override
	public boolean sendCustomEvent(String category, HashMap<String, String> args) {
		try {
			String event_name = args.get("event");
			// Defaulting to an empty string means event_key is never null below, so the later null
			// checks on it only guard the empty case.
			String event_key = args.get("subtype_1") != null ? args.get("subtype_1") : "";
			String subtype_2 = args.get("subtype_2");
			String subtype_3 = args.get("subtype_3");
			String param_1 = args.get("param_1");
			String param_2 = args.get("param_2");
			String param_3 = args.get("param_3");
			String event_start_date = args.get("event_start");
			String event_end_date = args.get("event_end");
			String af_currency = args.get("currency");
			String af_price = args.get("price");
			String user_id = args.get("user_id");

			AppsFlyerLib.getInstance().setCustomerUserId(user_id);

			Logger.info("AppsFlyer event_name: " + event_name);
			Logger.info("AppsFlyer event_key: " + event_key);
			Logger.info("AppsFlyer subtype_2: " + subtype_2);
			Logger.info("AppsFlyer subtype_3: " + subtype_3);
			Logger.info("AppsFlyer raw_user_id: " + user_id);
			Logger.info("AppsFlyer param_1: " + param_1);
			Logger.info("AppsFlyer param_2: " + param_2);
			Logger.info("AppsFlyer param_3: " + param_3);
			Logger.info("AppsFlyer event_start: " + event_start_date);
			Logger.info("AppsFlyer event_end: " + event_end_date);
			Logger.info("AppsFlyer currency: " + af_currency);
			Logger.info("AppsFlyer price: " + af_price);

			//  candidate keys: subtype_1, subtype_1#subtype_2, subtype_1#subtype_2#subtype_3
			List<String> keys_list = new ArrayList<String>();

			// Each present subtype extends the chain with '#': subtype_1=shop, subtype_2=buy,
			// subtype_3=gem yields shop, shop#buy, shop#buy#gem in that order. A missing middle
			// subtype is skipped, so shop with gem gives shop and shop#gem.
			if (event_key!=null && !event_key.isEmpty()) {
				keys_list.add(event_key);
			}
			if (subtype_2!=null && !subtype_2.isEmpty()) {
				event_key += "#" + subtype_2;
				keys_list.add(event_key);
			}
			if (subtype_3!=null && !subtype_3.isEmpty()) {
				event_key += "#" + subtype_3;
				keys_list.add(event_key);
			}

			String key_0 = "";
			String key_1 = "";

			if (event_key!=null && !event_key.isEmpty()) {
				//  try to find keys
				for (String elem : keys_list) {
					// The shortest candidate is tried first, and the loop stops at the first one
					// with a non-null entry, so a general key wins over a more specific one.
					if (GameMain.instance().isExistsAdvestingKeys(SERVICE_NAME, elem)) {
						AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME, elem);

						if (keys != null) {
							key_0 = keys.key_0;
							key_1 = keys.key_1;

							//  found
							break;
						}
					}
				}
			}

			//  try to found keys for "event+name"
			if (key_0.isEmpty()) {
				Logger.info("AppsFlyer sendCustomEvent: event_key: " + event_key);

				// The fallback appends the event name to the full chain, so shop#buy#gem with
				// event open becomes shop#buy#gem#open; with no subtypes it is just the event
				// name.
				String event_key2 = "";
				if (event_key == null || event_key.isEmpty()) {
					event_key2 = event_name;
				}
				else {
					event_key2 = event_key + "#" + event_name;
				}

				Logger.info("AppsFlyer sendCustomEvent: event_key2: " + event_key2);

				if (event_key2!=null && !event_key2.isEmpty()) {
					if (GameMain.instance().isExistsAdvestingKeys(SERVICE_NAME, event_key2)) {
						AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME, event_key2);

						if (keys != null) {
							key_0 = keys.key_0;
							key_1 = keys.key_1;
						}
					}
				}
			}

			// Without a resolved AppsFlyer name nothing is tracked and false is returned.
			if (key_0.isEmpty()) {
				Logger.error("AppsFlyer keys for event: " + event_name + " haven't found");
				return false;
			}

			//  here is: level_up
			if (subtype_2!=null && subtype_2.equals("level_up")) {
				// add 4 digits
				String user_level_str = args.get("user_level");
				// A missing or non-numeric user_level throws here and ends in the catch below
				// without tracking anything.
				int user_level = Integer.parseInt(user_level_str);

				// The level is zero-padded to four digits and substituted into key_0, which acts
				// as a format template, so level 7 with a template of level_%s gives level_0007.
				String new_u_lev_str =  String.format(Locale.ROOT,"%04d", user_level);

				key_0 = String.format(Locale.ROOT,key_0, new_u_lev_str);
			}

			Logger.info("AppsFlyer keys for event: " + event_name + " : key0: " + key_0 + " key1: " + key_1);

			Map<String, Object> event_value = new HashMap<String, Object>();

			if (user_id!=null && !user_id.isEmpty()) {
				event_value.put("af_customer_user_id", user_id);
			}


			// This integer price is replaced by the string price below whenever a non-empty price
			// argument is also present, because both use the af_price key.
			if(subtype_2!=null && subtype_2.equals("hard_currency_spend")) {
				event_value.put("af_price", Integer.parseInt(args.get("value")));
			}


			if (param_1!=null && !param_1.isEmpty()) {
				event_value.put("af_param_1", param_1);
			}
			if (param_2!=null && !param_2.isEmpty()) {
				event_value.put("af_param_2", param_2);
			}
			if (param_3!=null && !param_3.isEmpty()) {
				event_value.put("af_param_3", param_3);
			}

			if (event_start_date!=null && !event_start_date.isEmpty()) {
				event_value.put("af_event_start", event_start_date);
			}
			if (event_end_date!=null && !event_end_date.isEmpty()) {
				event_value.put("af_event_end", event_end_date);
			}

			if (af_currency!=null && !af_currency.isEmpty()) {
				event_value.put("af_currency", af_currency);
			}
			if (af_price!=null && !af_price.isEmpty()) {
				event_value.put("af_price", af_price);
			}

			// Only key_0 names the tracked event; key_1 appears only in the log line above.
			AppsFlyerLib.getInstance().trackEvent(country, key_0, event_value);

		} catch (Exception e) {
			Logger.error("AppsFlyer exception: " + e.getMessage());
		}

		return true;
	}

	@Override
	public boolean sendRevenueTrackingEx(String category, HashMap<String, String> args) {
		try {
			// Stays empty unless a first payment is flagged and its key entry supplies a name.
			String event_key_first_payment = "";

			String transaction_json = args.get("transaction");
			if (transaction_json == null || transaction_json.isEmpty()) {
				Logger.error("AppsFlyer transaction is empty");
				return false;
			}

			Logger.verbose("AppsFlyer transaction json: " + transaction_json);

			JSONObject transaction = new JSONObject(transaction_json);
			// The receipt identifier comes from a different JSON field depending on the store
			// build, and an empty one stops the purchase from being tracked.
			String signature = transaction.optString("signedData_signature", "");

			if (GameConfig.isBuildAmazon()) {
				// at Amazon the signature field key is different
				signature = transaction.optString("transaction", "");
			} else if (GameConfig.isBuildSamsung()) {
				signature = transaction.optString("purchase_id", "");
			}

			if (signature.isEmpty()) {
				Logger.error("AppsFlyer signature is empty");
				return false;
			}

			// it is first payment?
			String first_payment_str = args.get("first_payment");
			// Only the exact lowercase string true counts as a first payment.
			boolean first_payment = (first_payment_str!=null && first_payment_str.equals("true"));
			if (first_payment) {
				String event_key_str = "first_payment";
				AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME, event_key_str);

				event_key_first_payment = keys.key_0;

				Logger.info("AppsFlyer keys for event: " + event_key_str + " key0: " + keys.key_0 + " key1: " + keys.key_1);
			}

			String currency = args.get("currency");
			String price = args.get("amount");
			String user_id = args.get("user_id");

			Logger.info("AppsFlyer sendRevenueTrackingEx raw_user_id: " + user_id);
			AppsFlyerLib.getInstance().setCustomerUserId(user_id);

			// The first-payment event is tracked before af_purchase; when its key is empty, only
			// af_purchase is sent.
			if (first_payment) {
				if (event_key_first_payment!=null && !event_key_first_payment.isEmpty()) {
					Logger.verbose("AppsFlyer begin track for first_payment: " + event_key_first_payment );

					Map<String, Object> eventValue = new HashMap<String, Object>();
					eventValue.put("af_customer_user_id", user_id);

					AppsFlyerLib.getInstance().trackEvent(country, event_key_first_payment, eventValue);
				}
				else {
					Logger.info("AppsFlyer can't sendRevenueTrackingEx first_payment for first_payment are empty");
				}
			}

			Logger.verbose("AppsFlyer begin track af_purchase, amount: " + price + " currency: " + currency );

			Map<String, Object> eventValue = new HashMap<String, Object>();
			// Amount and currency are passed through as the raw argument strings, and the store
			// signature serves as the receipt id.
			eventValue.put("af_revenue", price);
			eventValue.put("af_currency", currency);
			eventValue.put("af_customer_user_id", user_id);
			eventValue.put("af_receipt_id", signature);

			AppsFlyerLib.getInstance().trackEvent(this.country, "af_purchase", eventValue);

			Logger.verbose("[appsflyer] sendRevenueTrackingEx done");
			return true;

		} catch (Exception e) {
			Logger.verbose("[appsflyer] sendRevenueTrackingEx exception: " + e.toString());
		}
		return false;
	}
}
