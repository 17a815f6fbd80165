/*
 * Connects the game's social-network layer to Facebook through the SDK and a shared delegate.
 * Login runs as a chain of asynchronous steps: the delegate signs in, the own profile is fetched,
 * then an optional signature request, then a location request and a tracking-id task whose end
 * calls onLoginComplete, which in turn fetches the app namespace. Friends are fetched page by
 * page, with every page routed through onFriendsRequestExecute into the shared friendsProfiles
 * list. Incoming app requests are parsed into a four-level map (sender id, type, name, request id)
 * that getRequests flattens to JSON and removeSocialRequest checks before a delete is sent.
 * sendToWall and sendAchievement post Open Graph actions or open a game request dialog.
 */
package com.ralvanex.acountry.socnetapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.internal.WebDialog;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.GameConfig;
import com.ralvanex.acountry.Globals;
import com.ralvanex.acountry.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods return at once and report their outcome later through the base class on* callbacks.
 * Callers must therefore wait for those callbacks rather than read state such as userProfile,
 * friendsProfiles or apprequests straight after the call.
 */
public class FacebookAdapter extends NetworkAdapter
{
	/**
	 * FACEBOOK_KEY and APPID_VALUE name the shared-preferences section and key under which
	 * setAppID keeps the last app id. APPID_DEFAULT is what the read returns when nothing is
	 * stored, which is how a first run is told apart from a changed id.
	 */
	private static final String FACEBOOK_KEY = "facebook_adapter";
	private static final String APPID_VALUE = "app_id";
	private static final String APPID_DEFAULT = "";

	/**
	 * Holds the app namespace read by fetchCanvas. It stays null until that request succeeds, and
	 * the "opengraph" branch of sendToWall refuses to post while it is null or empty.
	 */
	private String facebook_app_canvas;
	/**
	 * A new instance is made for every queryFriends call. Its results come back tagged as a first
	 * friends page, so they reset the friends list before any later pages are appended.
	 */
	private ProfileRequestTask friends_request_task;
	/**
	 * Created in login before the delegate is asked to sign in, because mLoginListener.onComplete
	 * runs "me" on this object as the next step of the login chain.
	 */
	private ProfileRequestTask user_profile_task;
	/**
	 * Set by login. Read only when the "facebook_return_token_as_auth" config flag is off, and
	 * then only if it is non-empty, in which case a signature URL is built from it after the own
	 * profile arrives.
	 */
	private String authenticate_server_url;

	/**
	 * Four nested maps keyed by sender user id, then request type, then request name, then request
	 * id. The innermost map holds the optional "data", "kt_track_inr" and "kt_u" strings.
	 * parseApprequestsResponse replaces the whole map on every query.
	 */
	HashMap<String, Object> apprequests;

	/**
	 * Receives the result of every delegate login started by login or by the re-login in
	 * ProfileRequestTask. Each path first resets the delegate's last-login state.
	 */
	private  FacebookDelegate.LoginListener mLoginListener = new FacebookDelegate.LoginListener()
	{
		@Override
		public void onComplete() {
			FacebookDelegate.resetLastLoginState();
			Logger.info("[FACEBOOK] login complete");
			// A successful sign-in is not reported here. It only starts the own-profile request,
			// and onLoginComplete is reached later, at the end of the profile, location and
			// tracking-id chain.
			user_profile_task.execute("me");
		}

		@Override
		public void onError(final int _error) {
			FacebookDelegate.resetLastLoginState();
			Logger.error("[FACEBOOK] Login facebook error: " + _error);

      // Posting with a 1 ms delay through a Handler bound to the calling thread's looper makes
      // onLoginError run only after this delegate callback has returned, not from inside it.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          onLoginError(_error);
        }
      }, 1);
		}

		@Override
		public void onCancel() {
			FacebookDelegate.resetLastLoginState();
			Logger.error("[FACEBOOK] Login facebook cancel");

      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          // A cancelled login is reported to the base class as a login error with the
          // dialog-cancelled code.
          onLoginError(sqc_network_error_dialog_canceled);
        }
      }, 1);
		}
  };

	/**
	 * apprequests starts as an empty map, so getRequests returns "[]" until a query has filled it.
	 */
	public FacebookAdapter(ACountryBase _activity, NetworkFactory _factory) {
		super(_activity, _factory);

		Logger.info("[FACEBOOK] create adapter");

		apprequests = new HashMap<>();
   }
	
	/**
	 * Builds a token from two MD5 hex digests joined together: the first hashes the user id
	 * followed by DAY_OF_YEAR times MILLISECOND, the second hashes the first digest followed by a
	 * constant string. For user "abc" on day 10 at millisecond 250, the first digest is
	 * md5("abc2500"). The product is at most 366 × 999, so it cannot overflow. Because the time is
	 * part of the input, repeated calls for the same id usually give different tokens. A null or
	 * empty id returns an empty string.
	 */
	private String generateInviteToken(String _user_id) {

		if (_user_id == null || TextUtils.isEmpty(_user_id)) {
			return new String();
		}

		Calendar myCal = Calendar.getInstance();
		int DayOfYear = myCal.get(Calendar.DAY_OF_YEAR);
		int Millisecond = myCal.get(Calendar.MILLISECOND);
		String hmd5Value = md5(String.format(Locale.ROOT, "%s%d", _user_id, (DayOfYear*Millisecond)));
		String kmd5Value = md5(String.format(Locale.ROOT, "%s%s", hmd5Value, "INVITE_TOKEN_SALT_PLACEHOLDER"));
		return String.format(Locale.ROOT, "%s%s", hmd5Value, kmd5Value);
	}
	
	/**
	 * Produces a query string such as "?type=invite&name=invite_friend_direct&client=T" for token
	 * T. parseApprequestsResponse reads back exactly these type, name and client parameters when
	 * the request returns. A null or empty id gives an empty string, which callers check before
	 * attaching it.
	 */
	private String generateInviteData(String invite_id) {

		if (invite_id == null || TextUtils.isEmpty(invite_id)) {
			return new String();
		}

    String inviteData = null;
    inviteData = String.format(Locale.ROOT, "?type=invite&name=invite_friend_direct&client=%s", invite_id);
		Logger.info("[FACEBOOK] invite data " + inviteData);
		return inviteData;
	}
	
	/**
	 * Flattens the nested map into a JSON array with one inner array per stored request. Each
	 * inner array holds seven single-key objects at fixed positions 0 to 6: user_id, type, name,
	 * id, data, kt_track_inr, kt_u. The order of the requests follows HashMap iteration and is not
	 * stable. An empty or null map gives "[]".
	 */
	@Override
  public String getRequests() {
	  JSONArray return_requests = new JSONArray();
	  if (apprequests == null) {
	    Logger.info("[FACEBOOK] getRequests apprequests is null");
	    return return_requests.toString();
	  }
    if (apprequests.isEmpty()) {
      Logger.info("[FACEBOOK] getRequests apprequests is empty");
      return return_requests.toString();
    }else {
      Logger.info("[FACEBOOK] getRequests size " + apprequests.size());
    }

	  // A JSONException stops the walk, and the requests already added are still returned.
	  try {
	    // App requests
      Iterator<Map.Entry<String, Object>> it_requests = apprequests.entrySet().iterator();
      int index_requests = 0;
      while (it_requests.hasNext()) {
        Map.Entry<String, Object> requests = it_requests.next();                    
          String user_id = requests.getKey();
        // The unchecked casts depend on every value at each level being a HashMap, which
        // parseApprequestsResponse guarantees for the maps it builds.
        HashMap<String, Object> requests_user_id = (HashMap<String, Object>)requests.getValue();
          Iterator<Map.Entry<String, Object>> it_user_id = requests_user_id.entrySet().iterator();
          while (it_user_id.hasNext()) {
              Map.Entry<String, Object> request_user_id = it_user_id.next();                   
              String type = request_user_id.getKey();
            HashMap<String, Object> requests_type = (HashMap<String, Object>)request_user_id.getValue();
              Iterator<Map.Entry<String, Object>> it_type = requests_type.entrySet().iterator();
              while (it_type.hasNext()) {
                  Map.Entry<String, Object> request_type = it_type.next();                   
                String name = request_type.getKey();
              HashMap<String, Object> requests_name = (HashMap<String, Object>)request_type.getValue();
                  Iterator<Map.Entry<String, Object>> it_name = requests_name.entrySet().iterator();

                  while (it_name.hasNext()) {
                      Map.Entry<String, Object> request_name = it_name.next();                   
                    String requestId = request_name.getKey();
                    HashMap<String, Object> requests_requestId = (HashMap<String, Object>)request_name.getValue();
                      if (requestId != null) {
                        // An optional field that was never stored comes back as null. org.json's
                        // put with a null value stores nothing, so that position becomes an empty
                        // object, for example {} instead of {"data":"X"}.
                        String data = (String) requests_requestId.get("data");

                        JSONObject user_id_json = new JSONObject();
                        user_id_json.put("user_id", user_id);
                        
                        JSONObject type_json = new JSONObject();
                        type_json.put("type", type);
                        
                        JSONObject name_json = new JSONObject();
                        name_json.put("name", name);

                        JSONObject id_json = new JSONObject();
                        id_json.put("id", requestId);

                        JSONObject data_json = new JSONObject();
                        data_json.put("data", data);

                        String kt_track_inr = (String) requests_requestId.get("kt_track_inr");
                        JSONObject kt_track_inr_json = new JSONObject();
                        kt_track_inr_json.put("kt_track_inr", kt_track_inr);

                        String kt_u = (String) requests_requestId.get("kt_u");
                        JSONObject kt_u_json = new JSONObject();
                        kt_u_json.put("kt_u", kt_u);

                        JSONArray request = new JSONArray();
                        request.put(0, user_id_json);
                        request.put(1, type_json);
                        request.put(2, name_json);
                        request.put(3, id_json);
                        request.put(4, data_json);
                        request.put(5, kt_track_inr_json);
                        request.put(6, kt_u_json);
                        return_requests.put(index_requests++, request);
                      }
                  }
              }
          }
      }
  } catch (JSONException e) {
      Logger.error("[FACEBOOK] getRequests error:" + e.toString());
  }
	  return return_requests.toString();
  }

	@Override
  public boolean queryRequests() {
	  if (isLogged() == false) {
	    return false;
	  }


    // get access token
    AccessToken accessToken = AccessToken.getCurrentAccessToken();

    if (accessToken == null) {                  
    return false;
    }
    
    Bundle params = new Bundle();
    onRequestCreated("me/apprequests");
    GraphRequest requests_request = new GraphRequest(accessToken, "me/apprequests", params, HttpMethod.GET, new GraphRequest.Callback() {
      @Override
      public void onCompleted(GraphResponse response) {
        Logger.info("[FACEBOOK] fetchAppRequest onCompleted with response");

        JSONObject responseJSON = response.getJSONObject();
        FacebookRequestError error = response.getError();

        if (error == null && responseJSON != null) {                           
          // The map is rebuilt before completion is reported, so a getRequests call made from the
          // completion handler already sees the new requests.
          parseApprequestsResponse(responseJSON);
          onQueryRequestsComplete();
        }else {
          Logger.error("[FACEBOOK] fetchAppRequest error fetching apprequests");
          onQueryRequestsError(sqc_network_error_socnet_error);
        }
      }
    });
    requests_request.executeAsync();    

    return true;
  }
  
	@Override
	public void setAppID(String _app_id) {

		super.setAppID(_app_id);

    String old_app_id = activity.getSharedPrefs().getString(FACEBOOK_KEY, APPID_VALUE, APPID_DEFAULT);
    boolean app_id_changed = false;

    if (old_app_id.compareTo(appID) != 0) {
      if (old_app_id.compareTo(APPID_DEFAULT) != 0) {
        app_id_changed = true;
      }
    }

    activity.getSharedPrefs().setString(FACEBOOK_KEY, APPID_VALUE, appID);
    ACountry.facebookDelegate.setAppID(_app_id, app_id_changed);
	}

	@Override
	public boolean isLogged() {
	  return ACountry.facebookDelegate.isLogged();
	}

	@Override
	public boolean login(String _authenticate_server_url) {

		Logger.info("[FACEBOOK] start login");
		user_profile_task = new ProfileRequestTask();
		authenticate_server_url = _authenticate_server_url;

    ACountry.facebookDelegate.login(mLoginListener, useDevServer());

	  return true;
	}

	@Override
  public String getAccessToken() {

    String last_token;
    boolean return_token_as_auth = GameConfig.getSocNetAdapterPreferences("fb", useDevServer()).getBoolean("facebook_return_token_as_auth");

    if (return_token_as_auth) {
      AccessToken accessToken = ACountry.facebookDelegate.getCurrentAccessToken();

      if (accessToken != null) {
        last_token = accessToken.getToken();
      } else {
        last_token = "";
      }

    } else {
      if (accessToken != null) {
        last_token = accessToken;
      } else {
        last_token = "";
      }
    }

    return last_token;
  }

	@Override
	public boolean logout() {

		Logger.info("[FACEBOOK] start logout");

	  AccessToken session = AccessToken.getCurrentAccessToken();

	    if (session != null) {
        ACountry.facebookDelegate.logout();
	      onLogoutComplete();
	    }else {
	      onLogoutError(Globals.sqc_network_error_general_failure);
	    }

	  return true;
	}

	@Override
  public void onLoginComplete() {
    Logger.info("[FACEBOOK] login complete");
    super.onLoginComplete();
    fetchCanvas();
  }

	/**
	 * Sends a GET on the app's own node, whose path is the token's application id, and keeps its
	 * "namespace". Without a token it does nothing. On failure the previous namespace value is
	 * kept.
	 */
	public void fetchCanvas() {

	  // get access token
    AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();

	  if (currentAccessToken == null) {					
		  return;				
		}
	  
		Bundle params = new Bundle();
    onRequestCreated("fetchCanvas");
    GraphRequest request = new GraphRequest(currentAccessToken, currentAccessToken.getApplicationId(), params, HttpMethod.GET, new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse response) {
          Logger.info("[FACEBOOK] fetch app canvas onCompleted");

          JSONObject responseJSON = response.getJSONObject();
          FacebookRequestError error = response.getError();

          if (error != null || responseJSON == null) {
            Logger.error("[FACEBOOK] fetchAppRequest error fetching apprequests");
          } else {
            // optString returns "" rather than null for a missing field, so the length check below
            // is what detects an absent namespace.
            facebook_app_canvas = responseJSON.optString("namespace");
            
            if (facebook_app_canvas == null
                || facebook_app_canvas.length() == 0) {
              Logger.error("[FACEBOOK] fetch app canvas, canvas is empty");
            }
          }
        }
    });
    request.executeAsync();
  }


  /**
   * Replaces apprequests before parsing, so a response without "data" leaves the map empty. A
   * request is kept only if it has a non-empty id, an application whose id equals the current
   * token's app id, a sender with a non-empty id, and non-empty data whose query has both type and
   * name. A request that fails any of these checks is skipped without affecting the others.
   */
  public void parseApprequestsResponse(JSONObject a_jData) {
	  apprequests = new HashMap<>();

      JSONArray requestArray = null;

      //Attach app requests if any
      try {
        requestArray = a_jData.getJSONArray("data");
      } catch (JSONException e2) {
        Logger.error("[FACEBOOK] fetchAppRequest getJSONArray(\"data\"): "
            + e2.getMessage());
        return;
      }
      Logger.info("[FACEBOOK] fetchAppRequest jsonArray data: "
          + requestArray.toString());

      int n = requestArray.length();
      for (int i = 0; i < n; ++i) {

        JSONObject request = null;
        // get one request
        try {
          request = requestArray.getJSONObject(i);
        } catch (JSONException e1) {
          Logger.error("[FACEBOOK] fetchAppRequest error get request: "
              + e1.getMessage());
          continue;
        }

        try {
          Logger.info("[FACEBOOK] fetchAppRequest request: " + request.toString());
          // get request parts:
          String requestId = request.optString("id");
          String fromUserId;
          
          JSONObject application;
          JSONObject fromUserIdDict;

          if (requestId.length() == 0) {
            Logger.verbose("[FACEBOOK] fetchAppRequest requestId(id) is empty");
            continue;
          }

          application = request.optJSONObject("application");
          if (application == null) {
            Logger.verbose("[FACEBOOK] fetchAppRequest appDict(application) is empty");
            continue;             
          }else {
            Logger.verbose("[FACEBOOK] fetchAppRequest appDict(application): " + application.toString());
          }

          String appId = application.optString("id");
          if (appId.length() == 0) {
            Logger.verbose("[FACEBOOK] fetchAppRequest appDict(id) is empty");
            continue;
          }else {
            Logger.verbose("[FACEBOOK] fromUserId appDict(id): " + appId.toString());
          }

          AccessToken accessToken = AccessToken.getCurrentAccessToken();
          // With no current token this call throws. The broad catch at the end of the loop then
          // skips the entry, so no requests are kept.
          if (appId.compareTo(accessToken.getApplicationId()) != 0) {
            continue;
          }

          fromUserIdDict = request.optJSONObject("from");
          if (fromUserIdDict == null) {
            Logger.verbose("[FACEBOOK] fromUserId fromUserIdDict is empty");
            continue;
          }else {
            Logger.verbose("[FACEBOOK] fetchAppRequest fromUserIdDict: " + fromUserIdDict.toString());
          }

          fromUserId =  fromUserIdDict.optString("id");
          if (fromUserId.length() == 0) {
            Logger.verbose("[FACEBOOK] fetchAppRequest fromUserId(id) is empty");
            continue;
          }else {
            Logger.verbose("[FACEBOOK] fetchAppRequest fromUserId(id): " + fromUserId.toString());
          }

          String data =  request.optString("data");
          if (data.length() == 0) {
            Logger.verbose("[FACEBOOK] fetchAppRequest request(data) is empty");
            continue;
          }else {
            Logger.verbose("[FACEBOOK] fetchAppRequest request(data): " + data.toString());
          }

          // The prefix gives the stored string a full URL form so Uri can read its query. Data
          // "?type=gift&name=coins&client=X" gives type "gift", name "coins" and client "X". Data
          // with no "?" part, such as "hello", gives a null type, and the request is skipped.
          String trimData = "http://localhost/" + data;
          Uri uri = Uri.parse(trimData);
          String stype = uri.getQueryParameter("type");
          String sname = uri.getQueryParameter("name");
          String sclient_data = uri.getQueryParameter("client");
          String kt_track_inr = uri.getQueryParameter("kt_track_inr");
          String kt_u = uri.getQueryParameter("kt_u");

          if (stype == null) {
            Logger.verbose("[FACEBOOK] fetchAppRequest type is empty");
            continue;
          }

          if (sname == null) {
            Logger.verbose("[FACEBOOK] fetchAppRequest name is empty");
            continue;
          }
          
          Logger.verbose("[FACEBOOK] fetchAppRequest type: " + stype);
          Logger.verbose("[FACEBOOK] fetchAppRequest name: " + sname);

          // Each level is created on first use. Two requests with the same sender, type, name and
          // id share one inner map, and fields present in the later one overwrite the earlier
          // values.
          HashMap<String, Object> userIdRequests = (HashMap<String, Object>)apprequests.get(fromUserId);
          if (userIdRequests == null) {
            userIdRequests = new HashMap<>();
            apprequests.put(fromUserId, userIdRequests);
            Logger.verbose("[FACEBOOK] userRequests is empty");
          }
          HashMap<String, Object> typeRequests = (HashMap<String, Object>)userIdRequests.get(stype);
          if (typeRequests == null) {
            typeRequests = new HashMap<>();
            userIdRequests.put(stype, typeRequests);
            Logger.verbose("[FACEBOOK] typedRequests is empty");
          }
          HashMap<String, Object> nameRequests = (HashMap<String, Object>)typeRequests.get(sname);
          if (nameRequests == null) {
            nameRequests = new HashMap<>();
            typeRequests.put(sname, nameRequests);
            Logger.verbose("[FACEBOOK] namedRequests is empty");
          }
          HashMap<String, Object> idRequests = (HashMap<String, Object>)nameRequests.get(requestId);
          if (idRequests == null) {
            idRequests = new HashMap<>();
            nameRequests.put(requestId, idRequests);
            Logger.verbose("[FACEBOOK] idRequests is empty");
          }

          // The client value is stored under "data", the key that getRequests reads back as the
          // request payload.
          if (sclient_data != null) {
            Logger.verbose("[FACEBOOK] get client_data from request: " + sclient_data);
            idRequests.put("data", sclient_data);
          }

          if (kt_track_inr != null) {
            Logger.verbose("[FACEBOOK] get kt_track_inr from request: " + kt_track_inr);
            idRequests.put("kt_track_inr", kt_track_inr);
          }

          if (kt_u != null) {
            Logger.verbose("[FACEBOOK] get kt_u from request: " + kt_u);
            idRequests.put("kt_u", kt_u);
          }
          

          Logger.verbose("[FACEBOOK] added apprequest, fromUserId: " + fromUserId + " / type: " + stype + " / name: " + sname + " / requestId: " + requestId);
          Logger.verbose("[FACEBOOK] apprequests size is : " + apprequests.size());

        } catch (Exception e) {
          Logger.verbose("[FACEBOOK] fetchAppRequest error parse request: "
              + e.getMessage());
        }

      }                               
  }

	@Override
  public HashMap<String,String> getSocialRequest(boolean resetAfter) {
    return ACountry.facebookDelegate.getSocialRequest(resetAfter);
  }

	@Override
  public String getTargetUrl() {
    return ACountry.facebookDelegate.getTargetUrl();
  }

	/**
	 * Returns false when there is nothing stored, no profile or user id, or no matching request
	 * with fields. Returns true both after a delete is issued and when the input is rejected, that
	 * is a sender id starting with '-' or a missing type, name or id. The local map is not
	 * changed, so the request stays visible to getRequests until the next queryRequests rebuilds
	 * it.
	 */
	@Override
  public boolean removeSocialRequest(HashMap<String,String> request) {
	  if(apprequests == null) {
      Logger.info("[FACEBOOK] removeSocialRequest is null");
      return false;
    }
	  if(apprequests.isEmpty()) {
      Logger.info("[FACEBOOK] removeSocialRequest is empty");
      return false;
    }
	  if (getUserProfile() == null) {
        Logger.error("[FACEBOOK] removeSocialRequest getUserProfile is empty");
      return false;
    }
	  if(getUserProfile().userID == null) {
      Logger.error("[FACEBOOK] removeSocialRequest userId is null");
      return false;
    }
	  
	  String fromUserId =  ""; 
		fromUserId = request.get("user_id");

    if (fromUserId.length() > 0) {
      if (fromUserId.charAt(0) == '-') {
        Logger.error("[FACEBOOK] removeSocialRequest fromUserId invalid, removeSocialRequest fail: " + fromUserId);

        return true;
      }
    }
		
    String stype = request.get("type");
    if (stype == null) {
      Logger.error("[FACEBOOK] removeSocialRequest type is null");
      return true;
	  }
    Logger.info("[FACEBOOK] removeSocialRequest type: " + stype);

    String sname = request.get("name");
    if (sname == null) {
      Logger.error("[FACEBOOK] removeSocialRequest name is null");
      return true;
	  }
    Logger.info("[FACEBOOK] removeSocialRequest name: " + sname);
	  
    String requestId = request.get("id");
    if (requestId == null) {
      Logger.error("[FACEBOOK] removeSocialRequest request id is null");
      return true;
	  }

    // The lookup follows the same sender, type, name and request id path that
    // parseApprequestsResponse built, and stops with false at the first missing or empty level.
    HashMap<String, Object> userIdRequests = (HashMap<String, Object>)apprequests.get(fromUserId);
    if (userIdRequests == null) {
      Logger.error("[FACEBOOK] removeSocialRequest requests is null");
      return false;
    }
    HashMap<String, Object> typeRequests = (HashMap<String, Object>)userIdRequests.get(stype);
    if (typeRequests == null) {
      Logger.error("[FACEBOOK] removeSocialRequest typedRequests is null");
      return false;
    }
    HashMap<String, Object> nameRequests = (HashMap<String, Object>)typeRequests.get(sname);
    if (nameRequests == null) {
      Logger.error("[FACEBOOK] removeSocialRequest namedRequests is null");
      return false;
    }
    if (nameRequests.size() == 0) {
      Logger.error("[FACEBOOK] removeSocialRequest namedRequests size is 0");
      return false;
    }
    HashMap<String, Object> idRequests = (HashMap<String, Object>)nameRequests.get(requestId);
    if (idRequests == null) {
      Logger.error("[FACEBOOK] removeSocialRequest idRequests is null");
      return false;
    }
    if (idRequests.size() == 0) {
      Logger.error("[FACEBOOK] removeSocialRequest idRequests size is 0");
      return false;
    }

    ArrayList<String> request_ids = new ArrayList<>();
    request_ids.add(requestId);
    // A null sender means the delete targets the bare request id node.
    removeAppRequest(request_ids, null);

	  return true;
  }

  /**
   * Sends one DELETE per id, using the path "id_sender" when a sender is given: id "123" with
   * sender "456" gives "123_456". Without a token nothing is sent. Results are only logged, and no
   * base-class callback is made.
   */
  private void removeAppRequest(ArrayList<String> request_ids, String fromUserId) {
    
     AccessToken session = AccessToken.getCurrentAccessToken();

      if (session == null) {
        Logger.error("[FACEBOOK] fetchAppRequest getActiveSession() == null !");
        return;
      }

      for(String requestId : request_ids) {
        
      if (fromUserId != null) {
        requestId = String.format(Locale.ROOT, "%s_%s", requestId, fromUserId);
      }
      Bundle params = new Bundle();
      
      onRequestCreated("removeAppRequests");
      GraphRequest request = new GraphRequest(session, requestId, params, HttpMethod.DELETE, new GraphRequest.Callback() {
          @Override
          public void onCompleted(GraphResponse response) {
            FacebookRequestError error = response.getError();
            if (error == null) {
              Logger.info("[FACEBOOK] fetchAppRequest onCompleted with response: " + response);
              
              Logger.info("[FACEBOOK] onCompleted delete apprequest");
            }else {
              Logger.error("[FACEBOOK] delete apprequest error");
            }
          }
      });
      request.executeAsync();
      }
  }
	
	
	@Override
	public boolean queryFriends() {
		Logger.debug("[FACEBOOK] query friends..");
		friends_request_task = new ProfileRequestTask();
		friends_request_task.execute("me/friends");
		return true;
	}

	@Override
	public boolean isUserFriendsPermissionSupported() {
		Logger.debug("[FACEBOOK] isUserFriendsPermissionSupported");
		return true;
	}
	
	@Override
	public boolean checkUserFriendsPermission() {
		Logger.debug("[FACEBOOK] checkUserFriendsPermission");
		checkUserFriendsPermissionComplite();
		return true;
	}
	
	@Override
  public boolean queryUserFriendsPermission() {
	  Logger.debug("[FACEBOOK] queryUserFriendsPermission");
    ACountry.facebookDelegate.requestReadPermissions(new FacebookDelegate.LoginListener() {
      @Override
      public void onComplete() {
        onQueryUserFriendsPermissionComplete();
      }

      @Override
      public void onError(final int _error) {
        onQueryUserFriendsPermissionError(_error);
      }

      @Override
      public void onCancel() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        if (accessToken == null) {
          onQueryUserFriendsPermissionError(sqc_network_error_dialog_canceled);
        }else {
          onQueryUserFriendsPermissionError(0);
        }
      }
    });

    return true;
  }

	/**
	 * A missing or expired token reports error 0 at once. Otherwise the token is refreshed first,
	 * so that the delegate's read-permission check uses up-to-date grants, and the result is
	 * reported from the refresh callback.
	 */
	public void checkUserFriendsPermissionComplite() {
		Logger.debug("[FACEBOOK] checkUserFriendsPermissionComplite");
		AccessToken accessToken = AccessToken.getCurrentAccessToken();

    if (accessToken == null || accessToken.isExpired() == true) {
    Logger.error("[FACEBOOK] accessToken isExpired ");
      onCheckUserFriendsPermissionError(0);
    }
    else {
      AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {
      @Override
      public void OnTokenRefreshed(AccessToken accessToken) {
      Logger.debug("[FACEBOOK] OnTokenRefreshed");
      if (ACountry.facebookDelegate.isReadPermissionsGranted()) {
        onCheckUserFriendsPermissionComplete();
      }
      else {
      onCheckUserFriendsPermissionError(0);
      }
      }
        
      @Override
      public void OnTokenRefreshFailed(FacebookException exception) {
      Logger.error("[FACEBOOK] OnTokenRefreshFailed " + exception.toString());  
      onCheckUserFriendsPermissionError(0);
      }
    });
    }
	}

	public void checkUserFriendsPermissionError(int _error) {
    Logger.debug("[FACEBOOK] checkUserFriendsPermissionError");
    onCheckUserFriendsPermissionError(_error);
	}

  /**
   * Reuses the paging request the SDK built and only replaces its callback. The result is tagged
   * with response_type, so onFriendsRequestExecute appends this page instead of resetting the
   * list. A raw newline right after a quote is removed from the serialized JSON before it is
   * parsed again. An error in the OTHER category maps to transport failure, and any other category
   * maps to a social-network error.
   */
  private void getNextProfiles(GraphRequest request, final int response_type) {
    onRequestCreated("getNextProfiles");
    request.setCallback(new GraphRequest.Callback() {
      @Override
      public void onCompleted(GraphResponse response) {
        Logger.info("[FACEBOOK] getNextProfiles for 100 users");
        JSONResponce _response = new JSONResponce();
        _response.setType(response_type);

        JSONObject responseJSON = response.getJSONObject();
        FacebookRequestError error = response.getError();

        if (responseJSON != null && error == null) {
          String answer = responseJSON.toString();
          if (!TextUtils.isEmpty(answer)) {
            Logger.info("[FACEBOOK] getNextProfiles request answer: " + response);

            answer = answer.replaceAll("\"\n", "\"");
            try {
              _response.setJSONObject(new JSONObject(answer));
              GraphRequest next_request = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
              if (next_request != null) {
                _response.setNextPageRequest(next_request);
              }
            } catch (JSONException e) {
              _response.setErrorCode(sqc_network_error_json_parse_error);
              Logger.error("[FACEBOOK] getNextProfiles response replace error: " + e.getMessage());
            } catch (FacebookException e) {
              _response.setErrorCode(sqc_network_error_socnet_error);
              Logger.error("[FACEBOOK] getNextProfiles response facebook exception: " + e.getMessage());
            }
          } else {
            _response.setErrorCode(sqc_network_error_json_parse_error);
            Logger.error("[FACEBOOK] getNextProfiles response with empty data");
          }
        } else if (error != null) {
          Logger.error("[FACEBOOK] getNextProfiles request error" + error.getErrorMessage() + ", category: "
              + error.getCategory().toString());
          if (error.getCategory() == FacebookRequestError.Category.OTHER) {
            _response.setErrorCode(sqc_network_error_transport_failure);
          } else {
            _response.setErrorCode(sqc_network_error_socnet_error);
          }
        }

        // If onFriendsRequestExecute throws, for example on a page without a "data" array, the
        // failure is reported as a friends error carrying whatever code the response holds.
        try {
          onFriendsRequestExecute(_response);
        } catch (Exception e) {
          Logger.error("[FACEBOOK] getNextProfilese exception");
          onQueryFriendsError(_response.getErrorCode());
        }
      }
    });
    request.executeAsync();
  }

  /**
   * Every friend whose id is not a positive number, for example "abc" as opposed to "123", gets a
   * fresh invite token and is marked temporary. Entries that fail to parse are skipped, and the
   * count covers only the profiles added. A response without "data" throws here, and the callers'
   * try blocks handle it.
   */
  private int addFriendsProfiles(JSONResponce _response) {
    JSONArray friends = _response.getJSONObject().optJSONArray("data");
    int added_count = 0;
    for (int i = 0; i < friends.length(); i++) {
      try {
        UserProfile profile = UserProfile.parseFacebookProfile(friends.getJSONObject(i));
        if (!checkUID(profile.getUserID())) {
          profile.setInviteID(generateInviteToken(profile.getUserID()));
          profile.setTemporaryUserID(true);
        }
        friendsProfiles.add(profile);
        added_count++;
      } catch (JSONException e) {
        Logger.error("[FACEBOOK] query friend profile error: " + e.getMessage());
      }
    }
    return added_count;
  }

  /**
   * Dispatches on the response type. A first friends page replaces friendsProfiles, while next
   * pages and invitable pages append to it. Each successful page either requests the following
   * page or, when none is left, reports completion. Any other type is treated as the own-profile
   * step of login, where errors become login errors and success continues the login chain.
   */
  public void onFriendsRequestExecute(JSONResponce _response) {
    boolean has_error = _response.getErrorCode() != sqc_network_error_no_error;

    if (_response.getJSONObject() != null) {
      Logger.debug("[FACEBOOK] profile data: " + _response.getJSONObject().toString());
    }

    if (_response.getType() == JSONResponce.FriendsProfilesQuery) {
      if (has_error) {
        Logger.error("[FACEBOOK] query friends error: " + _response.getErrorCode());
        onQueryFriendsError(_response.getErrorCode());
      } else {
        friendsProfiles = new ArrayList<>();
        friendsProfiles.clear();
        addFriendsProfiles(_response);
        Logger.debug("[FACEBOOK] query friends done, fetch " + friendsProfiles.size() + " friends");
        Logger.debug("[FACEBOOK] query invitable friends..");
        if (_response.getNextPageRequest() != null) {
          if (_response.getNextPageRequest() instanceof GraphRequest) {
            getNextProfiles((GraphRequest) _response.getNextPageRequest(), JSONResponce.FriendsProfilesQueryNextPage);
          }
        } else {
          onQueryFriendsComplete();
        }
      }
    } else if (_response.getType() == JSONResponce.FriendsProfilesQueryNextPage) {
      if (has_error) {
        Logger.error("[FACEBOOK] query next friends page error: " + _response.getErrorCode());
        onQueryFriendsError(_response.getErrorCode());
      } else {
        Logger.debug("[FACEBOOK] query next friends page done, fetch " + addFriendsProfiles(_response) + " friends");
        if (_response.getNextPageRequest() != null) {
          if (_response.getNextPageRequest() instanceof GraphRequest) {
            getNextProfiles((GraphRequest) _response.getNextPageRequest(), JSONResponce.FriendsProfilesQueryNextPage);
          }
        } else {
          onQueryFriendsComplete();
        }
      }
    } else if (_response.getType() == JSONResponce.InvitableFriendsProfilesQuery) {
      if (has_error) {
        Logger.error("[FACEBOOK] query invitable friends error: " + _response.getErrorCode());
        onQueryFriendsError(_response.getErrorCode());
      } else {
        Logger.debug("[FACEBOOK] query invitable friends done, fetch " + addFriendsProfiles(_response) + " friends");
        if (_response.getNextPageRequest() != null) {
          if (_response.getNextPageRequest() instanceof GraphRequest) {
            getNextProfiles((GraphRequest) _response.getNextPageRequest(), JSONResponce.InvitableFriendsProfilesQueryNextPage);
          }
        } else {
          onQueryFriendsComplete();
        }
      }
    } else if (_response.getType() == JSONResponce.InvitableFriendsProfilesQueryNextPage) {
      if (has_error) {
        Logger.error("[FACEBOOK] query next invitable friends page error: " + _response.getErrorCode());
        onQueryFriendsError(_response.getErrorCode());
      } else {
        Logger.debug("[FACEBOOK] query next invitable friends page done, fetch " + addFriendsProfiles(_response) + " friends");
        if (_response.getNextPageRequest() != null) {
          if (_response.getNextPageRequest() instanceof GraphRequest) {
            getNextProfiles((GraphRequest) _response.getNextPageRequest(), JSONResponce.InvitableFriendsProfilesQueryNextPage);
          }
        } else {
          onQueryFriendsComplete();
        }
      }
    } else if (has_error) {
      Logger.error("[FACEBOOK] user profile error: " + _response.getErrorCode());
      // The own profile is part of login, so its failure is reported as a login error rather than
      // a friends error.
      onLoginError(_response.getErrorCode());
    } else {
      // own user profile
      userProfile = UserProfile.parseFacebookProfile(_response.getJSONObject());
      if (!checkUID(userProfile.getUserID())) {
        userProfile.setInviteID(generateInviteToken(userProfile.getUserID()));
        userProfile.setTemporaryUserID(true);
      }
      Logger.debug("[FACEBOOK] user profile done");

      if (GameConfig.getSocNetAdapterPreferences("fb", useDevServer()).getBoolean("facebook_return_token_as_auth")) {
        // With this flag the SDK token becomes the auth token returned by getAccessToken.
        // Otherwise a signature is requested when a server URL is set. For user 42 the URL is the
        // server URL followed by "/get_sq_sig?api=FB&user_id=42&access_token=" and the token.
        accessToken = AccessToken.getCurrentAccessToken().getToken();
      } else {
        if (authenticate_server_url != null && authenticate_server_url.length() != 0) {
          AccessToken currentAccessToken = AccessToken.getCurrentAccessToken();
          Logger.debug("[FACEBOOK] request SQ signature...");
          String signature_url = authenticate_server_url + "/get_sq_sig?api=FB" + "&user_id=" + userProfile.getUserID()
              + "&access_token=" + currentAccessToken.getToken();
          new RequestSqSignatureTask().execute(new String[] { signature_url });
        } else {
          Logger.debug("[FACEBOOK] skip request SQ signature");
        }
      }

      // Fetches the user's location and, when present, stores its name as the country. For
      // {"location":{"name":"Paris, France"}}, optString returns the nested object as text, which
      // is parsed again to give "Paris, France". The next step of the chain is started whether or
      // not this lookup succeeds.
      Bundle params = new Bundle();
      params.putString("fields", "location");
      onRequestCreated("{user_id}");
      GraphRequest location_request = new GraphRequest(AccessToken.getCurrentAccessToken(), userProfile.userID, params, HttpMethod.GET, new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse response) {
          JSONObject responseJSON = response.getJSONObject();
          if (response.getError() == null && responseJSON != null) {
            Logger.info("[FACEBOOK] succeed request location: " + response.toString());
            String location = responseJSON.optString("location");
            if (location.length() != 0) {
              try {
                String country = new JSONObject(location).optString("name");
                if (country.length() != 0) {
                  userProfile.setCountry(country);
                }
              } catch (JSONException e) {
                Logger.error("[FACEBOOK] can't get country name: " + e.getMessage());
              }
            }
          }
          onRequestCreated("custom_audience_third_party_id");
          // The tracking-id task ends the login chain by calling onLoginComplete from its
          // onPostExecute.
          new CustomAudienceThirdPartyIdRequestAsyncTask().execute();
        }
      });
      location_request.executeAsync();
    }
  }
	
	/**
	 * Handles a batch profile lookup whose response is an object keyed by user id. query_id is
	 * passed back as a string so the caller can match results to its request. Each parsed profile
	 * takes its id from the key, and ids that are not positive numbers get an invite token and the
	 * temporary flag. A missing JSON body without an SDK error is reported with code 0.
	 */
	class UserProfilesRequestCallback implements GraphRequest.Callback {

	    private long query_id = 0;
	    public UserProfilesRequestCallback(long query_id) {
	      this.query_id = query_id;
      }
      @Override
	    public void onCompleted(GraphResponse response) {

	      ArrayList<UserProfile> usersProfiles = new ArrayList<UserProfile>();

	      JSONObject responseJSON = response.getJSONObject();
	      FacebookRequestError error = response.getError();

	      if (error != null || responseJSON == null) {
	        onUsersProfilesRequestError((error != null) ? error.getErrorCode() : 0
            , Long.toString(query_id));
	      } else {
	        Logger.info("[FACEBOOK] requestUsersProfiles onCompleted with response: " + response);
	        Iterator<String> iterator = responseJSON.keys();

	        while(iterator.hasNext()){

	          String user_id = iterator.next();
	          JSONObject user_profile_json = responseJSON.optJSONObject(user_id);
	          if (user_profile_json != null) {
	            UserProfile profile = UserProfile.parseFacebookProfile(user_profile_json);
	            if (profile != null) {
	              profile.setUserID(user_id);

	              if (!checkUID(profile.getUserID())) {
	                profile.setInviteID(generateInviteToken(profile.getUserID()));
	                profile.setTemporaryUserID(true);
	              }
	              
	              usersProfiles.add(profile);
	            }
	          }
	        }
	        onUsersProfilesRequestComplete(usersProfiles, Long.toString(query_id));
	      }
	    }
	  };

  @Override
  public boolean requestUsersProfiles(String user_ids, long query_id) {
      if (isLogged() == false) {
          return false;
      }

    Bundle params = new Bundle();

    params.putString("ids", user_ids);

    // get access token
    AccessToken accessToken = AccessToken.getCurrentAccessToken();

      // request avatars for user_ids
    String requested_fields = "id,picture.type(large),first_name,last_name";
    params.putString("fields", requested_fields);
    onRequestCreated("requestAvatars");
    GraphRequest graphRequest = new GraphRequest(accessToken, "", params, null, new UserProfilesRequestCallback(query_id));
    graphRequest.executeAsync();

    return true;
  }

	@Override
	public boolean inviteFriend(String invateUserId, String message) {
		if (isLogged() == false) {
			return false;
		}

		Logger.debug("[FACEBOOK] invite friend message: " + message);

		new FacebookInviteFriendTask().execute(invateUserId, message);
		return true;
	}

	/**
	 * A transport or parse failure, or a missing body, is reported with the response's code. A
	 * body containing an "error" object is reported with its error_code, which optInt turns into 0
	 * when absent. Only a body without "error" counts as success.
	 */
	public void onInviteFriendExecute(JSONResponce _response)
	{
  		 if (_response.getErrorCode() != sqc_network_error_no_error || _response.getJSONObject() == null) {
  			 onInviteFriendError(_response.getErrorCode());
  		 } else {
  			Logger.debug("[FACEBOOK] invite friend result: " + _response.getJSONObject().toString());

  			JSONObject error = _response.getJSONObject().optJSONObject("error");
  			  if (error != null) {
  				  int errorcode = error.optInt("error_code");
            onInviteFriendError(errorcode);
  			  } else {
  				  onInviteFriendComplete();
  			  }
  		 }
	}

	/**
	 * Takes the target user id and the message, in that order. With fewer than two values both
	 * stay empty and the post goes to "/feed". When the target id is not a positive number, the
	 * own profile's invite id is turned into request data and attached as "data". The response is
	 * normalised the same way as the profile responses and then handed to onInviteFriendExecute.
	 */
	private class FacebookInviteFriendTask {
		public void execute(String... data) {
			String strUserId = "";
			String strMessage = "";

			if (data.length >= 2) {
				strUserId = data[0];
				strMessage = data[1];
			}

			Bundle params = new Bundle();
			params.putString("id", strUserId);

			params.putString("message", strMessage);

			if (!checkUID(strUserId)){  //Generate invite link for invite friend request
				String generate_data = generateInviteData(getUserProfile().getInviteID());
				if (!TextUtils.isEmpty(generate_data)){
					params.putString("data", generate_data);
				}
			}

			Logger.info("[FACEBOOK] FacebookInviteFriendTask request with strUserId: " + strUserId
					+ " strMessage: " + strMessage);
      onRequestCreated("feed");
      GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), strUserId + "/feed", params, HttpMethod.POST, new GraphRequest.Callback() {
        public void onCompleted(GraphResponse response) {
          JSONResponce _response = new JSONResponce();

          JSONObject responseJSON = response.getJSONObject();
          FacebookRequestError error = response.getError();

          if (error == null && responseJSON != null) {
            String answer = responseJSON.toString();

            Logger.info("[FACEBOOK] FacebookInviteFriendTask request complete with answer: " + response);

            answer = answer.replaceAll("\"\n", "\"");
            try {
              JSONObject json = new JSONObject(answer);
              _response.setJSONObject(json);
            } catch (JSONException e) {
              _response.setErrorCode(sqc_network_error_json_parse_error);

              Logger.error("[FACEBOOK] response replace error: " + e.getMessage());
            }
          } else if (error != null) {
            Logger.error("[FACEBOOK] FacebookInviteFriendTask error: " + error.getErrorMessage());

            _response.setErrorCode(sqc_network_error_socnet_error);
          }

            onInviteFriendExecute(_response);
        }
      });
      graphRequest.executeAsync();
		}
	}

	/**
	 * Handles two types. "opengraph" posts an action to "me/<namespace>:<og_action>" with one
	 * parameter whose name comes from og_object and whose value comes from og_meta; namespace
	 * "mygame" with action "build" posts to "me/mygame:build". "apprequest" opens a game request
	 * dialog and returns true as soon as it is shown. "achievement", "wall_post" and any other
	 * type return false and send nothing.
	 */
	@Override
	public boolean sendToWall(HashMap<String,String> data, int[] imageData, int imgWidth, int imgHeight) {

		GameRequestContent.Builder builder = null;

    String message = data.get("message");
		String type = data.get("type");

		Logger.info("[FACEBOOK] sendToWall: type " + type);

		if (type != null && type.compareTo("opengraph") == 0) {

		  if (facebook_app_canvas == null || facebook_app_canvas.length() == 0) {
		    Logger.error("[FACEBOOK] sendToWall: have no facebook_app_canvas");
		    return false;
		  }

			Bundle params = new Bundle(10);
			String og_object_field = data.get("og_object");

			String og_object = data.get("og_meta");

			String og_action_field = data.get("og_action");

			params.putString(og_object_field, og_object);

			final String finalGraphPath = String.format(Locale.ROOT, "me/%s:%s", facebook_app_canvas, og_action_field);

      // Without publish permission the caller first gets a send error and false. If the user then
      // grants permission, the same post is sent anyway, and its own complete or error callback
      // follows the earlier error.
      if (ACountry.facebookDelegate.isPublishPermissionsGranted() == false) {
        Logger.error("[FACEBOOK] sendToWall have no publish permissions");
        onSendToWallError(sqc_network_error_socnet_error);

        ACountry.facebookDelegate.requestPublishPermissions(new FacebookDelegate.LoginListener() {
          @Override
          public void onComplete() {
            Logger.info("[FACEBOOK] requestPublishPermissions complete");
            sendToWallExt(AccessToken.getCurrentAccessToken(), finalGraphPath, params);
          }

          @Override
          public void onError(final int _error) {
            Logger.error("[FACEBOOK] requestPublishPermissions error: " + _error);
          }

          @Override
          public void onCancel() {
            Logger.error("[FACEBOOK] requestPublishPermissions cancel");
          }
        });

        return false;
      } else {
        sendToWallExt(AccessToken.getCurrentAccessToken(), finalGraphPath, params);
        return true;
      }


		} else if (type != null && type.compareTo("apprequest") == 0) {
			Logger.info("[FACEBOOK] begin apprequest!!!");

			builder = new GameRequestContent.Builder();

			if (message != null) {
				builder.setMessage(message);
			}

      String strUserId = data.get("user_id");
			String full_invite_data = data.get("invite_data");

			// Without a target id the dialog is limited to app users.
			if (strUserId == null) {
				builder.setFilters(GameRequestContent.Filters.APP_USERS);
			} else {
        // Entries are trimmed, and empty entries or entries starting with '-' are dropped: " 12,
        // -3,,45" becomes "12,45". If nothing is left, the dialog is not shown and false is
        // returned.
        if (strUserId.contains(",") == true) {
          // multiselect dialog: drop empty and negative user ids
          String[] arr_user_ids = strUserId.split(",");
          String multiselected_user_ids = "";
          for (int i = 0; i < arr_user_ids.length; i++) {
            String userid = arr_user_ids[i].trim();
            if (userid.length() != 0
                && userid.charAt(0) != '-') {
              if (multiselected_user_ids.length() == 0) {
                multiselected_user_ids = userid;
              } else {
                multiselected_user_ids += "," + userid;
              }
            }
          }


          if (multiselected_user_ids.length() != 0) {
            Logger.error("[FACEBOOK] sendToWall user ids filtered: " + multiselected_user_ids);

            builder.setTo(multiselected_user_ids);
          } else {
            Logger.error("[FACEBOOK] sendToWall user ids invalid, sendToWall fail: " + strUserId);

            return false;
          }

        } else {
          // For a single target with no caller-supplied invite_data, a negative id aborts. A
          // non-numeric or non-positive id is looked up among the friends, and that friend's
          // invite token is turned into request data, with "&" and kt_params appended when
          // kt_params is given.
          if (full_invite_data == null && strUserId.length() > 0){
            if (strUserId.charAt(0)=='-'){
              Logger.error("[FACEBOOK] sendToWall user id invalid, sendToWall fail: " + strUserId);

              return false;
            }
            else {
              if (!checkUID(strUserId)){  //Generate invite link for invite friend request
                if (!friendsProfiles.isEmpty()){
                  for(UserProfile val : friendsProfiles){
                    if (strUserId.equals(val.getUserID())){
                      String generate_data = generateInviteData(val.getInviteID());
                      if (!TextUtils.isEmpty(generate_data)){
                        String kt_track_inr = data.get("kt_params");
                        if (!TextUtils.isEmpty(kt_track_inr)){
                          generate_data = generate_data+"&"+kt_track_inr;
                        }
                        full_invite_data = generate_data;
                      }
                    }
                  }
                }
              }
            }
          }
          builder.setTo(strUserId);
          Logger.info("[FACEBOOK] sendToWall: to " + strUserId);
        }

			}

			// Generated or caller-supplied invite data takes priority; the plain "data" entry is
			// used only when there is no invite data.
			if (full_invite_data != null){
				builder.setData(full_invite_data);
				Logger.info("[FACEBOOK] full invite data: " + full_invite_data);
			}
			else {
				String requestData = data.get("data");
				if (requestData != null && full_invite_data ==null) {
					builder.setData(requestData);
					Logger.info("[FACEBOOK] sendToWall: data " + requestData);
				}
			}

			GameRequestContent content = builder.build();
			// No callback is registered on this dialog here, so the user's send or cancel is not
			// reported through this method.
			GameRequestDialog requestDialog = new GameRequestDialog(activity);

			requestDialog.show(content);
  		return true;
		} else if (type != null && type.compareTo("achievement") == 0) {
	    Logger.info("[FACEBOOK] sendToWall: skiping send of achievement");
	    return false;
		} else if (type != null && type.compareTo("wall_post") == 0) {
      return false;

		} else {
			Logger.info("[FACEBOOK] sendToWall: unsupported type");
			return false;
		}
	}

  /**
   * Posts the prepared parameters and maps the outcome to onSendToWallComplete, or to
   * onSendToWallError with the social-network error code.
   */
  private void sendToWallExt(AccessToken accessToken, String graphPath, Bundle params) {

    onRequestCreated(graphPath);
    GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, params, HttpMethod.POST, new GraphRequest.Callback() {
      public void onCompleted(GraphResponse response) {
        FacebookRequestError error = response.getError();

        if (error == null) {
          Logger.info("[FACEBOOK] sendToWall onCompleted with response: " + response);
          onSendToWallComplete();
        } else {
          Logger.error("[FACEBOOK] sendToWall error: " + error.getErrorMessage());
          onSendToWallError(sqc_network_error_socnet_error);
        }
      }
    });
    graphRequest.executeAsync();
  }

  /**
   * Maps a dialog result to the send callbacks: success when there is no exception, otherwise the
   * dialog I/O error code.
   */
  private class WebDialogCompleteListener implements WebDialog.OnCompleteListener {
    @Override
    public void onComplete(Bundle _bundle, FacebookException exception) {
      if (exception == null) {
        Logger.info("[FACEBOOK] request complete: " + _bundle.toString());
        onSendToWallComplete();
        return;
      }
      else {
        Logger.error("[FACEBOOK] request facebook error: " + exception.getMessage());
        onSendToWallError(sqc_network_error_dialog_ioerror);

      }
    }
  };
  /**
   * A cancelled dialog reports a send error with code 0.
   */
  private class WebDialogCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public void onCancel(DialogInterface dialog) {
      Logger.error("[FACEBOOK] request is canceled ");
      onSendToWallError(0);
    }
  };

  @Override
    public boolean sendAchievement(HashMap<String,String> data) {
      String message = data.get("message");
      String type = data.get("type");

      Logger.info("[FACEBOOK] sendAchievement: type " + type);

      if (type != null && type.compareTo("achievement") == 0) {

        Bundle params = new Bundle(10);
        String achievementValue = data.get("og_meta");
        if (achievementValue != null) {
          params.putString("achievement", achievementValue);
        }
        final String finalGraphPath = "me/achievements";

        if (ACountry.facebookDelegate.isPublishPermissionsGranted() == false) {
          Logger.error("[FACEBOOK] sendAchievement haven't publish permissions");
          onSendToWallError(sqc_network_error_socnet_error);

          ACountry.facebookDelegate.requestPublishPermissions(new FacebookDelegate.LoginListener() {
            @Override
            public void onComplete() {
              Logger.info("[FACEBOOK] requestPublishPermissions complete");
              sendToWallExt(AccessToken.getCurrentAccessToken(), finalGraphPath, params);

            }

            @Override
            public void onError(final int _error) {
              Logger.error("[FACEBOOK] requestPublishPermissions error: " + _error);
            }

            @Override
            public void onCancel() {
              Logger.error("[FACEBOOK] requestPublishPermissions cancel");
            }
          });

          return false;
        } else {
          sendToWallExt(AccessToken.getCurrentAccessToken(), finalGraphPath, params);
          return true;
        }

      } else if (type != null && type.compareTo("badge") == 0) {     
        Logger.info("[FACEBOOK] sendAchievement: not send open graph achievement for badge og_object");
        return true;
      } else {
        Logger.info("[FACEBOOK] sendAchievement: unsupported type");
        return false;
      }
    }

  /**
   * Sends only when publish permission is already granted; otherwise it does nothing and asks for
   * no permission. The result is only logged.
   */
  public void sendAsyncRequest(String graphPath, Bundle bundle) {

    if (ACountry.facebookDelegate.isPublishPermissionsGranted() == true) {
      Logger.info("[FACEBOOK] sendAsyncRequest");

      onRequestCreated(graphPath);
      GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, bundle, HttpMethod.POST, new GraphRequest.Callback() {
        public void onCompleted(GraphResponse response) {
          FacebookRequestError error = response.getError();

          if (error == null) {
            Logger.info("[FACEBOOK] sendAsyncRequest onCompleted with response: " + response);
          } else {
            Logger.info("[FACEBOOK] sendAsyncRequest error");
          }
        }
      });
      graphRequest.executeAsync();
    }
  }

	/**
	 * Returns true when any device account has an email-shaped name and the Facebook login account
	 * type. Any exception, such as a refused account-access permission, returns false.
	 */
	private boolean checkSystemFacebookAccountExists() {
		try {
			Account systemaccounts[] = null;
			Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
			AccountManager am = AccountManager.get(activity);

			systemaccounts = am.getAccounts();

			final int accounts_count = systemaccounts.length;

			boolean has_facebook_account = false;

			for (int account_index = 0; account_index < accounts_count;  account_index++) {

				Account acc = systemaccounts[account_index];
				if (emailPattern.matcher(acc.name).matches() && acc.type.contentEquals("com.facebook.auth.login")) {
					has_facebook_account = true;
				}
				Logger.info("[FACEBOOK] Enum account name: " + acc.name + " type: " + acc.type);
			}
			Logger.info("[FACEBOOK] Enum account, facebook account : " + has_facebook_account);
			return has_facebook_account;

		} catch (Exception e) {
			Logger.info("[FACEBOOK] Enum account, exception : " + e.toString());
			return false;
		}
	}

	@Override
  public boolean getRecommended() {
		return checkSystemFacebookAccountExists();
  }

	@Override
  public boolean checkUID(String strid) {
    long user_id = 0;
      boolean is_positive_id = true;

      try {
          user_id = Long.parseLong(strid);       	
      } catch(NumberFormatException e) {        	
          is_positive_id = false;       	
      }

      if (user_id <= 0) {
              is_positive_id = false;
      }

      return is_positive_id;
  }

	@Override
	public void deInit() {
	}

	@Override
  public boolean sendScore(String leaderboard_id, int score) {
    return false;
  }

	@Override
	public int getFlags()
	{
		return 266623;
	}

  /**
   * Runs the tracking-id request synchronously on a background thread, with limited event and data
   * usage switched on while it runs. When the response has no error, the profile gets the
   * "custom_audience_third_party_id" value, which is "" when the field is missing.
   */
  class CustomAudienceThirdPartyIdRequestAsyncTask extends AsyncTask<Void, Void, Void> {
    @Override
    protected Void doInBackground(Void... params) {
      try {
        Logger.info("[FACEBOOK] request custom adv id");
        FacebookSdk.setLimitEventAndDataUsage(activity.getApplicationContext(), true);
        GraphRequest.newCustomAudienceThirdPartyIdRequest(null, activity.getApplicationContext(), new GraphRequest.Callback() {
          @Override
          public void onCompleted(GraphResponse response) {
            if (response.getError() == null) {
              String tracking_id = null;
              JSONObject responseJSON = response.getJSONObject();
              if (responseJSON != null) {
                tracking_id = responseJSON.optString("custom_audience_third_party_id");
              }
              Logger.info("[FACEBOOK] tracking id: " + tracking_id);
              userProfile.setTrackingID(tracking_id);
            }
          }
        }).executeAndWait();
      } catch (Exception e) {
        Logger.error("[FACEBOOK] request custom adv id error. " + e.toString());
      }
      return null;
    }

    /**
     * Runs on the main thread even when the background request threw. It turns the data-usage
     * limit back off and finishes the login chain.
     */
    @Override
    protected void onPostExecute(Void result) {
      Logger.debug("[FACEBOOK] CustomAudienceThirdPartyIdRequestAsyncTask");
      FacebookSdk.setLimitEventAndDataUsage(activity.getApplicationContext(), false);
      onLoginComplete();
    }
  }

  /**
   * Sends a GET for "me" or "me/friends" with the profile fields. email is requested only for
   * "me", and friends are fetched 100 per page. The response type is chosen from the query so that
   * onFriendsRequestExecute routes it.
   */
  private class ProfileRequestTask {
    public void execute(final String... query) {
      Bundle params = new Bundle();

      String fields = "id,first_name,last_name,gender,picture.type(large),name,location";
      if (query.length == 1 && query[0].compareTo("me") == 0) {
        fields = fields + ",email";
      }
      Logger.info("[FACEBOOK] ProfileRequestTask request values: " + fields);
      params.putString("fields", fields);

      String graphPath = query[0];
      if (query[0].compareTo("me/friends") == 0) {
        params.putString("limit", "100");
      }

      onRequestCreated(graphPath);
      GraphRequest graphRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), graphPath, params, null, new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse response) {
          Logger.info("[FACEBOOK] ProfileRequestTask onCompleted");
          JSONResponce _response = new JSONResponce();

          if (query[0].compareTo("me") == 0) {
            _response.setType(JSONResponce.UserProfileQuery);
          } else if (query[0].compareTo("me/friends") == 0) {
            _response.setType(JSONResponce.FriendsProfilesQuery);
          }

          JSONObject responseJSON = response.getJSONObject();
          FacebookRequestError error = response.getError();

          // Only the friends edge carries a "summary" with total_count. For "me" the lookup
          // throws, and the exception is caught and only logged.
          if (responseJSON != null && error == null) {
            try {
              Logger.info("[FACEBOOK] ProfileRequestTask response total count: "
                  + responseJSON.getJSONObject("summary").getLong("total_count"));
            } catch (JSONException e) {
              Logger.info("[FACEBOOK] ProfileRequestTask response total count: " + e.getMessage());
            }

            String answer = responseJSON.toString();
            if (!TextUtils.isEmpty(answer)) {
              Logger.info("[FACEBOOK] ProfileRequestTask request complete with query:" + query[0]
                  + " request answer: " + response);

              answer = answer.replaceAll("\"\n", "\"");
              try {
                _response.setJSONObject(new JSONObject(answer));
                GraphRequest next_request = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                if (next_request != null) {
                  _response.setNextPageRequest(next_request);
                }
              } catch (JSONException e) {
                _response.setErrorCode(sqc_network_error_json_parse_error);
                Logger.error("[FACEBOOK] ProfileRequestTask response replace error: " + e.getMessage());
              } catch (Exception e) {
                _response.setErrorCode(sqc_network_error_socnet_error);
                Logger.error("[FACEBOOK] ProfileRequestTask error: " + e.getMessage());
              }
            } else {
              _response.setErrorCode(sqc_network_error_json_parse_error);
              Logger.error("[FACEBOOK] ProfileRequestTask response with empty data");
            }
          } else if (error != null) {
            Logger.error("[FACEBOOK] ProfileRequestTask request error with query:" + query[0] + " error: "
                + error.getErrorMessage() + ", category: " + error.getCategory().toString() + " code: "
                + error.getErrorCode());

            if (error.getCategory() == FacebookRequestError.Category.OTHER) {
              _response.setErrorCode(sqc_network_error_transport_failure);
            } else {
              // A login-recoverable error drops the stored token and starts a new delegate login.
              // The method then returns without reporting anything, because mLoginListener will
              // run the profile request again.
              if (error.getCategory() == FacebookRequestError.Category.LOGIN_RECOVERABLE) {
                Logger.error("[FACEBOOK] try to reset access token and relogin...");
                ACountry.facebookDelegate.resetAccessToken();
                ACountry.facebookDelegate.login(mLoginListener, useDevServer());
                return;
              }
              _response.setErrorCode(sqc_network_error_socnet_error);
            }
          }

          // If dispatch throws, friends queries report a friends error and every other query
          // reports a login error, each with the response's current code.
          try {
            onFriendsRequestExecute(_response);
          } catch (Exception e) {
            Logger.error("[FACEBOOK] onFriendsRequestExecute exception");
            if (_response.getType() != JSONResponce.FriendsProfilesQuery
                && _response.getType() != JSONResponce.InvitableFriendsProfilesQuery) {
              onLoginError(_response.getErrorCode());
            } else {
              onQueryFriendsError(_response.getErrorCode());
            }
          }
        }
      });
      graphRequest.executeAsync();
    }
  }

}
