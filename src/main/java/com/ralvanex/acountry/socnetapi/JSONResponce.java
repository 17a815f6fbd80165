package com.ralvanex.acountry.socnetapi;

import org.json.JSONObject;

/**
 * Result of one social network request: the parsed answer, an error code (0 when none), the kind
 * of query and, for paged answers, the request for the next page.
 */
public class JSONResponce {
	public static final int UserProfileQuery = 0;
	public static final int FriendsProfilesQuery = 1;
	public static final int FriendsProfilesQueryNextPage = 2;
	public static final int InvitableFriendsProfilesQuery = 3;
	public static final int InvitableFriendsProfilesQueryNextPage = 4;

	private JSONObject jsonObject = null;
	private int errorCode = NetworkAdapter.sqc_network_error_no_error;
	private int type = UserProfileQuery;
	private Object nextPageRequest = null;

	public JSONObject getJSONObject() {
		return jsonObject;
	}

	public void setJSONObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Network specific (a GraphRequest for Facebook); null when there is no next page.
	 */
	public Object getNextPageRequest() {
		return nextPageRequest;
	}

	public void setNextPageRequest(Object nextPageRequest) {
		this.nextPageRequest = nextPageRequest;
	}
}
