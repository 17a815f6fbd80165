/*
 * Sends statistics calls out to a list of services: each public init, deinit and send method loops
 * over the list in insertion order and passes its arguments on unchanged, ignoring the boolean
 * each service returns. The constructor stores country and game and then calls initializeServices,
 * which subclasses override to fill the list through addServise. With an empty list every call
 * does nothing.
 */
package com.ralvanex.acountry.advertising;

import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class StatisticsBase
{
	protected ACountryBase country = null;

	private GameMain game = null;

	private List<StatisticsService> listServices = new ArrayList<StatisticsService>();

	public StatisticsBase(ACountryBase country, GameMain game)
	{
		// country is set before initializeServices runs because overrides pass it to the services
		// they create, and the list already exists at that point from its field initializer.
		this.country = country;
		this.game = game;

		initializeServices();
	}
	
	public void initializeServices()
	{
		Logger.info("[Statistics] initialize services");
	}

	/**
	 * Appends without checking for duplicates, so a service added twice receives every call twice.
	 */
	public void addServise(StatisticsService service)
	{
		listServices.add(service);
		Logger.info("[Statistics] service '" + service.getName() + "' is loaded");
	}

	public void init(String secret, String key, boolean debug, long userId, boolean isGetInvites)
	{
		for(StatisticsService service : listServices)
			service.init(secret, key, debug, userId, isGetInvites);
	}

	public void deinit()
	{
		for(StatisticsService service : listServices)
			service.deinit();
	}

	public void sendAppAdded(String userId)
	{
		for(StatisticsService service : listServices)
			service.sendAppAdded(userId);
	}

	public void sendUserInfo(String eventName, HashMap<String, String> params)
	{
		for(StatisticsService service : listServices)
			service.sendUserInfo(eventName, params);
	}

	public void sendCustomEvent(String eventName, HashMap<String, String> params)
	{
		for(StatisticsService service : listServices)
			service.sendCustomEvent(eventName, params);
	}

	public void sendInviteInfo(String eventName, HashMap<String, String> params)
	{
		for(StatisticsService service : listServices)
			service.sendInviteInfo(eventName, params);
	}

	public void sendRevenueTracking(String sku, HashMap<String, String> params)
	{
		for(StatisticsService service : listServices)
			service.sendRevenueTracking(sku, params);
	}

	public void sendRevenueTrackingEx(String sku, HashMap<String, String> params)
	{
		for(StatisticsService service : listServices)
			service.sendRevenueTrackingEx(sku, params);
	}

	public void sendDeviceInfo(HashMap<String, String> params)
	{
		for(StatisticsService service : listServices)
			service.sendDeviceInfo(params);
	}
}
