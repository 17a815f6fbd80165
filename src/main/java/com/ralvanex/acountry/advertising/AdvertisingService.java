/*
 * Base type for one advertising service: it holds the country and a name that Advertising uses for
 * lookup, and it supplies empty lifecycle hooks and a doAction that returns false, for subclasses
 * to override.
 */
package com.ralvanex.acountry.advertising;

import com.ralvanex.acountry.ACountryBase;

import java.util.HashMap;

public abstract class AdvertisingService
{
	protected ACountryBase country = null;
	protected String name = null;

	protected AdvertisingService(ACountryBase country, String name)
	{
		this.country = country;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Only start flags 0 and 1 are accepted, and any other value makes Advertising skip this
	 * service's onCreate and onStart.
	 */
	public boolean canHandleStartFlag(long startFlag)
	{
		if(startFlag == 0L || startFlag == 1L)
			return true;

		return false;
	}

	public boolean doAction(String action, HashMap<String, String> params)
	{
		return false;
	}

	public void onCreate(long startFlag) {}
	public void onStart(long startFlag) {}
	public void onStop() {}
	public void onPause() {}
	public void onResume() {}
	public void onDestroy() {}
}
