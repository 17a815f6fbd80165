/*
 * Base type for one statistics backend: it holds the service name, defines the shared parameter
 * keys that callers put in event maps, and supplies default send methods that do nothing and
 * return false. parseCustomEvent turns an event name and its parameter map into a backend key by
 * building lookup strings from the map and checking them against the game's advertising keys.
 */
package com.ralvanex.acountry.advertising;

import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;

import java.util.HashMap;

public abstract class StatisticsService
{
	public final static String PARAM_CURRENCY = "currency";
	public final static String PARAM_DATA = "data";
	public final static String PARAM_EVENT_END = "event_end";
	public final static String PARAM_EVENT_START = "event_start";
	public final static String PARAM_FRIENDS_COUNT = "friends_count";
	public final static String PARAM_MALE = "male";
	public final static String PARAM_RECIPENT_IDS = "recipient_ids";
	public final static String PARAM_TRANSACTION_TYPE = "transaction_type";
	public final static String PARAM_USER_LEVEL = "user_level";
	public final static String PARAM_VALUE = "value";
	public final static String PARAM_PRICE = "price";
	protected static String REVENUE_KEY = "revenue";
	public final static String PARAM_PRODUCT_ID = "product_id";
	public final static String PARAM_EVENT_NAME = "event_name";
	public final static String PARAM_SUBTYPE_1 = "subtype_1";
	public final static String PARAM_SUBTYPE_2 = "subtype_2";
	public final static String PARAM_SUBTYPE_3 = "subtype_3";
	public final static String PARAM_EVENT = "event";
	public final static String PARAM_1 = "param_1";
	public final static String PARAM_2 = "param_2";
	public final static String PARAM_3 = "param_3";

	protected ACountryBase country = null;
	protected String name = null;

	public StatisticsService(ACountryBase country, String name)
	{
		this.country = country;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Tries two lookup keys in turn and returns key_0 of the first entry found, or null when
	 * GameMain has no instance or neither key matches. For subtype_1 buy, subtype_2 gold,
	 * subtype_3 x and event shop, it first looks up buy#gold#x and then buy#gold#x#shop. If a key
	 * is reported to exist but getKeys yields null, the second key is still tried. params must not
	 * be null.
	 */
	protected String parseCustomEvent(String eventName, HashMap<String, String> params)
	{
		GameMain game = GameMain.instance();
		if (game == null)
			return null;

		String key = getCustomAction(params);
		String category = getCustomCategory(params);
		String label = getCustomLabel(params);


		// The label is appended to the key itself, so the fallback key built after this also
		// carries it.
		if (label.length() != 0)
			key += "#" + label;

		if (game.isExistsAdvestingKeys(eventName, key)) {
			AdvertisingKeys.Entry keyDef = AdvertisingKeys.getKeys(eventName, key);

			if (keyDef != null)
				return keyDef.key_0;
		}
		else {
			Logger.verbose("[parseCustomEvent] not found keys for " + eventName + " event_key= " + key);
		}

		// Fall back to the key extended with the event category
		if (key.length() != 0)
			category = key + "#" + category;

		if (game.isExistsAdvestingKeys(eventName, category)) {
			AdvertisingKeys.Entry keyDef = AdvertisingKeys.getKeys(eventName, category);

			if (keyDef != null)
				return keyDef.key_0;
		}
		else {
			Logger.verbose("[parseCustomEvent] not found keys for " + eventName + " event_key= " + category);
		}

		return null;
	}

	/**
	 * Joins subtype_1 and subtype_2 with #, treating a missing subtype_1 as empty. An empty or
	 * missing subtype_2 adds nothing, so a map with only subtype_2 gold gives #gold.
	 */
	protected String getCustomAction(HashMap<String, String> params)
	{
		String action = params.get(StatisticsService.PARAM_SUBTYPE_1);
		String action2 = params.get(StatisticsService.PARAM_SUBTYPE_2);

		if (action == null)
			action = "";

		if (action2 != null && action2.length() != 0)
			action += "#" + action2;

		return action;
	}

	/**
	 * A missing value reads as an empty string, so the string building in parseCustomEvent never
	 * works with null.
	 */
	protected String getCustomCategory(HashMap<String, String> params)
	{
		String category = params.get(StatisticsService.PARAM_EVENT);
		return (category == null ? "" : category);
	}

	protected String getCustomLabel(HashMap<String, String> params)
	{
		String label = params.get(StatisticsService.PARAM_SUBTYPE_3);
		return (label == null ? "" : label);
	}

	public boolean init(String secret, String key, boolean debug, long userId, boolean isGetInvites)  {
		return false;
	}

	public void deinit() {}

	public boolean sendUserInfo(String eventName, HashMap<String, String> params) {
		return false;
	}

	public boolean sendCustomEvent(String eventName, HashMap<String, String> params) {
		return false;
	}

	public boolean sendAppAdded(String subType) {
		return false;
	}

	public boolean sendInviteInfo(String eventName, HashMap<String, String> params) {
		return false;
	}

	public boolean sendRevenueTracking(String eventName, HashMap<String, String> params) {
		return false;
	}

	public boolean sendRevenueTrackingEx(String eventName, HashMap<String, String> params) {
		return false;
	}

	public boolean sendDeviceInfo(HashMap<String, String> params) {
		return false;
	}
}
