/*
 * Provides the shared base for the game's social network adapters. It keeps the logged-in user's
 * state: profile, access token, packed auth parameters, game info and friends list. It also offers
 * a background HTTP GET that parses a JSON reply, and blocking helpers that run login or wall
 * posting through the activity's runOnUiThread and wait for the result. Subclasses report outcomes
 * through the protected on... methods, which log and then post a Runnable through the activity's
 * runOnGameThreadWithContext to call the matching native method. Many optional operations default
 * to returning false or an empty value until a subclass overrides them.
 */
package com.ralvanex.acountry.socnetapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.ACountryUtils;
import com.ralvanex.acountry.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkAdapter {

	/**
	 * Result codes passed to the native side: zero means success and each failure is a distinct
	 * negative number. HttpRequestTask sets socnet_error, dialog_ioerror, dialog_malformedurl and
	 * json_parse_error.
	 */
	public static final int sqc_network_error_dialog_canceled = -6;
	public static final int sqc_network_error_dialog_error = -5;
	public static final int sqc_network_error_dialog_ioerror = -8;
	public static final int sqc_network_error_dialog_malformedurl = -7;
	public static final int sqc_network_error_dialog_protocol_error = -9;
	public static final int sqc_network_error_json_parse_error = -10;

	public static final int sqc_network_error_message_is_blocked = -13;
	public static final int sqc_network_error_no_error = 0;
	public static final int sqc_network_error_send_message_interval_not_expired = -12;

	public static final int sqc_network_error_socnet_error = -4;

	public static final int sqc_network_error_transport_failure = -22;

	/**
	 * Number of friends per page in getFriendsPageCount and getFriendsPage.
	 */
	public static final int FRIENDS_PAGE_SIZE = 100;

	/**
	 * Used by setCurrent to register this adapter as the factory's current one.
	 */
	protected NetworkFactory factory;
	/**
	 * Supplies both the UI-thread runner used by the *_gt helpers and the game-thread runner used
	 * by every on... callback.
	 */
	protected ACountryBase activity;

	protected UserProfile userProfile;		// user's profile
	/**
	 * Filled from the "sq_sig" field by RequestSqSignatureTask; onLoginComplete sends "" to native
	 * code while it is null.
	 */
	protected String accessToken;			// user access token
	protected String fanClubUrl;
	/**
	 * Must be non-null before onQueryFriendsComplete, getFriendsPageCount or getFriendsPage run,
	 * since each calls size() on it directly.
	 */
	protected List<UserProfile> friendsProfiles;
	/**
	 * Forwarded by onLoginComplete to the native login callback, as "" when null.
	 */
	protected String packed_auth_params;	// keys & values for authorization

	protected boolean isLogged = false;
	protected String appID;

	/**
	 * Forwarded by onLoginComplete as packed_game_info, as "" when null.
	 */
	protected String gameInfo;

	/**
	 * Each flag is a distinct power of two, so getFlags can OR several together and callers test
	 * one with &; for example can_send_to_wall | can_have_friends = 1 | 4 = 5.
	 */
	public static class NetworkFlags {
		public static final int sqc_network_flag_able_to_start_tutorial = 32;
		public static final int sqc_network_flag_can_associate = 65536;
		public static final int sqc_network_flag_can_clear_account_association = 1024;
		public static final int sqc_network_flag_can_enum_user = 8;
		public static final int sqc_network_flag_can_have_friends = 4;
		public static final int sqc_network_flag_can_have_neighbor = 16;
		public static final int sqc_network_flag_can_invite_friends = 2;
		public static final int sqc_network_flag_can_message_restriction = 32768;
		public static final int sqc_network_flag_can_permanent_social_interaction = 131072;
		public static final int sqc_network_flag_can_post_social_score = 16384;
		public static final int sqc_network_flag_can_receive_social_messages = 8192;
		public static final int sqc_network_flag_can_reset_login = 256;
		public static final int sqc_network_flag_can_send_image_to_wall = 262144;
		public static final int sqc_network_flag_can_send_to_wall = 1;
		public static final int sqc_network_flag_has_social_achievment = 4096;
		public static final int sqc_network_flag_has_social_leaderboard = 2048;
		public static final int sqc_network_flag_neighboars_as_friends = 64;
	}

	/**
	 * Runs the inherited background GET, then handles the reply in onPostExecute, which AsyncTask
	 * calls on the main thread. Login completes only when the error code is zero, a JSON object
	 * was parsed and it holds "sq_sig". Otherwise onLoginError receives the response's error code,
	 * which is zero when the reply parsed but lacked the key.
	 */
	protected class RequestSqSignatureTask extends
			HttpRequestTask {
		@Override
		protected void onPostExecute(JSONResponce responce) {
            JSONObject jObj = responce.getJSONObject();
			if ( responce.getErrorCode() != sqc_network_error_no_error || jObj == null || !jObj.has("sq_sig") ) {
                Logger.error( "[RequestSQSign] fail with error: " + responce.getErrorCode() );
				onLoginError( responce.getErrorCode() );
				return;
			}
			// The token must be stored before onLoginComplete, because that method reads the
			// accessToken field.
			accessToken = jObj.optString("sq_sig");
			Logger.error( "[RequestSQSign] complete with token" );
			onLoginComplete();
		}
	}

	/**
	 * Performs a GET on params[0] off the main thread and returns a JSONResponce. It holds either
	 * the parsed top-level JSON object or an error code mapped from the failure: a non-200 status,
	 * a bad URL, an I/O error, running out of memory or unparseable text.
	 */
	protected class HttpRequestTask extends
			AsyncTask<String, Long, JSONResponce> {
		@Override
		protected JSONResponce doInBackground( String... params ) {
			StringBuilder builder = null;
			JSONResponce responce = new JSONResponce();
			HttpURLConnection http_connection = null;

			try {
				// Only the first parameter is read; any further strings passed to execute are
				// ignored.
				URL url = new URL(params[0]);
				http_connection = (HttpURLConnection) url.openConnection();
				http_connection.setRequestProperty("User-Agent", NetworkFactory.getHttpUserAgent());
				http_connection.setRequestMethod("GET");

				int http_response = http_connection.getResponseCode();
				// Returning here leaves builder null, so no JSON parsing happens; the finally
				// block still disconnects.
				if ( http_response != HttpURLConnection.HTTP_OK ) {
					responce.setErrorCode(sqc_network_error_socnet_error);
					Logger.error("[HttpRequestTask] RequestTask error: http_response is: " + http_response);
					return responce;
				}
				// read the response body into a string
				BufferedInputStream stream = new BufferedInputStream(
						http_connection.getInputStream());
				InputStreamReader streamReader = new InputStreamReader(
						stream, "UTF-8");
				BufferedReader breader = new BufferedReader(streamReader);
				builder = new StringBuilder();
				// Reads the body in chunks of up to 8192 chars until read returns -1, so a body of
				// any length is collected.
				char[] buffer = new char[8192];
				while (true) {
					int readed = breader.read(buffer, 0, buffer.length);
					if (readed == -1) {
						break;
					}
					builder.append(buffer, 0, readed);
				}
				// Reached only after the whole body was read; on an exception the readers are left
				// to the disconnect in finally.
				breader.close();
				streamReader.close();
			} catch (OutOfMemoryError e) {
				responce.setErrorCode(sqc_network_error_dialog_ioerror);
				Logger.error("[HttpRequestTask] RequestTask out of memory error: " + e.toString() );
			} catch( MalformedURLException e ) {
				responce.setErrorCode(sqc_network_error_dialog_malformedurl);
				Logger.error("[HttpRequestTask] RequestTask client protocol  error: " + e.toString() );
			} catch( IOException e ) {
				responce.setErrorCode(sqc_network_error_socnet_error);
				Logger.error("[HttpRequestTask] RequestTask IO error: " + e.toString() );
			} catch (Exception e) {
				responce.setErrorCode(sqc_network_error_socnet_error);
                Logger.error( "[HttpRequestTask] RequestTask exception: " + e.toString() );
			} finally {
				// Runs on every path, including the early return for a non-200 status.
				if (http_connection != null)
					http_connection.disconnect();
			}

            // builder is non-null once the body stream was opened, even if reading later failed.
            // Partial text is then parsed too, and a parse failure replaces the earlier error code
            // with json_parse_error.
            if ( builder != null ) {
                //convert to json
                String helpString = builder.toString();
                JSONObject json = null;
                // The regex removes a newline that directly follows a quote character; for example
                // "abc"\n} becomes "abc"}.
                helpString = helpString.replaceAll( "\"\n", "\"" );
                Logger.debug( "[HttpRequestTask] response : " + helpString);
                try {
                    // JSONObject accepts only a top-level object, so a reply that is a JSON array
                    // ends with json_parse_error.
                    json = new JSONObject( helpString );
                    responce.setJSONObject( json );
                }
                catch( JSONException e ) {
                    responce.setErrorCode(sqc_network_error_json_parse_error);
                    Logger.error("[HttpRequestTask] response parsing error: " + e.getMessage() );
                }
            }
			return responce;
		}
	}

	/**
	 * Runnable posted by login_gt. It calls login under its own monitor, keeps the boolean result
	 * and notifies the waiting caller. An exception is logged and leaves result false.
	 */
	class RunnableLogin implements Runnable {
		String authenticate_server;
		boolean result;

		public RunnableLogin(String authenticate_server) {
			this.authenticate_server = authenticate_server;
			this.result = false;
		}

		public void run() {
			// notify requires owning this monitor. Because login_gt holds the same lock until wait
			// releases it, run cannot notify before the caller is waiting.
			synchronized (this) {
				try {
					result = login( authenticate_server );
				}
				catch( Exception e ) {
					Logger.info("[NetworkAdapter] login exeption: " + e.getMessage() );
				}
				// Called after the catch, so the waiter is woken whether login returned or threw.
				notify();
			}
		}
	}

	/**
	 * Same handshake as RunnableLogin, wrapping sendToWall with the values and pixel buffer given
	 * to sendToWall_gt.
	 */
	class RunnableSendToWall implements Runnable {
		HashMap<String, String> values;
		int[] imageData;
		int imgWidth;
		int imgHeight;
		boolean result;

		public RunnableSendToWall( HashMap<String, String> values,
				int[] imageData, int imgWidth, int imgHeight) {
			this.values = values;
			this.imageData = imageData;
			this.imgWidth = imgWidth;
			this.imgHeight = imgHeight;
			this.result = false;
		}

		public void run() {
			synchronized (this) {
				try {
					result = sendToWall( values, imageData, imgWidth, imgHeight );
				}
				catch( Exception e ) {
					Logger.info("[NetworkAdapter] sendToWall exeption: " + e.getMessage() );
				}
				notify();
			}
		}
	}


	/**
	 * Package-private, so only code and subclasses in this package can construct adapters.
	 */
	NetworkAdapter( ACountryBase activity, NetworkFactory factory ) {
		this.activity = activity;
		this.factory = factory;
	}

	/**
	 * returns of logged user
	 * @return UserProfile if here is logged user, null otherwise
	 */
	public UserProfile getUserProfile() { return userProfile; }


	/**
	 * setting current adapter of factory
	 */
	public void setCurrent() {
		// Registers this adapter with the factory that created it.
		factory.setCurrentAdapter(this);
	}


	/**
	 * Posts a RunnableLogin through activity.runOnUiThread and blocks the calling thread until
	 * that Runnable notifies. It must be called from a different thread than the one that will run
	 * the Runnable, or the wait can never end. If the wait is interrupted, the result is returned
	 * as it stands, which may still be false.
	 */
	public boolean login_gt( String authenticate_server ) {
		RunnableLogin rlogin = new RunnableLogin( authenticate_server );
		// Taking the lock before posting makes the Runnable's synchronized block wait until
		// rlogin.wait() releases the monitor, so its notify cannot be lost.
		synchronized (rlogin) {
			activity.runOnUiThread( rlogin );
			try {
				rlogin.wait();
			}
			catch( InterruptedException e ) {
				Logger.info("[NetworkAdapter] login_gt wait() exeption: " + e.getMessage() );
			}
		}
		return rlogin.result;
	}

	/**
	 * Blocking counterpart of sendToWall, with the same lock-before-post handshake as login_gt; it
	 * returns false if sendToWall threw or the wait was interrupted first.
	 */
	public boolean sendToWall_gt(
			HashMap<String, String> values, int[] imageData, int imageWidth,
			int imageHeight) {
		RunnableSendToWall rstw = new RunnableSendToWall( values, imageData, imageWidth, imageHeight );
		synchronized (rstw) {
			activity.runOnUiThread( rstw );
			try {
				rstw.wait();
			} catch (InterruptedException e) {
				Logger.info("[NetworkAdapter] sendToWall_gt wait() exeption: " + e.getMessage() );
			}
		}
		return rstw.result;
	}


	/**
	 * @return true if this adapter don't need to make login via multiplarer's
	 *         server
	 */
	public boolean getSocnetNoLoginFlag() {
		// Default: this adapter logs in through the multiplayer server.
		return false;
	}


	/**
	 * sets whether this adapter needs to make login via multiplarer's server
	 */
	public boolean setSocnetNoLoginFlag( boolean value ) {
		// Default ignores value and reports false; adapters that support the flag override it.
		return false;
	}

	/**
	 * return the abstract integer flags of given network adapter
	 *
	 * @return the flags of this adapter
	 */
	abstract public int getFlags();

	/**
	 * Invokes login of current snad social network.
	 *
	 * @param authenticate_server
	 *            - url to our authentication server
	 */
	abstract public boolean login(String authenticate_server);


	/**
	 * Invokes logout of current snad social network.
	 */
	abstract public boolean logout();

    /**
     * Unregister current player from game.
     */
	public boolean unregister() { return false; };
	
	/**
	 * Return true is user is logged into current social network
	 */
	abstract public boolean isLogged();

	/**
	 * perform actions that must be executed on application resume
	 */
	public void onResume() {
	}

	/**
	 * perform actions that must be executed on onActivityResult
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * returns access token if any or "" no access token is acquired
	 * @return access token if it stored for client for later usage, otherwise "" will be returned
	 */
	public String getAccessToken() { return ""; }

	/**
	 * query a logs in user's friends.
	 * <br>should be initiated after log in into social network.<br>
	 * after obtaining friends list of users JNI event nativeOnFriendsRequestComplete should be called
	 * @return true if a query was initiated, false otherwise
	 */
	abstract public boolean queryFriends();
	
	/**
	 * query user Social leaderboard.<br>
	 * after obtaining friends list of users JNI event should be called
	 * @return true if a query was initiated, false otherwise
	 */
	public boolean querySocialLeaderboard(){
		return false;
	}

	/**
	 * returns friends Social rating.
	 * @return packed leaderboard, "" if there is none
	 */
	public String getSocialLeaderboard(){
		return "";
	}

	/**
	 * Default stubs in this group return false until a subclass implements the check or post.
	 */
	public boolean checkUID(String uid) {
		return false;
	}

	public boolean checkUserExsitence(String api, String uid, String sign) {
		return false;
	}

	public boolean postSocialScore(int score) {
		return false;
	}


  /**
   * Default ignores the state; getSocialMessagesState then reports false.
   */
  public void setSocialMessagesState(boolean state) {
  };

  public boolean getSocialMessagesState() {
  	return false;
  };



	/**
	 * send request to get users profiles
	 * @param uids comma separated list of uid
	 * @return true if a request was successfully initiated
	 */
	abstract public boolean requestUsersProfiles( String uids, long request_id );

	/**
	 * reset logged state and reflect logout event for social network
	 */
	abstract public void deInit();

	/**
	 * The boolean selects the request meant for the app-requests dialog; getSocialRequestString
	 * always passes true.
	 */
	abstract public HashMap<String, String> getSocialRequest( boolean for_apprequests_dialog );

	/**
	 * Remove SocialRequest.
	 */
	public boolean removeSocialRequest( HashMap<String, String> values ) {
		return false;
	};
	
	/**
	 * Flattens getSocialRequest(true) into alternating keys and values, for example a map {a=1,
	 * b=2} becomes a 4-element array holding a, 1, b, 2. Pair order follows HashMap iteration,
	 * which is unspecified. A null or empty map yields an empty array.
	 */
	public String[] getSocialRequestString() {
		HashMap<String, String> params = getSocialRequest( true );
		if (params == null) return new String[0];
		if (params.size() == 0) return new String[0];

		Logger.info("[NetworkAdapter] getSocialRequest map size: " + params.size());
		// Two slots per entry, filled by the i++ pair in the loop, so the array is exactly full
		// when the loop ends.
		String[] ret_array = new String[params.size() * 2];
		Set<String> key_set = params.keySet();
		int i = 0;
		for (String key : key_set) {
			String val = params.get(key);
			Logger.info("[NetworkAdapter] getSocialRequest key: " + key);
			Logger.info("[NetworkAdapter] getSocialRequest value: " + val);
			ret_array[i++] = key;
			ret_array[i++] = val;
		}
		
		Logger.info("[NetworkAdapter] getSocialRequest array: " + ret_array.toString());
		return ret_array;
	}
	
	abstract public String getTargetUrl();
	abstract public boolean inviteFriend(String uid, String message) ;
	/** Posts to the wall; sendToWall_gt runs it on the UI thread. */
	abstract public boolean sendToWall(HashMap<String, String> values, int[] imageData, int imgWidth, int imgHeight);

	/** Send Achievement into SocNet */
	public boolean sendAchievement(HashMap<String, String> values) {
		return false;
	};

	/**
	 * SendScore into leaderboard.
	 *
	 * @param scoreValue overall player score
	 * @param score_multiplier string with score multiplier (e.g."x2")
	 * @return true if a request was successfully initiated
	 */
	public boolean sendScore(String score_multiplier, int scoreValue) { return false; };

	/**
	 *    Show AppRequest's invite dialog from SNAD
	 *   @return true if a request was successfully initiated
	 */
	public boolean showInviteFriends(String message, String to ) {
		return false;
	}

	/**
	 * show LeaderBoard dialog from SNAD.
	 */
	public boolean showLeaderboards(){
		return false;
	}
	 
	/**
	 * show Achievments dialog from SNAD.
	 */
	public boolean showAchievments() {
		return false;
	}
	
	/**
	 * show Settings dialog from SNAD.
	 */
	public boolean showSettings() {
		return false;
	}

	/**
	 * return true if the network supports settings, false otherwise
	 * @return true if the socnet supports settings
	 */
	public boolean canShowSettings() {
		return false;
	}
	
	/**
	 * Synchronize local achievements with SNAD.
	 */
	public boolean syncAchievements(String achievements) {
		return false;
	};
	
	/**
	 * Returns game Requests.
	 */
	public String getRequests() {
		return null;
	};
    
	/**
	 * Query game Requests.
	 */
	
	public boolean queryRequests() {
    	return false;
  };

	public boolean checkUserFriendsPermission() {
		return false;
	}

	public boolean queryUserFriendsPermission() {
		return false;
	}

	public boolean isUserFriendsPermissionSupported() {
		return false;
	}

	public boolean isFanClubAvailable( int id ) {
		return false;
	}

	public boolean loginFanClub( int id ) {
		return false;
	}

	public boolean getRecommended() {
		return false;
	}

	public void setFanClubUrl(String url) { fanClubUrl = url;}

	public void setAppID( String appID) { this.appID = appID; }

	// --------- JNI Event ---------------
	public native void nativeNotifyLogout();

	/**
	 * Replaces null token, auth params and game info with "" so the native callback gets strings.
	 * userProfile is passed as is, and the locals shadow the fields of the same names.
	 */
	protected void onLoginComplete() {
		String accessToken = this.accessToken == null ? "" : this.accessToken;
		String packed_auth_params = this.packed_auth_params == null ? "" : this.packed_auth_params;
		String gameInfo = this.gameInfo == null ? "" : this.gameInfo;
		onAdapterLoginComplete( userProfile, accessToken, packed_auth_params, gameInfo );
	}

	protected void onLoginError( int errorCode ) {
		onAdapterLoginError( errorCode );
	}

	/**
	 * Throws if friendsProfiles is still null, before anything reaches native code.
	 */
	protected void onQueryFriendsComplete() {
		Logger.debug( "[NetworkAdapter] onQueryFriendsComplete() Total " + friendsProfiles.size() + " friends" );
		onAdapterFriendsRequestComplete();
	}

	protected void onQueryFriendsError( int errorCode ) {
		onAdapterFriendsRequestError( errorCode );
	}


	/**
	 * Lets subclasses tell native code to reload the friends list.
	 */
	protected void refreshFriends() { onAdapterFriendsRefresh(); }

	/**
	 * Delegates to the factory's static setting, so every adapter gives the same answer.
	 */
	public boolean useDevServer() {
		return NetworkFactory.useDevServer();
	};

	public static String md5( final String s ) {
		return ACountryUtils.md5( s );
	}

	/**
	 * Serializes one profile to JSON text for the native login callback.
	 */
	public String packUserProfileToString( UserProfile user_profile ) {
		return UserSerializer.toJSON( user_profile );
	}

	public String packUserProfiles( List<UserProfile> users_profiles ) {
		return UserSerializer.toJSON( users_profiles );
	}

	/**
	 * Uses toString to label log lines, so messages from different adapter instances can be told
	 * apart.
	 */
	private String printAdapterID() { return this.toString(); }

	/**
	 * Integer division plus one; for example 250 friends give 250/100+1 = 3 pages (0–99, 100–199,
	 * 200–249). Exactly 200 friends also give 3, and page 2 is then an empty list; no friends
	 * gives 1 empty page.
	 */
	public int getFriendsPageCount() {
		return friendsProfiles.size() / FRIENDS_PAGE_SIZE + 1;
	}

	/**
	 * Packs entries page_number*100 up to the next 100, clamped to the list size; for example page
	 * 1 of 150 friends covers indices 100 to 149.
	 */
	public String getFriendsPage( int page_number ) {
		int begin = page_number * FRIENDS_PAGE_SIZE;
		int end = begin + FRIENDS_PAGE_SIZE;

		try {
			// Clamping end keeps the last partial page valid. A negative page, or a begin past the
			// size, still makes subList throw, which is caught below and returns "".
			end = ((end >= friendsProfiles.size()) ? friendsProfiles.size()	: end);
			return packUserProfiles(friendsProfiles.subList(begin, end));
		} catch (IndexOutOfBoundsException e) {
			Logger.error("[NetworkAdapter] getFriendsPage error: " + e.getMessage());
		}
		return "";
	}

	/** convert list intoo string array delived by bulk_number
	 */
	public List<String> jsonArrayToListOfString( JSONArray array, int bulk_number ) throws JSONException {
		List<String> toRet = new ArrayList<String>();
		StringBuilder builder = new StringBuilder();
		int k = 0;

		for( int i = 0; i < array.length(); i++ ) {
			// Every element, the first included, is preceded by a comma, so substring(1) below
			// drops only the leading one.
			builder.append(',').append(array.getString(i));
			k++;

			if ( k >= bulk_number ) {
				toRet.add( builder.substring(1) );
				builder.delete( 0, builder.length() );
				k = 0;
			}
		}

		// Emits the final partial group; with an array length that is a multiple of bulk_number
		// the builder is already empty here.
		if ( builder.length() > 0 ) {
			toRet.add( builder.substring(1) );
		}

		return toRet;
	}


	/**
	 * swaps red and blue channels of the int pixels and encodes them as JPEG
	 *
	 * @return JPEG bytes, null if there are no pixels or a size is 0
	 */
	protected byte[] makeImage(int[] pixels, int width, int height) {

		// Zero width or height returns null; the pixel count is not checked against width*height
		// here and is left to createBitmap.
		if (pixels == null || (width == 0) || (height == 0))
			return null;

		// Rewrites the caller's array in place, swapping the red and blue bytes and keeping alpha
		// and green; for example 0xFF112233 becomes 0xFF332211. The right shift is signed, but the
		// 0xff mask removes the sign bits.
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			pixels[i] = (p & 0x000000ff) << 16 | (p & 0xff00ff00)
					| ((p >> 16) & 0xff);
		}
		Bitmap bitmap = null;
		bitmap = Bitmap.createBitmap( pixels, width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// JPEG at quality 100; JPEG has no alpha channel, so transparency in the pixels is not
		// kept.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, o);

		return o.toByteArray();
	}


	//  ------------------ JNI ---------------------

	protected synchronized void onAdapterLoginComplete( final UserProfile userProfile, final String accessToken, final String packed_auth_params, final String packed_game_info ) {
		// All callbacks below are synchronized on the adapter, but the lock covers only logging
		// and posting; the native call runs later on the game thread. Here the profile is
		// serialized to JSON inside the Runnable, on the game thread.
		Logger.info( "[NetworkAdapter] onAdapterLoginComplete [" + printAdapterID() + "]" );
		Logger.info( "[NetworkAdapter] onAdapterLoginComplete, accessToken received" );
		Logger.info( "[NetworkAdapter] onAdapterLoginComplete, packed_auth_params received" );
		Logger.info( "[NetworkAdapter] onAdapterLoginComplete, game info: " + packed_game_info );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnLoginRequestComplete( packUserProfileToString( userProfile ), accessToken, packed_auth_params, packed_game_info );
			}
		});
	}

	/**
	 * Error callbacks capture the code in a final parameter so the posted Runnable can pass it to
	 * native code later.
	 */
	protected synchronized void onAdapterLoginError( final int error_code ) {
		Logger.info("[NetworkAdapter] onAdapterLoginError [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnLoginRequestError( error_code );
			}
		});
	}

	protected synchronized void onAdapterFriendsRefresh() {
		Logger.info("[NetworkAdapter] onAdapterFriendsRefresh [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeRefreshFriends();
			}
		});
	}

	/**
	 * Reached through onQueryFriendsComplete after a subclass fills friendsProfiles; native code
	 * can then read the list through getFriendsPageCount and getFriendsPage.
	 */
	protected synchronized void onAdapterFriendsRequestComplete() {
		Logger.info("[NetworkAdapter] onAdapterFriendsRequestComplete [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnFriendsRequestComplete();
			}
		});
	}

	protected synchronized void onAdapterFriendsRequestError(final int error_code) {
		Logger.info("[NetworkAdapter] onAdapterFriendsRequestError [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnFriendsRequestError(error_code);
			}
		});
	}

	/**
	 * Completion and error reporting for wall posts is separate from the boolean that
	 * sendToWall_gt returns.
	 */
	protected synchronized void onSendToWallComplete() {
		Logger.info("[NetworkAdapter] onAdapterSendToWallComplete [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnSendToWallComplete();
			}
		});
	}

	protected synchronized void onSendToWallError(final int error_code) {
		Logger.info("[NetworkAdapter] onAdapterSendToWallError [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnSendToWallError( error_code );
			}
		});
	}

	protected synchronized void onQueryRequestsComplete() {
		Logger.info("[NetworkAdapter] onAdapterQueryRequestsComplete [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnQueryRequestsComplete();
			}
		});
	}

	protected synchronized void onQueryRequestsError(final int error_code) {
		Logger.info("[NetworkAdapter] onAdapterQueryRequestsError [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnQueryRequestsError(error_code);
			}
		});
	}

	protected synchronized void onSendAchievementComplete() {
		Logger.info("[NetworkAdapter] onAchievementComplete [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnSendAchievementComplete();
			}
		});
	}

	protected synchronized void onSendAchievementError(final int error_code) {
		Logger.info("[NetworkAdapter] onSendAchievementError [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnSendAchievementError(error_code);
			}
		});
	}

	protected synchronized void onLogoutComplete() {
		Logger.info("[NetworkAdapter] onLogoutComplete [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnLogoutComplete();
			}
		});
	}

	protected synchronized void onLogoutError(final int error_code) {
		Logger.info("[NetworkAdapter] onLogoutError [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnLogoutError(error_code);
			}
		});
	}

	protected synchronized void onUnregisterComplete() {
		Logger.info("[NetworkAdapter] onUnregisterComplete [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnUnregisterComplete();
			}
		});
	}

	protected synchronized void onUnregisterError(final int error_code) {
		Logger.info("[NetworkAdapter] onUnregisterError [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnUnregisterError(error_code);
			}
		});
	}

	protected synchronized void onSendScoreComplete() {
		Logger.info("[NetworkAdapter] onAdapterSendScoreComplete [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnSendScoreComplete();
			}
		});
	}

	protected synchronized void onSendScoreError(final int error_code) {
		Logger.info("[NetworkAdapter] onAdapterSendScoreError [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnSendScoreError(error_code);
			}
		});
	}

	protected synchronized void onInviteFriendComplete() {
		Logger.info("[NetworkAdapter] onInviteFriendComplete [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnInviteFriendComplete();
			}
		});
	}

	/**
	 * Passes the recipients and digit_sign strings through unchanged to native code.
	 */
	protected synchronized void onShowInviteFriendComplete(final String recipients, final String digit_sign) {
		Logger.info("[NetworkAdapter] onShowInviteFriendComplete [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnShowInviteFriendComplete( recipients, digit_sign );
			}
		});
	}

	protected synchronized void onShowInviteFriendError(final int response_code) {
		Logger.info("[NetworkAdapter] onShowInviteFriendError [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnShowInviteFriendError(response_code);
			}
		});
	}

	protected synchronized void onInviteFriendError(final int error_code) {
		Logger.info("[NetworkAdapter] onAdapterInviteFriendError [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnInviteFriendError(error_code);
			}
		});
	}

	/**
	 * request_id arrives as a string and is parsed with Long.parseLong on the game thread, so it
	 * must hold a decimal long, or a NumberFormatException is thrown there rather than here.
	 */
	protected synchronized void onUsersProfilesRequestComplete( final List<UserProfile> users_profiles, final String request_id ) {
		Logger.info("[NetworkAdapter] onUsersProfilesRequestComplete [" + printAdapterID() + "]" );
		// Logging an array with toString prints its type and identity hash, not the profiles.
		Logger.debug(users_profiles.toArray().toString());

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnUsersProfilesRequestComplete( packUserProfiles( users_profiles ), Long.parseLong(request_id) );
			}
		});
	}

	/**
	 * Same decimal-string requirement for request_id as onUsersProfilesRequestComplete.
	 */
	protected synchronized void onUsersProfilesRequestError(final int error_code, final String request_id) {
		Logger.info("[NetworkAdapter] onUsersProfilesRequestError [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnUsersProfilesRequestError(error_code, Long.parseLong(request_id));
			}
		});
	}

	protected synchronized void onQuerySocialLeaderboardComplete() {
		Logger.info("[NetworkAdapter] onQuerySocialLeaderboardComplete [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnQuerySocialLeaderboardComplete();
			}
		});
	}

	protected synchronized void onQuerySocialLeaderboardError(final int error_code) {
		Logger.info("[NetworkAdapter] onQuerySocialLeaderboardError [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnQuerySocialLeaderboardError(error_code);
			}
		});
	}

	protected synchronized void onCheckUserFriendsPermissionComplete() {
		Logger.info("[NetworkAdapter] onCheckUserFriendsPermissionComplete [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnCheckUserFriendsPermissionComplete();
			}
		});
	}

	protected synchronized void onCheckUserFriendsPermissionError(final int error_code) {
		Logger.info("[NetworkAdapter] onCheckUserFriendsPermissionError [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnCheckUserFriendsPermissionError(error_code);
			}
		});
	}

	protected synchronized void onQueryUserFriendsPermissionComplete() {
		Logger.info("[NetworkAdapter] onQueryUserFriendsPermissionComplete [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnQueryUserFriendsPermissionComplete();
			}
		});
	}

	protected synchronized void onQueryUserFriendsPermissionError(final int error_code) {
		Logger.info("[NetworkAdapter] onQueryUserFriendsPermissionError [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnQueryUserFriendsPermissionError(error_code);
			}
		});
	}

	/**
	 * Unlike the other callbacks, this logs the params text itself instead of the adapter label.
	 */
	protected synchronized void onRequestCreated(final String params) {
		Logger.info("[NetworkAdapter] onRequestCreated [" + params + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeOnRequestCreated( params );
			}
		});
	}

	/**
	 * Routes a logout notice to the public native method nativeNotifyLogout, on the game thread
	 * like the other callbacks.
	 */
	protected synchronized void onNotifyLogout() {
		Logger.info("[NetworkAdapter] onNotifyLogout [" + printAdapterID() + "]" );

		activity.runOnGameThreadWithContext(new Runnable() {
			@Override
			public void run() {
				nativeNotifyLogout();
			}
		});
	}

	/**
	 * Implemented in native code. These are private, so Java code reaches them only through the
	 * on... callbacks above, which always call them from the game-thread Runnable.
	 */
	private native void nativeOnLoginRequestComplete(String user_profile, String access_token, String packed_auth_parameters, String packed_game_info);
	private native void nativeOnLoginRequestError(int error_code);
	private native void nativeRefreshFriends();
	private native void nativeOnFriendsRequestComplete();
	private native void nativeOnFriendsRequestError(int error_code);
	private native void nativeOnSendToWallComplete();
	private native void nativeOnSendToWallError(int error_code);
	private native void nativeOnLogoutComplete();
	private native void nativeOnLogoutError(int error_code);
	private native void nativeOnInviteFriendComplete();
	private native void nativeOnInviteFriendError( int error_code );
	private native void nativeOnShowInviteFriendComplete(String recipients, String digit_sign);
	private native void nativeOnShowInviteFriendError( int error_code );
	private native void nativeOnUsersProfilesRequestComplete( String users_profiles, long request_id );
	private native void nativeOnUsersProfilesRequestError( int error_code, long request_id );
	private native void nativeOnSendAchievementComplete();
	private native void nativeOnSendAchievementError(int error_code);
	private native void nativeOnQueryRequestsComplete();
	private native void nativeOnQueryRequestsError(int error_code);
	private native void nativeOnCheckUserFriendsPermissionComplete();
	private native void nativeOnCheckUserFriendsPermissionError(int error_code);
	private native void nativeOnQueryUserFriendsPermissionComplete();
	private native void nativeOnQueryUserFriendsPermissionError(int error_code);
	private native void nativeOnQuerySocialLeaderboardComplete();
	private native void nativeOnQuerySocialLeaderboardError(int error_code);
	private native void nativeOnUnregisterComplete();
	private native void nativeOnUnregisterError(int error_code);
	private native void nativeOnSendScoreComplete();
	private native void nativeOnSendScoreError(int error_code);
	private native void nativeOnRequestCreated(String params);
}
