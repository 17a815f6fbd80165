/*
 * Reports purchases and custom game events to Fabric Answers and sets the Crashlytics user id.
 * Event names are looked up under a key group formed from the service name plus a platform suffix
 * chosen in the constructor. Each send method first checks that Answers was enabled on the country
 * object. getPartnerStats adds a ui_level attribute to level-up custom events.
 */
package com.ralvanex.acountry.advertising.statistics;

import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.StatisticsService;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;

public class FabricStatistics extends StatisticsService {
	public final static String SERVICE_NAME = "Fabric";
	/**
	 * Static, so the suffix picked by the most recent constructor call applies to every instance;
	 * the default covers builds that match none of the store checks.
	 */
	public static String PLATFORM_CODE = "_android";
	public FabricStatistics(ACountryBase country) {
		super(country, SERVICE_NAME);

		// Only the first matching build check applies, so an Amazon build looks up keys under
		// Fabric_android_amazon.
		if(GameConfig.isBuildAmazon()) {
			PLATFORM_CODE = "_android_amazon";
		}
		else if (GameConfig.isBuildKakao()){
			PLATFORM_CODE = "_android_kakao";
		}
		else if (GameConfig.isBuildSamsung()){
			PLATFORM_CODE = "_android_samsung";
		}
	}

	@Override
	public boolean sendRevenueTracking(String category, HashMap<String, String> params) {
		try
		{
			if (!country.getFabricAnswersEnable())
			{
				Logger.verbose("[FabricStatistics] Answers didn't initialize, skip sendRevenueTracking");
				return false;
			}

			// Revenue is sent only when the platform group enables REVENUE_KEY and its
			// sale_revenue entry names a non-empty event.
			if (!AdvertisingKeys.hasEnabled(SERVICE_NAME + PLATFORM_CODE, REVENUE_KEY)) {
				return false;
			}

			AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME + PLATFORM_CODE, "sale_revenue");
			AdvertisingKeys.verifyKeys(keys);

			String event_name = keys.key_0;

			if (TextUtils.isEmpty(event_name))
			{
				return false;
			}

			// price arrives in cents, so 499 becomes 4.99; it is always reported as USD, with the
			// event name as the item name.
			double price = Double.parseDouble(params.get("price")) / 100.0;
			String product_id     = params.get("product_id");

			Answers.getInstance().logPurchase(new PurchaseEvent()
							.putItemPrice(BigDecimal.valueOf(price))
							.putCurrency(Currency.getInstance("USD"))
							.putItemName(event_name)
							.putItemId(product_id)
			);

			Logger.verbose("[FabricStatistics] sendRevenueTracking: " + price + " done");
		}
		catch (Throwable exc)
		{
			Logger.verbose("[FabricStatistics] sendRevenueTracking exception: " + exc.toString());
			return false;
		}

		return true;
	}

	@Override
	public boolean sendCustomEvent(String category, HashMap<String, String> params)
	{
		try
		{
			if (!country.getFabricAnswersEnable())
			{
				Logger.verbose("[FabricStatistics] Answers didn't initialize, skip sendCustomEvent");
				return false;
			}

			String event_name = parseCustomEvent(SERVICE_NAME + PLATFORM_CODE, params);
			// A null name from parseCustomEvent means the event is not sent and false is returned.
			if (event_name == null)
			{
				return false;
			}

			HashMap<String, String> stats = getPartnerStats(params);

			CustomEvent customEvent = new CustomEvent(event_name);
			for (String key : stats.keySet())
			{
				String value = stats.get(key);
				customEvent.putCustomAttribute(key, value);
				Logger.verbose("[FabricStatistics] added custom attr: " + key + "=" + value);
			}

			Answers.getInstance().logCustom(customEvent);
			return true;
		}
		catch (Exception e)
		{
			Logger.error("[FabricStatistics] sendCustomEvent exception: " + e.toString());
		}

		return false;
	}

	@Override
	public boolean sendUserInfo(String user_id, HashMap<String, String> params)
	{
		if (!country.getFabricCrashlyticsEnable()) {
			Logger.verbose("[FabricStatistics] Crashlytics didn't initialize, skip sendUserInfo");
			return false;
		}

		Logger.verbose("[FabricStatistics] sendUserInfo called with params: " + user_id + " " + params.toString());
		// A user_id entry in params takes precedence over the user_id argument.
		String u_id = params.get("user_id");
		if (u_id != null)
		{
			user_id = u_id;
		}

		Logger.verbose("[FabricStatistics] sendUserInfo userID: " + user_id);
		Crashlytics.setUserIdentifier(user_id);
		return true;
	}

	HashMap<String, String> getPartnerStats(HashMap<String, String> data)
	{
		HashMap<String, String> stats = new HashMap<String, String>();
		// Unlike sendCustomEvent, this lookup uses the plain Fabric group without the platform
		// suffix.
		String eventName = parseCustomEvent(SERVICE_NAME, data);
		if (eventName == null)
		{
			return stats;
		}

		String partner_event = null;

		if (eventName.compareTo("LevelUp") == 0)
		{
			String categoryName = getCustomCategory(data);
			// Drops the first six characters, the length of level_, so a category of level_12
			// yields ui_level 12. A category shorter than that throws, and sendCustomEvent catches
			// it.
			partner_event = categoryName.substring("level_".length());
		}

		if (partner_event == null || partner_event.length() == 0)
		{
			return stats;
		}

		stats.put("ui_level", partner_event);
		return stats;
	}



}
