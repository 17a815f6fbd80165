/*
 * Keeps a list of advertising services and forwards the host's lifecycle calls to each of them in
 * list order. A call to create, or to start, which runs create and then onStart, rebuilds the list
 * from scratch, so services held before it are stopped, destroyed and dropped. create and onStart
 * reach only services whose canHandleStartFlag accepts the flag, while the other lifecycle calls
 * reach every held service. The static startServicesEx starts AppsFlyer tracking by itself,
 * without an instance or the service list.
 */
package com.ralvanex.acountry.advertising;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerTrackingRequestListener;
import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;
import com.ralvanex.acountry.advertising.services.FacebookService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Advertising
{
	private ACountryBase country = null;
	private List<AdvertisingService> listServices = new ArrayList<AdvertisingService>();
	private GameMain gameMain = null;

	public Advertising(ACountryBase country, GameMain gameMain)
	{
		this.country = country;
		this.gameMain = gameMain;
	}

	public static void startServicesEx(ACountryBase country)
	{
		Logger.info("[Advertising] begin startServicesEx");

		// Builds that GameConfig reports as one of three particular store builds use the alternate
		// AppsFlyer key, and every other build keeps the first one.
		String appsflyerKey = "YOUR_APPSFLYER_DEV_KEY";
		if (GameConfig.isBuildSamsung() || GameConfig.isBuildAmazon() || GameConfig.isBuildKakao())
			appsflyerKey = "YOUR_APPSFLYER_DEV_KEY_ALT";

		// The listener only logs the outcome, and nothing here retries a failed tracking request.
		AppsFlyerTrackingRequestListener listener = new AppsFlyerTrackingRequestListener() {
			@Override
			public void onTrackingRequestSuccess() {
				Logger.info("[Advertising] AppsFlyer onTrackingRequestSuccess.");
			}

			@Override
			public void onTrackingRequestFailure(String errorMessage) {
				Logger.info("[Advertising] AppsFlyer onTrackingRequestFailure: " + errorMessage);
			}
		};
		AppsFlyerLib.getInstance().startTracking(country.getApplication(), appsflyerKey, listener);

		Logger.info("[Advertising] AppsFlyer startTracking called.");
		Logger.info("[Advertising] end startServicesEx");
	}

	/**
	 * Stops and destroys every previously held service before replacing the list, so repeated
	 * create calls do not leave old services running. The Facebook service is offered only when
	 * the user has accepted GDPR, and even then it joins only if addServise accepts it.
	 */
	private void initializeServices(GameMain gameMain)
	{
		Logger.info("[Advertising] onStop");

		for (AdvertisingService service : listServices) {
			service.onStop();
			service.onDestroy();
		}

		listServices = new ArrayList<AdvertisingService>();

		Logger.info("[Advertising] initialize services");

		if (country.isGdprAccepted())
			addServise(gameMain, new FacebookService(country));
	}

	/**
	 * Adds the service only when GameMain reports a service of that name as available, and returns
	 * whether it was added. Services with the same name are not checked for, so a second one would
	 * also be added.
	 */
	public boolean addServise(GameMain gameMain, AdvertisingService service)
	{
		if (gameMain.isAdvertisingServiceAvailable(service.getName())) {
			listServices.add(service);
			Logger.info("[android_ads] " + service.getName() + " init success");
			return true;
		}
		else {
			return false;
		}
	}

	public void start(long startFlag)
	{
		create(startFlag);
		onStart(startFlag);
	}

	public void create(long startFlag)
	{
		Logger.info("[Advertising] create");

		initializeServices(gameMain);

		for (AdvertisingService service : listServices) {
			if (service.canHandleStartFlag(startFlag))
				service.onCreate(startFlag);
		}
	}

	public void onStart(long startFlag)
	{
		Logger.info("[Advertising] onStart");

		for (AdvertisingService service : listServices) {
			if (service.canHandleStartFlag(startFlag))
				service.onStart(startFlag);
		}
	}

	public void onStop()
	{
		Logger.info("[Advertising] onStop");

		for (AdvertisingService service : listServices) {
			service.onStop();
		}
	}

	public void onPause()
	{
		for (AdvertisingService service : listServices) {
			service.onPause();
		}
	}

	public void onResume()
	{
		for (AdvertisingService service : listServices) {
			service.onResume();
		}
	}

	public void onDestroy()
	{
		Logger.info("[Advertising] onDestroy");

		for (AdvertisingService service : listServices) {
			service.onDestroy();
		}
	}

	/**
	 * Returns the doAction result of the first held service whose name equals service_name
	 * exactly, or false when no service matches. service_name must not be null, because compareTo
	 * is called on it.
	 */
	public boolean doAction(String service_name, String action, HashMap<String, String> params)
	{
		for(AdvertisingService service : listServices)
			if(service_name.compareTo(service.getName()) == 0)
				return service.doAction(action, params);

		return false;
	}
}
