package com.ralvanex.acountry.advertising;

import com.ralvanex.acountry.GameMain;

/**
 * Keys of the advertising and statistics networks, as the engine's configuration holds them: one
 * space separated string per network and unique string, e.g. "app_id test_app_id".
 */
public class AdvertisingKeys
{
	/** Unique string of a network's own keys, as AdsProvider.getInitKey reads them. */
	private final static String INIT_KEY = "init";

	public static class Entry
	{
		public String key_0 = "";
		/** "" when the configuration holds a single value. */
		public String key_1 = "";
	}

	/**
	 * Returns the network's own (init) keys, or null when none are configured.
	 */
	public static Entry getKeys(String network)
	{
		return getKeys(network, INIT_KEY);
	}

	/**
	 * Returns null when the game is not running or nothing is configured for the pair.
	 */
	public static Entry getKeys(String network, String unique)
	{
		GameMain game = GameMain.instance();
		if (game == null)
			return null;

		String keys = game.getAdvestingKeys(network, unique);
		if (keys.length() == 0)
			return null;

		String[] values = keys.split(" ");
		Entry entry = new Entry();
		entry.key_0 = values[0];
		if (values.length > 1)
			entry.key_1 = values[1];
		return entry;
	}

	/**
	 * Throws IllegalArgumentException when the entry is missing or has no first key.
	 */
	public static void verifyKeys(Entry entry)
	{
		if (entry == null)
			throw new IllegalArgumentException("no advertising keys");
		if (entry.key_0 == null || entry.key_0.length() == 0)
			throw new IllegalArgumentException("empty advertising key");
	}

	public static boolean hasEnabled(String network, String key)
	{
		GameMain game = GameMain.instance();
		return game != null && game.isExistsAdvestingKeys(network, key);
	}
}
