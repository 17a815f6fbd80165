// Stand-in for Kakao's API servers: the local user and friends the com.kakao stand-ins answer from.
package com.kakao.network;

import com.kakao.friends.response.model.FriendInfo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tests may read and change the lists returned here (on the main thread); reset() restores the
 * seeded state.
 */
public final class LocalServer {
    public static final long USER_ID = 1234500001L;
    public static final long SERVICE_USER_ID = 9100001L;
    public static final String NICKNAME = "Local Kakao User";
    public static final String UUID = "uuid-me";

    private static List<FriendInfo> friends;
    private static final List<JSONObject> sentMessages = new ArrayList<>();
    private static final List<JSONObject> stories = new ArrayList<>();
    private static int remainingInvites;
    private static boolean messageBlocked;

    static {
        reset();
    }

    public static synchronized void reset() {
        friends = new ArrayList<>(Arrays.asList(
                friend(2, "Alice Han", true, true), friend(3, "Bora Lee", true, false),
                friend(4, "Chul Park", false, true), friend(5, "Dana Choi", false, true)));
        sentMessages.clear();
        stories.clear();
        remainingInvites = 30;
        messageBlocked = false;
    }

    /** The local user's friends, registered in the app or not. */
    public static synchronized List<FriendInfo> friends() {
        return friends;
    }

    /** KakaoTalk messages sent ("receiver_uuid", "text", "web_url", "mobile_web_url", "invite"). */
    public static synchronized List<JSONObject> sentMessages() {
        return sentMessages;
    }

    /** KakaoStory posts of the local user ("id", "content", "link"). */
    public static synchronized List<JSONObject> stories() {
        return stories;
    }

    public static synchronized int remainingInvites() {
        return remainingInvites;
    }

    /** Counts one invite against the daily limit; false when none is left. */
    public static synchronized boolean takeInvite() {
        if (remainingInvites == 0) {
            return false;
        }
        remainingInvites--;
        return true;
    }

    /** Whether the local user blocks game messages (GameMessageBlockDialog). */
    public static synchronized boolean messageBlocked() {
        return messageBlocked;
    }

    public static synchronized void setMessageBlocked(boolean blocked) {
        messageBlocked = blocked;
    }

    public static String thumbnail(long id) {
        return "http://localhost/kakao/" + id + "/thumb.jpg";
    }

    private static FriendInfo friend(int n, String nickname, boolean registered, boolean allowedMsg) {
        long id = 1234500000L + n;
        return new FriendInfo(id, 9100000L + n, "uuid-" + n, nickname, thumbnail(id), registered, allowedMsg);
    }
}
