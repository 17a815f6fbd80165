/*
 * Holds one social network user's profile as mutable fields with getters and setters, filled by
 * two static parsers that read that network's JSON. parseFacebookProfile and parseKakaoProfile
 * each build a new instance, keep the source JSONObject in originalJSON and copy selected keys
 * into fields, with missing keys becoming empty strings through optString. Fields a parser doesn't
 * set keep their Java defaults, null for strings, and UserSerializer leaves null fields out of its
 * output. empty() resets the main string fields to empty strings and drops the stored JSON.
 */
package com.ralvanex.acountry.socnetapi;

import com.ralvanex.acountry.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Represents a user profile fetched from a social network
 * also contains some helper methods to extract user data
 */
public class UserProfile {

	String userID;
	String gender;
	String country;
	String userFirstName;
	String userLastName;
	String userAlias;
	String avatar;
	String email;
	/**
	 * Set to true by parseFacebookProfile only when the picture is not a silhouette but its url is
	 * empty; otherwise it stays false unless a caller sets it.
	 */
	boolean isDefaultAvatar = false;
	boolean inGame = false;
	String trackingID;
	String inviteID;
	boolean isTemporaryUserID = false;
	/**
	 * Defaults to true; neither parser in this class changes it.
	 */
	boolean canBeInvited = true;

	/**
	 * The JSON this profile was parsed from; UserSerializer embeds it under original_json,
	 * toString prints it, and empty() sets it to null.
	 */
	JSONObject originalJSON;
	public JSONObject getOriginalJSON() {
		return originalJSON;
	}

	/**
	 * Neither parser fills this, so it stays null until a caller sets it, or becomes an empty
	 * string after empty().
	 */
	String networkID;
	public String getNetworkID() {
		return networkID;
	}

	public void setNetworkID(String a_networkID) {
		networkID = a_networkID;
	}

	// the FIRST name of current user
	public String getUserFirstName() {
		return userFirstName;
	}

	public void setUserFirstName(String a_firstName) {
		userFirstName = a_firstName;
	}

	// the LAST name of current user
	public String getUserLastName() {
		return userLastName;
	}

	public void setUserLastName(String a_lastName) {
		userLastName = a_lastName;
	}

	// the display name of current user
	public String getUserAlias() {
		return userAlias;
	}

	public void setUserAlias(String a_userAlias) {
		userAlias = a_userAlias;
	}

	// the gender of current user
	public String getGender() {
		return gender;
	}
	
	// the email of current user
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String a_email) {
		email = a_email;
	}

	public void setGender(String a_gender) {
		gender = a_gender;
	}

	// the url to profile picture of current user
	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String a_avatar) {
		avatar = a_avatar;
	}

	// true if user has no custom avatar in soc.net.
	public boolean isDefaultAvatar() {
		return isDefaultAvatar;
	}

	public void setIsDefaultAvatar(boolean a_defaultAvatar) {
		isDefaultAvatar = a_defaultAvatar;
	}

	// the user ID of current user
	public String getUserID() {
		return userID;
	}

	public void setUserID(String a_userID) {
		userID = a_userID;
	}

	// true if user has play the game
	public boolean isInGame() {
		return inGame;
	}

	public void setInGame(boolean a_inGame) {
		inGame = a_inGame;
	}
	
	// the user's country
	public String getCountry() {
		return country;
	}

	public void setCountry(String a_Country) {
		country = a_Country;
	}
	
	// the tracking ID of a user
	public String getTrackingID() {
		return trackingID;
	}

	public void setTrackingID(String a_trackingID) {
		trackingID = a_trackingID;
	}

	// the invite ID of a user
	public String getInviteID() {
		return inviteID;
	}

	public void setInviteID(String a_inviteID) {
		inviteID = a_inviteID;
	}

	// true if the user ID is a temporary one
	public boolean isTemporaryUserID() {
		return isTemporaryUserID;
	}

	public void setTemporaryUserID(boolean value) {
		isTemporaryUserID = value;
	}

	// true if invitation can be sent to this person
	public boolean getCanBeInvited() {
		return canBeInvited;
	}

	public void setCanBeInvited(boolean value) {
		canBeInvited = value;
	}

	/**
	 * Avatar and country start as empty strings and are replaced only when their nested values
	 * parse and are non-empty. A JSONException in either block is logged, leaves that field empty
	 * and does not stop the rest of the parse.
	 */
	public static UserProfile parseFacebookProfile(JSONObject json) {
		Logger.verbose("[UserProfile] parseFacebookProfile Inner JSON: " + json.toString());

		UserProfile result = new UserProfile();
		result.originalJSON = json;
		result.setUserID(json.optString("id"));
		result.setUserFirstName(json.optString("first_name"));
		result.setUserLastName(json.optString("last_name"));
		result.setUserAlias(json.optString("name"));
		result.setGender(json.optString("gender"));
		result.setAvatar("");

		// optString on a nested object returns its JSON text, which is parsed again below; a
		// missing key gives an empty string and skips the block.
		String picture = json.optString("picture");
		if (picture.length() != 0) {
			try {
				JSONObject data = (new JSONObject(picture)).getJSONObject("data");
				// getBoolean and getString throw JSONException when the key is missing, which the
				// catch turns into a log line; when is_silhouette is true nothing is set, so
				// avatar stays empty.
				if (!data.getBoolean("is_silhouette")) {
					String url = data.getString("url");
					if (url.length() != 0){
						result.setAvatar(url);
					}
					else
					{
						result.setIsDefaultAvatar(true);
					}
					
				}
			} catch (JSONException ex) {
				Logger.error("[FACEBOOK] can't get avatar url: " + ex.getMessage());
			}
		}
		
		// get country name
		result.setCountry("");
		
		// The location object's name is stored whole as the country, with no splitting into city
		// and country parts.
		String location = json.optString("location");
		if (location.length() != 0) {
			try {
				String locationName = (new JSONObject(location)).optString("name");
				if (locationName.length() != 0) {
					result.setCountry(locationName);
				}
			} catch (JSONException ex) {
				Logger.error("[FACEBOOK] can't get country name: " + ex.getMessage());
			}
		}
		
		// Email is only set when present, so a profile without one keeps a null email and the
		// serializer omits that key.
		String email = json.optString("email");
		if (email.length() != 0) {					
			result.setEmail(email);						
			Logger.verbose("[FACEBOOK] email: " + result.getEmail());
		}

		Logger.verbose("[FACEBOOK] avatar url: " + result.getAvatar());

		Logger.verbose("[FACEBOOK] parseFacebookProfile id: " + json.optString("id"));
		Logger.verbose("[FACEBOOK] parseFacebookProfile first_name: " + json.optString("first_name"));
        Logger.verbose("[FACEBOOK] parseFacebookProfile last_name: " + json.optString("last_name"));
        Logger.verbose("[FACEBOOK] parseFacebookProfile username: " + json.optString("username"));
        Logger.verbose("[FACEBOOK] parseFacebookProfile gender: " + json.optString("gender"));
        Logger.verbose("[FACEBOOK] parseFacebookProfile name: " + json.optString("name"));
        Logger.verbose("[FACEBOOK] parseFacebookProfile picture: " + json.optString("picture"));
        Logger.verbose("[FACEBOOK] parseFacebookProfile location: " + json.optString("location"));

		return result;
	}

	/**
	 * Calls empty() first so the fields it covers are empty strings rather than null when the
	 * Kakao JSON lacks them. Only the id, nickname and image url are read, and the nickname goes
	 * into the first name.
	 */
	public static UserProfile parseKakaoProfile(JSONObject json) {
		UserProfile result = new UserProfile();
        result.empty();

		result.originalJSON = json;
		result.setUserID(json.optString("user_id"));
        result.setUserFirstName(json.optString("nickname"));
		result.setAvatar(json.optString("profile_image_url"));

		return result;
	}

    @Override
    public String toString() {
        // Prints the stored JSON and the main string fields one per line; tracking ID, invite ID
        // and the boolean flags are not included.
        String result = "Original json: " + originalJSON + "\n" +
                    " Id: " + userID + "\n" +
                    " First name: " + userFirstName + "\n" +
                    " Last name: " + userLastName + "\n" +
                    " User alias: " + userAlias + "\n" +
                    " Gender: " + gender + "\n" +
                    " avatar: " + avatar + "\n" +
                    " country: " + country + "\n" +
                    " email: " + email + "\n" +
                    " network: " + networkID;
        return result;
    }

    /**
     * Sets the nine string fields it covers to empty strings; tracking ID, invite ID and the
     * boolean flags keep their current values.
     */
    public void empty() {
        setUserID("");
        setUserFirstName("");
        setUserLastName("");
        setUserAlias("");
        setGender("");
        setAvatar("");
        setCountry("");
        setEmail("");
        setNetworkID("");
        originalJSON = null;
    }

}
