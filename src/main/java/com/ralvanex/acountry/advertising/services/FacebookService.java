/*
 * Advertising service named Facebook whose only work is to report an app install to Facebook when
 * it starts, using the first key stored for it in AdvertisingKeys.
 */
package com.ralvanex.acountry.advertising.services;

import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.AdvertisingKeys;
import com.ralvanex.acountry.advertising.AdvertisingService;
import com.ralvanex.acountry.socnetapi.FacebookDelegate;

public class FacebookService extends AdvertisingService
{
	private final static String SERVICE_NAME = "Facebook"; 

	public FacebookService(ACountryBase country)
	{
		super(country, SERVICE_NAME);
	}
	
	@Override
	public void onStart(long startFlag)
	{    
		super.onStart(startFlag);
		
		// Any exception from the key lookup, the verification or the tracking call is logged and
		// swallowed, so Advertising's onStart loop goes on to start the remaining services.
		try {
			AdvertisingKeys.Entry entry = AdvertisingKeys.getKeys(SERVICE_NAME);
			AdvertisingKeys.verifyKeys(entry);
			FacebookDelegate.trackInstall(country, entry.key_0);
		}
		catch (Exception e)
		{
			Logger.error("[" + SERVICE_NAME + "] onStart: exception " + e.toString());
		}
	}
}
