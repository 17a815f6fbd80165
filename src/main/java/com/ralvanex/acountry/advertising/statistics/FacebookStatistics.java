/*
 * Sends purchases and a few mapped game events to the Facebook App Events logger. init chooses the
 * application id from the Facebook key entry and activates app events. Every later logger and
 * deinit use that stored id, so init has to run before the send methods. Because flushing is set
 * to explicit only, each send calls flush right after logging.
 */
package com.ralvanex.acountry.advertising.statistics;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.StatisticsService;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;

public class FacebookStatistics extends StatisticsService {
	public final static String SERVICE_NAME = "Facebook";
	/**
	 * Stays empty until init succeeds.
	 */
	private String applicationId = "";

	public FacebookStatistics(ACountryBase country) {
		super(country, SERVICE_NAME);

		if (ACountryBase.facebookDelegate != null) {
			ACountryBase.facebookDelegate.checkAndInit();
		}
	}

	@Override
	public boolean init(String key_0, String key_1, boolean enabled, long fb_sessionTimeout, boolean testMode) {
		try
		{
			AdvertisingKeys.Entry keys = AdvertisingKeys.getKeys(SERVICE_NAME);
			AdvertisingKeys.verifyKeys(keys);

			FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);

			// Test mode uses key_1 as the application id and turns on the verbose SDK logging
			// categories; otherwise key_0 is used with app-event logging only.
			if(testMode) {
				applicationId = keys.key_1;

				FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS);
				FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
				FacebookSdk.addLoggingBehavior(LoggingBehavior.INCLUDE_RAW_RESPONSES);
				FacebookSdk.addLoggingBehavior(LoggingBehavior.CACHE);
				FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
				FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_WARNING);
				FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
			} else {
				applicationId = keys.key_0;
			}

			AppEventsLogger.activateApp(this.country.getApplicationContext(), applicationId);
			// Events are then held until flush is called, which is why each send method flushes
			// immediately.
			AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
		}
		catch (Exception exc)
		{
			Logger.verbose("[FacebookStatistics] init exception: " + exc.toString());
			return false;
		}

		return true;
	}

	@Override
	public void deinit()
	{
		try
		{
			AppEventsLogger.deactivateApp(this.country.getApplicationContext(), applicationId);
			// Clears every logging behaviour added in init, including the test-mode ones.
			FacebookSdk.clearLoggingBehaviors();
		}
		catch (Exception exc)
		{
			Logger.verbose("[FacebookStatistics] deinit exception: " + exc.toString());
		}
	}


	@Override
	public boolean sendRevenueTracking(String category, HashMap<String, String> params) {
		try
		{
			// A purchase is logged only when the Facebook group enables REVENUE_KEY.
			if (!AdvertisingKeys.hasEnabled(SERVICE_NAME, REVENUE_KEY)) {
				return false;
			}

			// price is in cents, so 499 becomes 4.99; it is logged in USD with the product id as
			// fb_content_id.
			float price = (float) (Float.parseFloat(params.get("price")) / 100.0);
			String product_id = params.get("product_id");

			Bundle param = new Bundle();
			param.putString("fb_content_id", product_id);

			AppEventsLogger logger = AppEventsLogger.newLogger(this.country.getApplicationContext(), applicationId);
			logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance("USD"), param);
			logger.flush();
			Logger.verbose("[FacebookStatistics] sendRevenueTracking done");
			Logger.verbose("[FacebookStatistics] logEvent: EVENT_NAME_PURCHASED");
			return true;

		} catch (Exception exc)
		{
			Logger.verbose("[FacebookStatistics] sendRevenueTracking exception: " + exc.toString());
		}

		return false;
	}

	@Override
	public boolean sendCustomEvent(String category, HashMap<String, String> params)
	{
		try
		{
			String event_name = parseCustomEvent(SERVICE_NAME, params);
			if (event_name == null)
			{
				return false;
			}

			AppEventsLogger logger = AppEventsLogger.newLogger(this.country.getApplicationContext(), applicationId);
			Logger.verbose("[FacebookStatistics] sendCustomEvent done");

			// Only LevelUp, PayWindow and TutorFinish produce a Facebook event; any other mapped
			// name logs nothing yet still returns true.
			if (event_name.compareTo("LevelUp") == 0)
			{
				// The first six characters, the length of level_, are dropped, so level_12 reports
				// fb_level 12. A shorter category throws into the catch and returns false.
				String level_name = getCustomCategory(params).substring("level_".length());

				Bundle param = new Bundle();
				param.putString("fb_level", level_name);
				logger.logEvent("fb_mobile_level_achieved", param);
				logger.flush();
				Logger.verbose("[FacebookStatistics] logEvent: EVENT_NAME_ACHIEVED_LEVEL");

			} else if (event_name.compareTo("PayWindow") == 0)
			{
				// Checkout initiation is logged with a value of zero.
				logger.logEvent("fb_mobile_initiated_checkout", 0.0);
				logger.flush();
				Logger.verbose("[FacebookStatistics] logEvent: EVENT_NAME_INITIATED_CHECKOUT");
			} else if (event_name.compareTo("TutorFinish") == 0)
			{
				logger.logEvent("fb_mobile_tutorial_completion");
				logger.flush();
				Logger.verbose("[FacebookStatistics] logEvent: EVENT_NAME_COMPLETED_TUTORIAL" );
			}

			return true;
		}
		catch (Exception exc)
		{
			Logger.verbose("[FacebookStatistics] sendCustomEvent exception: " + exc.toString());
		}

		return false;
	}

}
