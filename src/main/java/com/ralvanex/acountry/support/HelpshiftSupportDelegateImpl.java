/*
 * Receives Helpshift support callbacks and, after each session or conversation event, asks
 * Helpshift for the number of pending notifications. The reply reaches countHandler, which passes
 * the count to native game code as notification_count metadata on the game thread. The game object
 * lives in a static field set through setCountry, so it is shared by every instance. onPause,
 * onResume and onStop toggle two flags that decide whether a count is forwarded, attachment and
 * notification callbacks do nothing, and authentication failures are only logged.
 */
package com.ralvanex.acountry.support;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.helpshift.HelpshiftUser;
import com.helpshift.delegate.AuthenticationFailureReason;
import com.helpshift.support.Support;
import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.Logger;

import java.io.File;

public class HelpshiftSupportDelegateImpl implements Support.Delegate {
	/**
	 * Static, so setting it on one delegate affects all of them; while it is null, counts are
	 * still logged but never forwarded.
	 */
	private static ACountryBase mCountry = null;

	private Handler failHandler = null;
	
	private boolean m_is_pause = false;
	private boolean m_game_stopped = false;

	private final static String TAG = "[HSDelegate] ";

    public HelpshiftSupportDelegateImpl() 
	{
    	Logger.verbose(TAG + " HelpshiftSupportDelegateImpl created");    	
    	this.m_game_stopped = false;    	
    }

	public void setCountry(ACountryBase context) 
	{
		HelpshiftSupportDelegateImpl.mCountry = context;
	}
    
    public void onPause()
    {
    	m_is_pause = true;
    }
    
    
    public void onResume()
    {
    	m_is_pause = false;
    }
    
    
    public void onStop()
    {
    	this.m_game_stopped = true;
    }

	// receives the notification count and forwards it to the game thread
	private Handler countHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			Bundle data = (Bundle)msg.obj;
			final int value = data.getInt("value");
			if (data.getBoolean("cache"))
				Logger.debug(TAG + "Notification Count local " + value);
			else
				Logger.debug(TAG + "Notification Count server " + value);

			// Forwards unless the delegate is both paused and stopped; for example, paused but not
			// stopped still forwards the count.
			if (!m_is_pause || !m_game_stopped)
			{
				if (mCountry != null)
				{
					// Converted to a string here because nativeAddMetadata takes string values.
					final String val = Integer.toString(value);
					mCountry.runOnGameThread(new Runnable() {

						@Override
						public void run() {
							nativeAddMetadata("notification_count", val);
						}
					});
				}
			}
		}
	};

	@Override
	public void sessionBegan() {
		Support.getNotificationCount(countHandler, failHandler);

	}

	@Override
	public void sessionEnded() {
		Support.getNotificationCount(countHandler, failHandler);
	}

	@Override
	public void newConversationStarted(String message) {
		Support.getNotificationCount(countHandler, failHandler);
	}

	@Override
	public void conversationEnded() {
		Support.getNotificationCount(countHandler, failHandler);
	}

	
	@Override
	public void userRepliedToConversation(String reply) {
		Support.getNotificationCount(countHandler, failHandler);		
	}


	@Override
	public void userCompletedCustomerSatisfactionSurvey(int rating, String feedback) {
		Support.getNotificationCount(countHandler, failHandler);
	}

	@Override
	public void didReceiveNotification(int count) {
	}


	@Override
	public void displayAttachmentFile(Uri uri) {
		
	}


	@Override
	public void displayAttachmentFile(File file) {
		
	}	

	public void getNotificationCount()
	{
		Support.getNotificationCount(countHandler, failHandler);
	}

    @Override
    public void authenticationFailed(HelpshiftUser user,
            AuthenticationFailureReason reason) {
        Logger.verbose("[HSDelegate] Authentication failed for the user, identifier : " + user.getIdentifier() + ", email : " + user.getEmail() +
                " and reason : " + reason);
    }

    private native void nativeAddMetadata(String key, String value);
}
