/*
 * Registers the AppsFlyer, Facebook and Fabric statistics services, in that order, so every
 * broadcast from StatisticsBase reaches them in that order.
 */
package com.ralvanex.acountry.advertising;

import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.GameMain;
import com.ralvanex.acountry.advertising.statistics.AppsflyerStatistics;
import com.ralvanex.acountry.advertising.statistics.FabricStatistics;
import com.ralvanex.acountry.advertising.statistics.FacebookStatistics;

public class Statistics extends StatisticsBase
{
	public Statistics(ACountryBase country, GameMain game)
	{
		super(country, game);
	}
	
	/**
	 * Runs from the StatisticsBase constructor, after country is set but before the body of this
	 * class's constructor.
	 */
	@Override
	public void initializeServices()
	{
		super.initializeServices();

		addServise(new AppsflyerStatistics(country));
		addServise(new FacebookStatistics(country));
		addServise(new FabricStatistics(country));
	}
}
