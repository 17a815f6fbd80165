/*
 * Turns UserProfile objects, singly or in a list, into JSON text through one Gson instance built
 * in the static initializer. The registered serializer writes each string field under a snake_case
 * key only when it is non-null, always writes the four boolean flags, and copies the profile's
 * stored org.json object into the Gson tree under original_json. So a Facebook-parsed profile has
 * no network_id key unless a caller set it, while one that went through empty() carries those keys
 * with empty values.
 */
package com.ralvanex.acountry.socnetapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ralvanex.acountry.Logger;

import java.lang.reflect.Type;
import java.util.List;

public class UserSerializer  {
	/**
	 * Shared by both toJSON overloads and created once when the class loads.
	 */
	private static Gson gson;
	
	static {
		GsonBuilder builder = new GsonBuilder();
	
		// Register an adapter that serializes UserProfile objects
		builder.registerTypeAdapter(UserProfile.class, new JsonSerializer<UserProfile>() {
			@Override
			public JsonElement serialize(UserProfile sp, Type typeOfSrc,
					JsonSerializationContext context) {
				JsonObject obj = new JsonObject();
				// The null checks are needed because JsonPrimitive rejects a null string; a null
				// field simply leaves its key out.
				if (sp.getUserID() != null)
				{
					obj.add("user_id", new JsonPrimitive(sp.getUserID()));
				}
				
				if (sp.getUserFirstName() != null)
				{
					obj.add("first_name", new JsonPrimitive(sp.getUserFirstName()));
				}
				
				if (sp.getUserLastName() != null)
				{
					obj.add("last_name", new JsonPrimitive(sp.getUserLastName()));
				}
				
				if (sp.getUserAlias() != null)
				{
					obj.add("alias", new JsonPrimitive(sp.getUserAlias()));
				}
								
				if (sp.getGender() != null)
				{
					obj.add("gender", new JsonPrimitive(sp.getGender()));
				}
				
				if (sp.getAvatar() != null)
				{
					obj.add("avatar", new JsonPrimitive(sp.getAvatar()));
				}
				
				obj.add("is_default_avatar", new JsonPrimitive(sp.isDefaultAvatar()));
				
				
				if (sp.getEmail() != null)
				{
					obj.add("email", new JsonPrimitive(sp.getEmail()));
				}
				
				if (sp.getCountry() != null)
				{
					obj.add("country", new JsonPrimitive(sp.getCountry()));
				}
				
				if (sp.getTrackingID() != null)
				{
					obj.add("tracking_id", new JsonPrimitive(sp.getTrackingID()));
				}

				if (sp.getInviteID() != null)
				{
					obj.add("invite_id", new JsonPrimitive(sp.getInviteID()));
				}

				if (sp.getNetworkID() != null)
				{
					obj.add("network_id", new JsonPrimitive(sp.getNetworkID()));
				}

				obj.add("in_game", new JsonPrimitive(sp.isInGame()));
				obj.add("is_temporary_user_id", new JsonPrimitive(sp.isTemporaryUserID()));
				obj.add("can_be_invited", new JsonPrimitive(sp.getCanBeInvited()));

				try
				{
					// The two libraries use different tree types, so the org.json object is
					// printed to text and reparsed by Gson; any failure is logged and only
					// original_json is left out.
					if (sp.getOriginalJSON() != null) {
						JsonParser parser = new JsonParser();
						obj.add("original_json", parser.parse(sp.getOriginalJSON().toString()).getAsJsonObject());
					}
				}
				catch(Exception ex)
				{
					Logger.error("[UserSerializer] serialize original json exception: " + ex.getMessage());
				}
				
				return obj;
			}
		});
		
		gson = builder.create();
	}
	
	
	public static String toJSON(UserProfile sp) {
		return gson.toJson(sp);
	}
	
	/**
	 * Gson picks the adapter from each element's runtime class, so every UserProfile in the list
	 * goes through the serializer registered above.
	 */
	public static String toJSON(List<UserProfile> list)
	{
		return gson.toJson(list);
	}

}
