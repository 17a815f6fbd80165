/*
 * Schedules notification alarms through AlarmManager and cancels them again, keeping the request
 * codes of scheduled alarms both in memory and in shared preferences. schedule parses a JSON array
 * of requests and hands each one to initService. initService builds a broadcast intent for
 * LocalNotificationReceiver, registers it as a wakeup alarm under the next request code, and
 * rewrites the stored id list through StoreToPrefs. clearBackgroundNotifications reads that stored
 * list back, cancels each alarm by rebuilding a matching PendingIntent, and then empties both the
 * stored list and m_listNotify.
 */
package com.ralvanex.acountry;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotifications
{
    /**
     * Request codes of alarms scheduled by this instance since it was built or last cleared;
     * StoreToPrefs persists exactly this list.
     */
    private ArrayList<Integer> m_listNotify = new ArrayList<Integer>();
    
    /**
     * Next request code for PendingIntent.getBroadcast, seeded from the low 32 bits of the current
     * time in milliseconds and incremented after each use, so alarms scheduled in one process get
     * distinct codes. Being static, it is shared by all instances.
     */
    static int mLocalNotifyId = (int)System.currentTimeMillis();

	
	/**
	 * The activity serves as the Context for intents, alarms and preferences.
	 */
	public LocalNotifications(ACountryBase activity)
	{
		this.country = activity;
	}

	private ACountryBase country;
	
	public void setupCustomData() {
	}
	
	public void clearBackgroundNotifications()
	{
		Logger.verbose("[LOCAL NOTIFICATIONS] clear background notifications");

		// PendingIntent matching ignores extras, so this extra-less intent for the same receiver,
		// combined with a stored request code, identifies the alarm set in initService.
		Intent ServiceIntent = new Intent(country, LocalNotificationReceiver.class);

		Preferences prefs = country.getSharedPrefs();

		String ids = prefs.getString(Globals.LOCAL_NOTIFY_PREF, Globals.LOCAL_NOTIFY_IDS, "");

		if (ids.length() == 0)
		{
			Logger.verbose("[LOCAL NOTIFICATIONS] nothing to clean");
			return;
		}

		AlarmManager alarmManager = (AlarmManager) country.getSystemService(Context.ALARM_SERVICE);

		Logger.verbose("[LOCAL NOTIFICATIONS] Tokenize string:" + ids);

		// Ids are stored space-separated, e.g. "5 6 7" yields tokens 5, 6 and 7, each cancelled in
		// turn.
		StringTokenizer st = new StringTokenizer(ids);

		while (st.hasMoreTokens())
		{

			String tokenString = st.nextToken();
			Logger.verbose("[LOCAL NOTIFICATIONS] Token value string:" + tokenString);

			int tokenVal = Integer.parseInt(tokenString);

			Logger.verbose("[LOCAL NOTIFICATIONS] Token value int:" + tokenVal);

			// A stored id of -1 is skipped rather than cancelled.
			if (tokenVal == -1)
				continue;

			PendingIntent pending = PendingIntent.getBroadcast(country, tokenVal, ServiceIntent, 0);
			Logger.verbose("[LOCAL NOTIFICATIONS] cancel notify:" + ids);
			// Cancel Alarm
			alarmManager.cancel(pending);
		}

		Logger.verbose("[LOCAL NOTIFICATIONS] clear notifications prefs");

		// The stored list is cleared only after the loop has cancelled every listed alarm.
		prefs.setString(Globals.LOCAL_NOTIFY_PREF, Globals.LOCAL_NOTIFY_IDS, "");

		m_listNotify.clear();
	}

	/**
	 * Joins m_listNotify with single spaces, e.g. [5, 6, 7] becomes "5 6 7" and an empty list
	 * becomes "". It overwrites the stored value, so after this call the stored list mirrors the
	 * in-memory one.
	 */
	void StoreToPrefs()
	{
		Preferences prefs = country.getSharedPrefs();

		String ids = "";

		for (int i = 0; i < m_listNotify.size(); ++i)
		{
			ids += Integer.toString(m_listNotify.get(i));
			if (i < m_listNotify.size() - 1)
				ids += " ";
		}

		Logger.verbose("[LOCAL NOTIFICATIONS] store ids notifications in prefs: \"" + ids + "\"");

		prefs.setString(Globals.LOCAL_NOTIFY_PREF, Globals.LOCAL_NOTIFY_IDS, ids);
	}

	/**
	 * Expects a JSON array of objects with "text", "time" (seconds from now), "bage_count" and
	 * "custom_data". For example,
	 * [{"text":"Hi","time":60,"bage_count":1,"custom_data":[{"k":"v"}]}] schedules one alarm 60
	 * seconds ahead carrying {k=v}. A JSONException stops the loop, so requests before the faulty
	 * one stay scheduled. The method always returns 0.
	 */
	public long schedule(String request) {
		try
		{
			JSONArray notificationDataJsonArray = new JSONArray(request);
			
			int requestsCount = notificationDataJsonArray.length();
			
			Logger.info("[LOCAL NOTIFICATIONS] schedule notifications count: " + requestsCount);
			
			for (int requestIndex = 0; requestIndex < requestsCount; ++requestIndex)
			{
				JSONObject notificationDataObject = notificationDataJsonArray.getJSONObject(requestIndex);
				String notificationText = notificationDataObject.optString("text");
				int notificationTime = notificationDataObject.optInt("time");
				int notificationBadgeCount = notificationDataObject.optInt("bage_count");
				// Unlike the opt calls above, getJSONArray throws when "custom_data" is absent,
				// which ends the whole batch.
				JSONArray notificationCustomDataJsonArray = notificationDataObject.getJSONArray("custom_data");
				int customDataItemsCount = notificationCustomDataJsonArray.length();
				HashMap<String, String> customData = new HashMap<String, String>();
				
				for (int customDataItemIndex = 0; customDataItemIndex < customDataItemsCount; ++customDataItemIndex) {
					JSONObject customDataItemJsonObject = notificationCustomDataJsonArray.getJSONObject(customDataItemIndex);
					// Only the first key of each custom_data object is taken, and a later object
					// with the same key overwrites the earlier value.
					Iterator<String> iterator = customDataItemJsonObject.keys();
					String customDataItemKey = iterator.next();
					customData.put(customDataItemKey, customDataItemJsonObject.optString(customDataItemKey));
				}
				
				initService(notificationTime, notificationText, notificationBadgeCount, customData);
	        }
		}
		catch (JSONException e) 
		{
			Logger.error("[LOCAL NOTIFICATIONS] exception:" + e.getMessage());
		}
		return 0;
	}
	
	public long initService(int at_time, String alert_body, int badge_num, HashMap<String, String> custom_data)
	{
        String alert_title = "";
        try
        {
            Context context = country;
            // The title comes from the application label resource; if that lookup throws,
            // ACountryBase's application name is used instead.
            int stringId = context.getApplicationInfo().labelRes;
            alert_title = context.getString(stringId);
        }
        catch ( Exception e )
        {
            alert_title = country.getApplicationName();
        }
        
		try 
		{
			Logger.verbose("[LOCAL NOTIFICATIONS] initService");

			Logger.verbose("[LOCAL NOTIFICATIONS] at_time: " + at_time);
			Logger.verbose("[LOCAL NOTIFICATIONS] alert_body: " + alert_body);
			Logger.verbose("[LOCAL NOTIFICATIONS] badge_num: " + badge_num);
			Logger.verbose("[LOCAL NOTIFICATIONS] alert_title: " + alert_title);

			Calendar calendar = Calendar.getInstance();
			// at_time is an offset in seconds from now, e.g. 3600 fires one hour later.
			calendar.add(Calendar.SECOND, at_time);

			Intent ServiceIntent = new Intent(country, LocalNotificationReceiver.class);
			ServiceIntent.putExtra(Globals.LOCAL_NOTIFY_TEXT_TAG, alert_body);
			ServiceIntent.putExtra(Globals.LOCAL_NOTIFY_TIME_TAG, alert_title);
			ServiceIntent.putExtra(Globals.LOCAL_NOTIFY_BADGE_NUM_TAG, badge_num);
			
			// A silent push mode setting of 1 sets the sound-on extra to true; any other value
			// sets it to false.
			if (country.getSharedPrefs().getInt(Globals.APPLICATION_SETTINGS_KEY,
					Globals.APPLICATION_SETTINGS_SILENT_PUSH_MODE_KEY,
					Globals.APPLICATION_SETTINGS_SILENT_PUSH_MODE_DEFAULT_VALUE) == 1) {
			    ServiceIntent.putExtra(Globals.LOCAL_NOTIFY_SOUND_ON, true);
			} else {
			    ServiceIntent.putExtra(Globals.LOCAL_NOTIFY_SOUND_ON, false);
			}

		    // The clone is iterated and emptied only to log and count the entries; the untouched
		    // original map is what goes into the intent.
		    HashMap<String, String> data_clone = ((HashMap<String, String>)custom_data.clone());
			
		
			Iterator<?> cust_it = data_clone.entrySet().iterator();

			ServiceIntent.putExtra(Globals.LOCAL_NOTIFY_CUSTOM_DATA, custom_data);

			int count = 0;

			while (cust_it.hasNext())
			{
				Map.Entry<String, String> pair = (Map.Entry<String, String>) cust_it.next();
				Logger.verbose("[LOCAL NOTIFICATIONS] data custom key: " + pair.getKey());
				Logger.verbose("[LOCAL NOTIFICATIONS] data custom value: " + pair.getValue());
				cust_it.remove();
				
				++count;
			}

			// A request code not used before in this process gives a separate PendingIntent for
			// each call rather than reusing an earlier one.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(country, mLocalNotifyId, ServiceIntent, 0);

			Logger.verbose("[LOCAL NOTIFICATIONS] notify alarm manager id: " + mLocalNotifyId + " entry count: " + count);

			// The id is recorded before the alarm is set, then incremented so the next call uses a
			// new code.
			m_listNotify.add(mLocalNotifyId);
			mLocalNotifyId++;
			AlarmManager alarmManager = (AlarmManager) country.getSystemService(Context.ALARM_SERVICE);

			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

			// The list is persisted after every schedule so clearBackgroundNotifications can read
			// the ids from preferences.
			StoreToPrefs();
		} catch (Exception e)
		{
			Logger.error("[LOCAL NOTIFICATIONS] initService failed: " + e.getMessage());
		}

		return 0;
	}
}
