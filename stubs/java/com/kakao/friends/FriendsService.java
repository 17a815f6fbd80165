// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.friends;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.friends.request.FriendsRequest;
import com.kakao.friends.response.FriendsResponse;
import com.kakao.friends.response.model.FriendInfo;
import com.kakao.kakaotalk.callback.TalkResponseCallback;
import com.kakao.network.ErrorResult;
import com.kakao.network.LocalServer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FriendsService {
    private static final FriendsService instance = new FriendsService();

    public static FriendsService getInstance() {
        return instance;
    }

    /** Answers the page at the context's offset on the main thread and moves the context on. */
    public void requestFriends(final TalkResponseCallback<FriendsResponse> callback, final FriendContext context) {
        // The friends come from LocalServer's in-memory list and are filtered, sorted by nickname
        // and paged here, whereas the SDK asks Kakao's servers for each page.
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onDidStart();
            if (!Session.getCurrentSession().isOpened()) {
                callback.onSessionClosed(new ErrorResult(-401, "session is closed"));
            } else {
                List<FriendInfo> matching = new ArrayList<>();
                for (FriendInfo friend : LocalServer.friends()) {
                    if (friend.isAppRegistered() == (context.filter == FriendsRequest.FriendFilter.REGISTERED)) {
                        matching.add(friend);
                    }
                }
                Comparator<FriendInfo> byNickname = Comparator.comparing(FriendInfo::getProfileNickname);
                matching.sort(context.descending ? byNickname.reversed() : byNickname);
                int from = Math.min(context.offset, matching.size());
                int to = Math.min(matching.size(), from + context.limit);
                context.offset = to;
                context.hasNext = to < matching.size();
                callback.onSuccess(new FriendsResponse(new ArrayList<>(matching.subList(from, to))));
            }
            callback.onDidEnd();
        });
    }
}
