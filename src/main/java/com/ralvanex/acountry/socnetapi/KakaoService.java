/*
 * Connects the game's NetworkAdapter operations to the Kakao SDK: login, local profile loading,
 * friend queries, invitations, messages, story posts, message-block settings, logout and unlink.
 * Each public operation starts an asynchronous SDK call and returns at once, and the result
 * reaches the base class only through its onXxxComplete or onXxxError callbacks. Login goes
 * through ACountry.kakaoDelegate, and then localUser fills the shared userProfile and gameInfo.
 * queryFriends pages through invitable friends and then registered friends, and the combined list
 * replaces friendsProfiles. The invite and message paths search that list by user ID, so friends
 * must be queried before anything is sent. Raw SDK error codes are translated by extractErrorCode
 * before they are reported.
 */
package com.ralvanex.acountry.socnetapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.kakao.auth.ApiResponseCallback;
import com.kakao.friends.FriendContext;
import com.kakao.friends.FriendsService;
import com.kakao.friends.request.FriendsRequest;
import com.kakao.friends.response.FriendsResponse;
import com.kakao.friends.response.model.FriendInfo;
import com.kakao.game.GameMessageBlockDialog;
import com.kakao.kakaotalk.callback.TalkResponseCallback;
import com.kakao.kakaotalk.response.MessageSendResponse;
import com.kakao.kakaotalk.v2.KakaoTalkService;
import com.kakao.message.template.LinkObject;
import com.kakao.message.template.TextTemplate;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.callback.UnLinkResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.usermgmt.response.model.Profile;
import com.kakao.usermgmt.response.model.UserAccount;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.Globals;
import com.ralvanex.acountry.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KakaoService extends NetworkAdapter {

    private final String TAG = "[" + KakaoService.class.getSimpleName() + "]";
	
	/**
	 * Raw SDK error codes that extractErrorCode groups into adapter codes; any other code maps to
	 * the generic social-network error.
	 */
	public static final int kakao_message_block_user = -16;
	public static final int kakao_invite_message_blocked = -17;
	public static final int kakao_exceed_chat_limit = -30;
	public static final int kakao_exceed_invite_chat_limit = -31;
	public static final int kakao_exceed_invite_chat2_limit = -32;
	
	/**
	 * Internal completion callback that lets the shared send paths report to whichever public
	 * operation started them, an invite or a wall post; errorCode is the raw SDK code, and the
	 * outer listener translates it.
	 */
	public interface ListenerInternal
	{
		abstract public void onComplete();
		
		abstract public void onError(int errorCode);
	}

	double mInvitationInterval;
	double mGameMessageInterval;

	KakaoService( ACountryBase base, NetworkFactory factory ) 
	{
		super( base, factory);

		Logger.info(TAG + " create adapter");
	}

	/**
	 * Translates a raw code and logs its category. For example, -31 returns
	 * sqc_network_error_send_message_interval_not_expired, -16 returns
	 * sqc_network_error_message_is_blocked, and 0 or any unlisted value falls through to
	 * sqc_network_error_socnet_error.
	 */
	private int extractErrorCode(int errorCode) {
		
		switch (errorCode) {
		case kakao_message_block_user:
		case kakao_invite_message_blocked:
			Logger.error("sqc_network_error_message_is_blocked");
			return sqc_network_error_message_is_blocked;

		case kakao_exceed_chat_limit:
		case kakao_exceed_invite_chat_limit:
		case kakao_exceed_invite_chat2_limit:
			Logger.error("sqc_network_error_send_message_interval_not_expired");
			return sqc_network_error_send_message_interval_not_expired;

		default:
			Logger.error("sqc_network_error_socnet_error");
			return sqc_network_error_socnet_error;
		}
	}
	
	/**
	 * Fetches the signed-in user and rebuilds userProfile from the response. When useCallbacks is
	 * true (the login path), each failure reports onLoginError and success reports
	 * onLoginComplete; when it is false (a refresh after a send or a settings change), the state
	 * is updated with no callback.
	 */
	private void localUser(final boolean useCallbacks) {

		UserManagement.getInstance().me(new MeV2ResponseCallback() {

			@Override
			public void onFailure(ErrorResult result) {
				Logger.error(TAG + " [MeV2ResponseCallback] onFailure error: " + result);
				if (useCallbacks)
					onLoginError(sqc_network_error_socnet_error);
				
			}

			@Override
			public void onSessionClosed(ErrorResult result) {
				Logger.info(TAG + "[MeV2ResponseCallback] onSessionClosed : " + result);
				if (useCallbacks)
					onLoginError(sqc_network_error_socnet_error);

			}

			@Override
			public void onSuccess(MeV2Response result) {
				Logger.info(TAG + "[MeV2ResponseCallback] onSuccess");
				if (result == null) {
					Logger.info(TAG + " MeV2Response is empty");
					if (useCallbacks)
						onLoginError(sqc_network_error_socnet_error);
					return;
				}
				Logger.info(result.toString());
				
				// The profile is replaced before the account checks run, so a later failed check
				// leaves an empty profile with no user ID instead of the previous one.
				userProfile = new UserProfile();
	    	    	userProfile.empty();
	    	    	
	    	    	UserAccount account = result.getKakaoAccount();
	    	    	if (account == null)
	    	    	{
	    	    		Logger.error(TAG + " kakaoAccount is empty");
	    	    		if (useCallbacks)
	    	    			onLoginError(sqc_network_error_socnet_error);
	    	    		return;
	    	    	}
	    	    	
	    	    	JSONObject accountResponse = account.getResponse();
	    	    	if (accountResponse == null)
	    	    	{
	    	    		Logger.error(TAG + " accountResponse is empty");
	    	    		if (useCallbacks)
	    	    			onLoginError(sqc_network_error_socnet_error);
	    	    		return;
	    	    	}
	    	    	
	    	    	// optString returns an empty string for a missing key, so the app-scoped
	    	    	// service id is preferred and the numeric account id is the fallback; with no
	    	    	// service_user_id and an id of 123, the user ID becomes "123".
	    	    	String userId = accountResponse.optString("service_user_id");
	    	    	if (userId.isEmpty()) {
	    	    		userId = Long.toString(result.getId());
	    	    		Logger.error(TAG + "[MeV2ResponseCallback::onSuccess], service user id: unknown, main user id:" + userId + ", using main id");
	    	    	} else {
	    	    		Logger.error(TAG + "[MeV2ResponseCallback::onSuccess], service user id:" + userId + ", main user id:" + Long.toString(result.getId()));
	    	    	}

	    	    	userProfile.setUserID(userId);
	    	    	
	    	    	Profile kakaoProfile = account.getProfile();
	    	    	// Nickname and thumbnail come from the account's profile object when it
	    	    	// exists, and from the response's top-level fields otherwise.
	    	    	if (kakaoProfile != null)
	    	    	{
	    	    		userProfile.setUserFirstName(kakaoProfile.getNickname());
	    	    		userProfile.setAvatar(kakaoProfile.getThumbnailImageUrl());
	    	    	}
	    	    	else
	    	    	{
	    	    	    userProfile.setUserFirstName(result.getNickname());
	    	    	    userProfile.setAvatar(result.getThumbnailImagePath());
	    	    	}
	    	    	
	    	    	
	    	    	JSONObject partnersMap = result.forPartners();
	    	    	if (partnersMap == null)
	    	    	{
	    	    		Logger.error(TAG + " forPartners is empty");
	    	    		if (useCallbacks)
	    	    			onLoginError(sqc_network_error_socnet_error);
	    	    		return;
	    	    	}
	    	    	
	    	    	// The partner uuid is used as both the invite ID and the tracking ID of the
	    	    	// local user; a missing key yields an empty string.
	    	    	String uuid = partnersMap.optString("uuid");
	    	    	userProfile.setInviteID(uuid);
	    	    	userProfile.setTrackingID(uuid);
	    	    	
	    	    	userProfile.originalJSON = new JSONObject();

	    	    	try 
	    	    	{
	    	    		// Extra values travel in originalJSON, here the remaining invite count as
	    	    		// a string and the numeric account id, and the same JSON text is published
	    	    		// as gameInfo; a JSONException skips gameInfo, but login still completes.
	    	    		userProfile.originalJSON.put("invitation_limit", partnersMap.optString("remaining_invite_count"));
	    	    		userProfile.originalJSON.put("alternative_user_id", Long.toString(result.getId()));
	    	    		
	    	    		gameInfo = userProfile.originalJSON.toString();
	    	    		
	    	    	} catch (JSONException e) {
	    	    		Logger.error(TAG + " [MeV2ResponseCallback::onSuccess] json error: " + e.getMessage());
	    	    	}
	    	    	
	    	    	Logger.info(TAG + "[MeV2ResponseCallback] onLoginComplete");
	    	    	if (useCallbacks)
	    	    	    onLoginComplete();
			}
		});
	}
	

	@Override
	public HashMap<String, String> getSocialRequest(boolean remove) {
		// Pending social request data is kept by the delegate; the remove flag is passed on
		// unchanged.
		return ACountry.kakaoDelegate.getSocialRequest(remove); 
	}
	
	@Override
	public String getTargetUrl() {
		// This network has no target URL, so an empty string is returned.
		return new String();
	}

	@Override
	public boolean login(final String authenticate_server) {

		// The profile is cleared first, so while a login is in progress no user is reported until
		// localUser rebuilds it.
		userProfile = null;

		ACountry.kakaoDelegate.login(new NetworkDelegate.LoginListener() {

			@Override
			public void onComplete() {
				Logger.info(TAG + " login complete");

				localUser(true);
			}

			@Override
			public void onError(int errorCode) {
				Logger.error(TAG + " Login kakao error: " + errorCode);
				onLoginError(errorCode);
			}
		});
		

		// true only means the request was started; the outcome arrives through onLoginError or,
		// after localUser, onLoginComplete.
		return true;
	}


	@Override
	public boolean inviteFriend( final String userId, String message)
	{
		// The invitation is sent with an empty link URL, and SDK codes are translated by
		// extractErrorCode before onInviteFriendError is called.
		return inviteFriendInternal(userId, message, "", new ListenerInternal() 
		{

			@Override
			public void onError(int errorCode) {
				Logger.info(TAG + " inviteFriend error: " + errorCode);
				onInviteFriendError(extractErrorCode(errorCode));
			}

			@Override
			public void onComplete() {
				Logger.info(TAG + " inviteFriend complete");
				onInviteFriendComplete();
			}
		});

	}
	
	/**
	 * Returns false, without calling the listener, only when userId is null or empty; otherwise it
	 * returns true and the listener delivers the result later. A friend whose stored JSON has
	 * app_friend set is sent an ordinary message through sendMessage, and any other friend gets a
	 * message to their invite uuid. Both routes need the friend to be present in friendsProfiles.
	 */
	public boolean inviteFriendInternal(final String userId, String message, final String linkUrl, final ListenerInternal listener)
	{
		Logger.info(TAG + " invite friend user_id: " + userId + " message: " + message);
		
		if (userId == null || userId.length() == 0) {
			Logger.info(TAG + " invite friend template id or userId is empty: "
					+ " userid: " + userId);
			return false;
		}
		
		for (UserProfile profile : friendsProfiles) {
			
			 if (userId.compareTo(profile.getUserID()) == 0) {
				 
				 if (profile.getOriginalJSON() != null) {
					 if (profile.getOriginalJSON().optBoolean("app_friend", false)) {
						 Logger.info(TAG + " inviteFriend, user: " + profile.getUserID() + " is already Kakao game player");
						 return sendMessage(userId, message, "", new ListenerInternal() {
								
								@Override
								public void onError(int errorCode) {
									Logger.info(TAG + " inviteFriend (sendMessage) for send to wall error: " + errorCode);
									listener.onError(errorCode);
								}
								
								@Override
								public void onComplete() {
									Logger.info(TAG + " inviteFriend (sendMessage) for send to wall complete");
									listener.onComplete();
									
								}
							});
					 }
				 }
			 }
		}


		// For an unknown friend the listener gets a general failure, yet the method returns true,
		// because a result has already been delivered.
		UserProfile user = findFriendProfile(userId);
		if ( user == null ) {
			Logger.error(TAG + "cannot find user profile for user id" + userId);
			listener.onError(Globals.sqc_network_error_general_failure);
			return true;
		}
		TalkResponseCallback<MessageSendResponse> callback = new TalkResponseCallback<MessageSendResponse>()
		{
			@Override
			public void onNotKakaoTalkUser() {
				Logger.error(TAG + "sendInvite error onNotKakaoTalkUser");
				listener.onError(sqc_network_error_socnet_error);

			}

			@Override
			public void onFailure(ErrorResult errorResult) {
				Logger.error(TAG + "sendInvite error onFailure: "+ errorResult);
				listener.onError(errorResult.getErrorCode());
			}
			
			@Override
			public void onSessionClosed(ErrorResult errorResult) {
				Logger.error(TAG + "sendInvite error onSessionClosed: "+ errorResult);
				listener.onError(sqc_network_error_socnet_error);
			}

			@Override
			public void onNotSignedUp() {
				Logger.error(TAG + "sendInvite error onNotSignedUp");
				listener.onError(sqc_network_error_socnet_error);
				
			}

			@Override
			public void onSuccess(MessageSendResponse messageSendResponse) {
				Logger.info(TAG + "sendInvite complete");
				// The silent refresh updates userProfile and gameInfo after a send, including the
				// remaining invite count.
				localUser(false);
				
				listener.onComplete();
				
			}
		};
		
		// createUserProfile sets an invite ID only for friends who are not registered in the app,
		// so other friends fall back to the target_id stored in their JSON.
		String invite_uuid = user.getInviteID();
		if (invite_uuid == null || invite_uuid.isEmpty()) {
			try {
				String targetId = user.getOriginalJSON().optString("target_id");
				if (!targetId.isEmpty())
					invite_uuid = targetId;
			}
			catch (Exception ex) {
				Logger.error("Exception on construct friend uuid: "+ex.toString());
				listener.onError(sqc_network_error_socnet_error);
			}
		}
		// The SDK takes a list of receiver ids; a one-element list sends the template to this
		// single friend.
		KakaoTalkService.getInstance().sendMessageToFriends(Collections.singletonList(invite_uuid), getTextTemplate(message, linkUrl), callback);
		return true;
	}

	/**
	 * Linear search by exact string match on the user ID; a null ID or no match returns null, and
	 * if IDs repeat the first match wins.
	 */
	private UserProfile findFriendProfile(String user_id) {
		if (user_id == null)
			return null;
		
		for (UserProfile profile : friendsProfiles) {			
			 if (user_id.compareTo(profile.getUserID()) == 0) 				 
				 return profile;
		}
		return null;
	}
	
	private TextTemplate getTextTemplate(String message,  String linkUrl)
	{
	
		// The same URL is used for both the web link and the mobile web link of the text template.
		TextTemplate.Builder builder = TextTemplate.newBuilder(message, LinkObject.newBuilder().setWebUrl(linkUrl).setMobileWebUrl(linkUrl).build());
		
		return builder.build();
	}
	
	/**
	 * Follows the same lookup, callback and receiver-id fallback as the invite path, but without
	 * the app_friend branch.
	 */
	private boolean sendMessage(String user_id, final String message, final String linkUrl,   final ListenerInternal listener)
	{
		Logger.info(TAG + "sendMessage: " + message + ", link: " + linkUrl);
		
		UserProfile user = findFriendProfile(user_id);
		if ( user == null ) {
			Logger.error(TAG + "cannot find user profile for user id" + user_id);
			listener.onError(Globals.sqc_network_error_general_failure);
			return true;
		}
		TalkResponseCallback<MessageSendResponse> callback = new TalkResponseCallback<MessageSendResponse>()
		{
			@Override
			public void onNotKakaoTalkUser() {
				Logger.error(TAG + "sendInvite error onNotKakaoTalkUser");
				listener.onError(sqc_network_error_socnet_error);

			}

			@Override
			public void onFailure(ErrorResult errorResult) {
				Logger.error(TAG + "sendInvite error onFailure: "+ errorResult);
				listener.onError(errorResult.getErrorCode());
			}
			
			@Override
			public void onSessionClosed(ErrorResult errorResult) {
				Logger.error(TAG + "sendInvite error onSessionClosed: "+ errorResult);
				listener.onError(sqc_network_error_socnet_error);
			}

			@Override
			public void onNotSignedUp() {
				Logger.error(TAG + "sendInvite error onNotSignedUp");
				listener.onError(sqc_network_error_socnet_error);
				
			}

			@Override
			public void onSuccess(MessageSendResponse messageSendResponse) {
				Logger.info(TAG + "sendInvite complete");
				localUser(false);
				
				listener.onComplete();
				
			}
		};

		
		String invite_uuid = user.getInviteID();
		if (invite_uuid == null || invite_uuid.isEmpty())
		{
			try {
				String targetId = user.getOriginalJSON().optString("target_id");
				if (!targetId.isEmpty())
					invite_uuid = targetId;
			}
			catch (Exception ex) {
				Logger.error("Exception on construct friend uuid: "+ex.toString());
				listener.onError(sqc_network_error_socnet_error);
			}
		}
		
		KakaoTalkService.getInstance().sendMessageToFriends(Collections.singletonList(invite_uuid), getTextTemplate(message, linkUrl), callback);
		return true;
		
		
	}


	/**
	 * Chooses one of three routes from requestData. A type of "wall_post" downloads the icon and
	 * posts a story; a request_name of "invite_neighbors" or "invite_friend_direct" goes through
	 * inviteFriendInternal; anything else sends a message. Every route reports through
	 * onSendToWallComplete or onSendToWallError.
	 */
	@Override
	public boolean sendToWall(HashMap<String, String> requestData, int[] imageData, int imgWidth, int imgHeight) {


		String message = requestData.get("message");
		String templateID =  requestData.get("receive_post_id");
		String userId =  requestData.get("user_id");
		String requestType =  requestData.get("type");
		String linkUrl =  requestData.get("link");

		Logger.info(TAG + " call sendToWall message: " + message + " template id: " + templateID + " user_id: " + userId + " type: " + requestType);
		
		// The type key may be absent, so null is checked before the comparison.
		if (requestType != null && requestType.equals("wall_post")) {
			String imageUrl = requestData.get("icon");
			Logger.info(TAG + " postStory icon_url: " + imageUrl);
			Logger.info(TAG + " postStory message: " + message);
			Logger.info(TAG + " postStory link: " + linkUrl);
			
			PostStoryTask postStoryTask = new PostStoryTask();
			postStoryTask.run(imageUrl, message, linkUrl);
			
			return true;
		}
		
		
		String requestName =  requestData.get("request_name");
		if (requestName != null && (requestName.equals("invite_neighbors") || requestName.equals("invite_friend_direct"))) {
		
			return inviteFriendInternal(userId,  message,  linkUrl, new ListenerInternal() 
			{
				@Override
				public void onError(int errorCode) {
					Logger.info(TAG + " inviteFriend for send to wall error: " + errorCode);
					onSendToWallError(extractErrorCode(errorCode));
				}

				@Override
				public void onComplete() {
					Logger.info(TAG + " inviteFriend for send to wall complete");
					onSendToWallComplete();
				}
			});
		}
		
		return sendMessage(userId,  message,  linkUrl,
		
		
		new ListenerInternal() 
		{
			@Override
			public void onError(int errorCode) {
				Logger.info(TAG + " sendMessage for send to wall error: " + errorCode);
				onSendToWallError(extractErrorCode(errorCode));
			}

			@Override
			public void onComplete() {
				Logger.info(TAG + " sendMessage for send to wall complete");
				onSendToWallComplete();
			}
		});
	}

	/**
	 * Downloads the icon on a background thread and hands the decoded bitmap to postStory in
	 * onPostExecute. An AsyncTask can be executed only once, so sendToWall creates a new task for
	 * each post.
	 */
	private class PostStoryTask extends AsyncTask<String, Void, Bitmap> {

		String mMessage = null;
		String mLink = null;
		
		public void run(String imageUrl, String message, String linkUrl) {
			mMessage = message;
			mLink = linkUrl;
			this.execute(imageUrl);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
	
			Bitmap bmImg = null;
			HttpURLConnection connection = null;

			try {
	
				// Any exception (bad URL, network error, or an HTTP error thrown by
				// getInputStream) returns null; decodeStream also returns null for data it cannot
				// decode, and onPostExecute reports both cases as a send-to-wall error.
				URL url = new URL(params[0]);
				connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				bmImg = BitmapFactory.decodeStream(input);
			}
			catch (Exception e) {
				Logger.error(TAG + " PostStoryTask error: "+e.getMessage());
				return null;
			}
			finally {
				// The finally block disconnects after a successful decode as well as after a
				// failure.
				if (connection != null)
					connection.disconnect();
			}

			return bmImg;

		}

		@Override
		protected void onPostExecute(Bitmap bm) {

			if (bm == null)
			{
				Logger.error(TAG + " PostStoryTask, icon bitmap is null!");
				
				onSendToWallError(sqc_network_error_socnet_error);
			}
			else
				postStory(bm, mMessage, mLink);
		}

	}
	
	/**
	 * Message, link and listener are passed through KakaoPostStoryActivity's static setters rather
	 * than the Intent, which carries no extras, so they must be set before startActivity.
	 */
	private void postStory(Bitmap bm, String message, String link)
	{
		KakaoPostStoryActivity.SetLastMessage(message);
		KakaoPostStoryActivity.SetLink(link);
		
		KakaoPostStoryActivity.SetListener(new KakaoPostStoryActivity.PostStoryListener() {
			
			@Override
			public void onError() {
				Logger.error(TAG + " postStory error");
				onSendToWallError(sqc_network_error_socnet_error);
			}
			
			@Override
			public void onComplete() {
				Logger.info(TAG + " postStory complete");
				
				onSendToWallComplete();
				
			}
		});

		activity.startActivity(new Intent(activity, KakaoPostStoryActivity.class));
	}
	
	
	/**
	 * Recurses once per page while context.hasNext(), reusing the same FriendContext and appending
	 * to invitableFriends. After the last page it moves on to registered friends from offset 0, 50
	 * per page, with the same list. Any error at this stage reports onQueryFriendsError, and the
	 * friends collected so far are not kept.
	 */
	private void requestInvitableFriends(final FriendContext context, final ArrayList<UserProfile> invitableFriends) {

		FriendsService.getInstance().requestFriends(new TalkResponseCallback<FriendsResponse>() {

			
			@Override
			public void onNotKakaoTalkUser() {
				Logger.info(TAG + " requestInvitableFriends onNotKakaoTalkUser");
				onQueryFriendsError(sqc_network_error_socnet_error);
			}

			@Override
			public void onSessionClosed(ErrorResult result) {
				Logger.info(TAG + " requestInvitableFriends onSessionClosed");
				onQueryFriendsError(sqc_network_error_socnet_error);
			}

			@Override
			public void onNotSignedUp() {
				Logger.info(TAG + " requestInvitableFriends onNotSignedUp");
				onQueryFriendsError(sqc_network_error_socnet_error);
			}

			@Override
			public void onSuccess(FriendsResponse result) {
				if (result != null) {
					Logger.info(TAG + " requestInvitableFriends completed");
					
					if (result != null) {
    					Logger.info(TAG + " friends: " + result.toString());
    					
    					List<FriendInfo> invitedFriends = result.getFriendInfoList();

    					for ( FriendInfo info: invitedFriends ) {
							if (info == null)
								continue;
		    				UserProfile newUserProfile = createUserProfile(info);
		    				invitableFriends.add(newUserProfile);
            			}
                    }

					// ask next part of friends if exist
					if (context.hasNext()) {
						Logger.info(TAG + " query another part of invitable friends...");
						
						requestInvitableFriends(context, invitableFriends);
					} else {
						
				    	// Registered friends are appended after the invitable ones, so the final
				    	// list holds the invitable group first, and each group is ordered by
				    	// nickname through its context.
				    	requestRegisteredFriends(createRegisteredFriendContext(0, 50), invitableFriends);
            
					}
				}
			}
			
			@Override
			public void onDidStart() {}
			
			@Override
			public void onDidEnd() {}
			@Override
			public void onFailure(ErrorResult errorResult) {
				Logger.info(TAG + " requestInvitableFriends onFailure: " + errorResult);
				onQueryFriendsError(sqc_network_error_socnet_error);
				
			}
		}, context);
	}
	
	/**
	 * Pages the same way and is the only place where friendsProfiles is replaced, so a query that
	 * fails earlier leaves the previous list in place. Unlike the other error callbacks, onFailure
	 * here still completes the query with the friends gathered so far.
	 */
	private void requestRegisteredFriends(final FriendContext context, final ArrayList<UserProfile> newFriendsProfiles) {

		FriendsService.getInstance().requestFriends(new TalkResponseCallback<FriendsResponse>() {

			

			@Override
			public void onNotKakaoTalkUser() {
					Logger.info(TAG + " requestRegisteredFriends onNotKakaoTalkUser");
					onQueryFriendsError(sqc_network_error_socnet_error);
				
				
			}

			@Override
			public void onSessionClosed(ErrorResult errorResult) {
				Logger.info(TAG + " requestRegisteredFriends onSessionClosed");
				onQueryFriendsError(sqc_network_error_socnet_error);
				
			}

			@Override
			public void onNotSignedUp() {
					Logger.info(TAG + " requestRegisteredFriends onNotSignedUp");
					onQueryFriendsError(sqc_network_error_socnet_error);
				
			}

			@Override
			public void onSuccess(FriendsResponse result) {
			
				Logger.info(TAG + " requestRegisteredFriends completed");
					
                    
					if (result != null) {
						
    					Logger.info(TAG + " friends: " + result.toString());
    					
    					List<FriendInfo> invitedFriends = result.getFriendInfoList();

    					for ( FriendInfo info: invitedFriends ) {
							if (info == null)
								continue;
		    				UserProfile newUserProfile = createUserProfile(info);
		    				newFriendsProfiles.add(newUserProfile);
            			}
                    }
					
					if (context.hasNext()) {
						Logger.info(TAG + " query another part of invitable friends...");
						requestRegisteredFriends(context, newFriendsProfiles);
					} else {
						
				    	friendsProfiles = newFriendsProfiles;
						onQueryFriendsComplete();
            
					}	
			
					
			}

			@Override
			public void onDidEnd() {
			}

			@Override
			public void onDidStart() {
			}

			@Override
			public void onFailure(ErrorResult errorResult) {
				Logger.info(TAG + " requestRegisteredFriends onFailure: " + errorResult);

				friendsProfiles =  newFriendsProfiles;
				onQueryFriendsComplete();				
			}
		}, context);
	}

	/**
	 * Builds a friend profile whose user ID is the decimal service user id. originalJSON keeps
	 * app_friend, target_id, type, message_blocked (the inverse of isAllowedMsg) and the main id
	 * as a string; a JSONException leaves those keys partly filled.
	 */
	protected UserProfile createUserProfile(FriendInfo info) {
		
		UserProfile newUserProfile = new UserProfile();
		newUserProfile.empty();
		
		
		String userId = Long.toString(info.getServiceUserId());
				
		if (userId == null || userId.isEmpty()) {
			userId = Long.toString(info.getId());
			Logger.error(TAG + "localUser, service user id: unknown, main user id:" + userId + ", using main id");
		} else {
			Logger.error(TAG + "localUser, service user id:" + userId + ", main user id:" + Long.toString(info.getId()));
		}
		
			newUserProfile.setUserID(userId);
		
			newUserProfile.setUserFirstName(info.getProfileNickname());
			newUserProfile.setAvatar(info.getProfileThumbnailImage());
			
			// Friends who are registered in the app get no invite ID, so the send paths use their
			// stored target_id instead.
			if (!info.isAppRegistered())
				newUserProfile.setInviteID(info.getUUID());
			
			newUserProfile.originalJSON = new JSONObject();
			try {
				newUserProfile.originalJSON.put("app_friend", info.isAppRegistered());
				newUserProfile.originalJSON.put("target_id", info.getTargetId());
				newUserProfile.originalJSON.put("type", info.getType());
				newUserProfile.originalJSON.put("message_blocked", !info.isAllowedMsg());
				newUserProfile.originalJSON.put("alternative_user_id", Long.toString(info.getId()));
			} catch (JSONException e) {
				Logger.error(TAG + " createUserProfile error: " + e.getMessage());
			}
			
		return newUserProfile;
	}
	
    /**
     * Both contexts request KakaoTalk friends in ascending nickname order and differ only in the
     * filter: INVITABLE here and REGISTERED below.
     */
    private FriendContext createInvitableFriendContext(int offset, int limit) {
        return FriendContext.createContext(FriendsRequest.FriendType.KAKAO_TALK, FriendsRequest.FriendFilter.INVITABLE, FriendsRequest.FriendOrder.NICKNAME, false, offset, limit, "asc");
    }

    private FriendContext createRegisteredFriendContext(int offset, int limit) {
        return FriendContext.createContext(FriendsRequest.FriendType.KAKAO_TALK, FriendsRequest.FriendFilter.REGISTERED, FriendsRequest.FriendOrder.NICKNAME, false, offset, limit, "asc");
    }

	
	@Override
	public boolean queryFriends() {
		Logger.info(TAG + " query invitable friends..");
		ArrayList<UserProfile> invitableFriends =  new ArrayList<UserProfile>();

	    // Each call starts with a fresh list, so friendsProfiles keeps its old contents until the
	    // whole chain finishes.
	    requestInvitableFriends(createInvitableFriendContext(0, 50), invitableFriends);
	    
	    return true;
	}

	/**
	 * Returns true without sending anything, and no callback follows.
	 */
	@Override
	public boolean postSocialScore(int score) {

		return true;
	}

	@Override
	public boolean querySocialLeaderboard() {

		Logger.info(TAG + " start querySocialLeaderboard");
		return true;
	}

	@Override
	public String getSocialLeaderboard() {
		return null;
	}

	/**
	 * false tells the caller that no request was started.
	 */
	@Override
	public boolean requestUsersProfiles(String userIDs, long request_id) {
		return false;
	}


	/**
	 * Returns false when there is no profile or no JSON; otherwise it returns the inverse of
	 * message_blocked, which gives true when the key is missing.
	 */
	@Override
	public boolean getSocialMessagesState() {
		
    		try 
    		{
    			boolean result = false;
    			if (userProfile != null && userProfile.getOriginalJSON() != null)
    				result = !userProfile.getOriginalJSON().optBoolean("message_blocked", false);
	    		return result;
    		} catch (Exception e) {
    			Logger.error(TAG + " getSocialMessagesState error: " + e.getMessage());
    			return false;
    		}
	}

	/**
	 * First confirms the session with a me() call and then shows the SDK's message-block dialog;
	 * when the dialog reports success, the local profile is refreshed silently. Errors are only
	 * logged, and no adapter callback reports the outcome.
	 */
	@Override
	public void setSocialMessagesState(boolean state) {
	
		final ApiResponseCallback<Boolean> preparedCallback = new ApiResponseCallback<Boolean>() 
		{
			@Override
			public void onSessionClosed(ErrorResult errorResult) {
				Logger.error(TAG + " setSocialMessagesState onSessionClosed: " + errorResult);
			}

			@Override
			public void onNotSignedUp() {
				Logger.error(TAG + " setSocialMessagesState onNotSignedUp");				
			}

			@Override
			public void onFailure(ErrorResult errorResult) {
				Logger.error(TAG + " setSocialMessagesState onFailure: " + errorResult);
			}

			@Override
			public void onSuccess(Boolean result) {
				localUser(false);				
			}
			
		};
		
		UserManagement.getInstance().me(new MeV2ResponseCallback() {
			
			@Override
			public void onSessionClosed(ErrorResult errorResult) {
				return;
				
			}
			
			@Override
			public void onSuccess(MeV2Response result) {
				
				GameMessageBlockDialog dialog = new GameMessageBlockDialog(activity, preparedCallback);					
				dialog.show();				
			}
			
			@Override
			public void onFailure(ErrorResult errorResult) {
				return;
				
			}
		});
	}


	@Override
	public int getFlags() {
		return 60679;
	}


	@Override
	public boolean isLogged() {
		// Login state comes from the delegate, not from whether userProfile is set.
		return ACountry.kakaoDelegate.isLogged();
	}


	@Override
	public boolean logout() {
		 // The logout completion is moved onto the UI thread before onLogoutComplete runs.
		 UserManagement.getInstance().requestLogout(new LogoutResponseCallback() {

		        @Override
		        public void onCompleteLogout() {
		            activity.runOnUiThread(new Runnable() {

		                @Override
		                public void run() {
		                    onLogoutComplete();
		                }
		            });
		        }
		    });
		
		return true;
	}


	@Override
	public void deInit() {
		
	}


	@Override
	public boolean unregister() {
		
		// Unlinks the account from the app; every failure callback reports the same generic
		// social-network error.
		UserManagement.getInstance().requestUnlink(new UnLinkResponseCallback() {
		    @Override
		    public void onFailure(ErrorResult errorResult) {
		        onUnregisterError(sqc_network_error_socnet_error);
		    }

		    @Override
		    public void onSessionClosed(ErrorResult errorResult) {
		    	onUnregisterError(sqc_network_error_socnet_error);
		    }

		    @Override
		    public void onNotSignedUp() {
		    	onUnregisterError(sqc_network_error_socnet_error);
		    }

		    @Override
		    public void onSuccess(Long result) {
		    	onUnregisterComplete();
		 
		    }
		});
		
		return true;
	}
}
