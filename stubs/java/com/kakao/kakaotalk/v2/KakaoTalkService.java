// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.kakaotalk.v2;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.friends.response.model.FriendInfo;
import com.kakao.kakaotalk.callback.TalkResponseCallback;
import com.kakao.kakaotalk.response.MessageSendResponse;
import com.kakao.message.template.TextTemplate;
import com.kakao.network.ErrorResult;
import com.kakao.network.LocalServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class KakaoTalkService {
    private static final KakaoTalkService instance = new KakaoTalkService();

    public static KakaoTalkService getInstance() {
        return instance;
    }

    /**
     * Sends to friends by uuid, on the main thread. A message to a friend not in the app is an
     * invite and counts against the invite limit. Codes: -2 unknown receiver, -16 receiver blocks
     * messages (-17 for an invite), -31 no invites left.
     */
    public void sendMessageToFriends(final List<String> receiverUuids, final TextTemplate template, final TalkResponseCallback<MessageSendResponse> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onDidStart();
            ErrorResult error = null;
            if (!Session.getCurrentSession().isOpened()) {
                callback.onSessionClosed(new ErrorResult(-401, "session is closed"));
                callback.onDidEnd();
                return;
            }
            List<FriendInfo> receivers = new ArrayList<>();
            for (String uuid : receiverUuids) {
                FriendInfo receiver = null;
                for (FriendInfo friend : LocalServer.friends()) {
                    if (friend.getUUID().equals(uuid)) {
                        receiver = friend;
                    }
                }
                if (receiver == null) {
                    error = new ErrorResult(-2, "invalid receiver uuid: " + uuid);
                } else if (!receiver.isAllowedMsg()) {
                    error = new ErrorResult(receiver.isAppRegistered() ? -16 : -17, "receiver blocks messages: " + uuid);
                }
                receivers.add(receiver);
            }
            if (error == null) {
                for (FriendInfo receiver : receivers) {
                    if (!receiver.isAppRegistered() && !LocalServer.takeInvite()) {
                        error = new ErrorResult(-31, "invite limit exceeded");
                        break;
                    }
                    // This stub only adds the message to LocalServer.sentMessages as a JSON record
                    // and delivers nothing, whereas the SDK sends it through Kakao's servers to
                    // the receiver's KakaoTalk.
                    LocalServer.sentMessages().add(record(receiver, template));
                }
            }
            if (error != null) {
                callback.onFailure(error);
            } else {
                callback.onSuccess(new MessageSendResponse(new ArrayList<>(receiverUuids)));
            }
            callback.onDidEnd();
        });
    }

    private static JSONObject record(FriendInfo receiver, TextTemplate template) {
        try {
            return new JSONObject().put("receiver_uuid", receiver.getUUID()).put("text", template.getText())
                    .put("web_url", template.getLink().getWebUrl()).put("mobile_web_url", template.getLink().getMobileWebUrl())
                    .put("invite", !receiver.isAppRegistered());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
