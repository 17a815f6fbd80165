/*
 * Connects the game activity to the Kakao SDK session for login and collects deep-link data from
 * the launching intent. The constructor initialises the SDK once with a KakaoSDKAdapter, or
 * rebinds the existing adapter to the new activity. login registers a one-shot session callback
 * before opening the session; that callback reports to the LoginListener and then unregisters
 * itself. Activity results reach the session through onActivityResult. onStart parses Kakao link
 * parameters into a static map that getSocialRequest hands out.
 */
package com.ralvanex.acountry.socnetapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;
import com.kakao.auth.KakaoSDK;
import com.kakao.auth.Session;
import com.kakao.util.exception.KakaoException;
import com.ralvanex.acountry.ACountry;
import com.ralvanex.acountry.Globals;
import com.ralvanex.acountry.Logger;

import java.util.HashMap;

public class KakaoServiceDelegate extends NetworkDelegate {
    /**
     * The base callback only logs; login replaces both methods with an anonymous subclass that
     * reports to mListener and then resets.
     */
    private class KakaoResponseHandler implements ISessionCallback {
        protected LoginListener mListener;

        public KakaoResponseHandler(LoginListener listener) {
            mListener = listener;
        }
        /**
         * 로그인에 성공한 상태
         */
        @Override
        public void onSessionOpened() {
            Logger.info(TAG + "[KakaoResponseHandler]" + " onSessionOpened");
        }

        /**
         * 로그인에 실패한 상태
         */
        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            Logger.info(TAG + "[KakaoResponseHandler]" + " onSessionOpenFailed");
        }

        protected void reset() { mListener = null; }
    }


    static final String TAG = "[" + KakaoServiceDelegate.class.getSimpleName() + "]";
    private KakaoResponseHandler mLoginResponseHandler;
    private KakaoSDKAdapter mAdapter;
    /**
     * Static, so a parsed landing request survives the delegate being rebuilt and is seen by every
     * instance.
     */
    private static final HashMap<String, String> landingRequest = new HashMap <String, String>();

    void cancelLogin() {
    }

    public KakaoServiceDelegate(ACountry activity) {
        super(activity);
        Logger.info(TAG + " create delegate");
        mAdapter = (KakaoSDKAdapter)KakaoSDK.getAdapter();
        // KakaoSDK.init runs only when no adapter is registered yet; otherwise the existing
        // adapter is pointed at the new activity, so getTopActivity and getApplicationContext use
        // the current screen.
        if(mAdapter == null) {
            mAdapter = new KakaoSDKAdapter(activity);
            KakaoSDK.init(mAdapter);
        } else {
            mAdapter.setActivity(activity);
        }
    }


    public boolean isLogged() {
        return Session.getCurrentSession().isOpened();
    }

    public boolean login(LoginListener listener) {
        Logger.info(TAG + " call login");

        // A non-null handler means a login is awaiting its result; a second call returns false and
        // leaves the session alone.
        if(mLoginResponseHandler != null) {
            Logger.error(TAG + " login already in progress");
            return false;
        }

        mLoginResponseHandler = new KakaoResponseHandler(listener) {

            /**
             * 로그인에 성공한 상태
             */
            @Override
            public void onSessionOpened() {
                Logger.info(TAG + " session was opened");
                if(mListener != null) {
                    mListener.onComplete();
                }
                reset();
            }

            /**
             * 로그인에 실패한 상태
             */
            @Override
            public void onSessionOpenFailed(KakaoException exception) {
                Logger.error(TAG + " login error");
                // Starts as the general failure code and becomes sqc_network_error_dialog_canceled
                // only when the SDK marks the exception as a cancelled operation; a null exception
                // keeps the general code.
                int errorCode = Globals.sqc_network_error_general_failure;
                if (exception != null) {
                    Logger.error(TAG + " " + exception.getMessage());
                    if (exception.isCancledOperation()) {
                        // cancelled by user
                        errorCode = NetworkAdapter.sqc_network_error_dialog_canceled;
                    }
                }
                if(mListener != null) {
                    mListener.onError(errorCode);
                }

                reset();
            }

            @Override
            protected void reset() {
                // Unregisters and clears the field before the base reset, which makes login
                // callable again; removeCallback must run first because it reads the field.
                Session.getCurrentSession().removeCallback(mLoginResponseHandler);
                mLoginResponseHandler = null;
                super.reset();
            }

        };
        // Registered before open so that the session result reaches this handler.
        Session.getCurrentSession().addCallback(mLoginResponseHandler);
        Session.getCurrentSession().open(AuthType.KAKAO_ACCOUNT, activity);
        return true;
    }

    public boolean logout() {
        return  true;
    }

    public void onStart() {
        Logger.info(TAG + " onStart");
        parseLandingRequest();
    }

    private void parseLandingRequest() {
        try {
            Logger.info(TAG + " start parse landing request from intent: " + activity.getIntent().toString());
            Uri target = activity.getIntent().getData();
            if(target != null) {
                Logger.info(TAG + " target uri: " + target);
                // Only URIs whose text contains kakao anywhere are read, and only when both action
                // and sender are present; otherwise the stored request stays as it was. For
                // example, ?action=a&sender=s&item_id=i yields the keys action, sender and
                // item_id, with no request key.
                if(target.toString().contains("kakao")) {
                    Logger.info(TAG + " target uri contains kakao identity");
                    String action = target.getQueryParameter("action");
                    String sender = target.getQueryParameter("sender");
                    if( ((action == null) || (sender == null))) {
                        return;
                    }
                    // Cleared first so that optional keys left by an earlier link do not mix with
                    // the new one.
                    landingRequest.clear();
                    landingRequest.put("action", action);
                    landingRequest.put("sender", sender);

                    String request = target.getQueryParameter("request");
                    if(request != null) {
                        landingRequest.put("request", request);
                    }
                    String itemId = target.getQueryParameter("item_id");
                    if(itemId != null) {
                        landingRequest.put("item_id", itemId);
                    }
                }
            }
        } catch(Exception ex) {
            // Any exception while reading the intent is logged and swallowed, so onStart never
            // fails because of a bad link.
            Logger.error(TAG + " parse landing request error: " + ex.getMessage());
        }
    }

    public HashMap<String, String> getSocialRequest(boolean remove) {
        // Returns a shallow copy, so the caller's map is unaffected by later parsing; passing
        // remove as true empties the stored map, so the request is handed out once.
        HashMap<String, String> resultRequest = (HashMap<String, String>) landingRequest.clone();
        if(remove) {
            landingRequest.clear();
        }
        return resultRequest;
    }

    public void onStop() {
        Logger.info(TAG + " onStop");
    }

    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        Logger.info(TAG + " onActivityResult: requestCode: " + requestCode + " responseCode: " + responseCode);
        // handleActivityResult returns whether the SDK consumed the result; the outcome is only
        // logged.
        if(Session.getCurrentSession().handleActivityResult(requestCode, responseCode, data)) {
            Logger.info(TAG + " activity result is handled by sdk");
        } else {
            Logger.error(TAG + " activity result is not handled by sdk");
        }
    }

    private class KakaoSDKAdapter extends KakaoAdapter {

        private ACountry mActivity = null;

        public KakaoSDKAdapter(ACountry activity) {
            mActivity = activity;
        }

        public void setActivity(ACountry activity) {
            mActivity = activity;
        }

        /**
         * Session Config에 대해서는 default값들이 존재한다.
         * 필요한 상황에서만 override해서 사용하면 됨.
         * @return Session 생성에 사용될 ISessionConfig 값
         */
        @Override
        public ISessionConfig getSessionConfig() {
            // A new config is built on each call: KakaoTalk as the only auth type, individual
            // approval, form data saved, and secure mode and the webview timer off.
            return new ISessionConfig() {
                @Override
                public AuthType[] getAuthTypes() {
                    return new AuthType[]{AuthType.KAKAO_TALK};
                }

                @Override
                public boolean isUsingWebviewTimer() {
                    return false;
                }

                @Override
                public ApprovalType getApprovalType() {
                    return ApprovalType.INDIVIDUAL;
                }

                @Override
                public boolean isSaveFormData() {
                    return true;
                }

                @Override
                public boolean isSecureMode() {
                    return false;
                }
            };
        }

        @Override
        public IApplicationConfig getApplicationConfig() {
            return new IApplicationConfig() {
                public Activity getTopActivity() {
                    return mActivity;
                }

                @Override
                public Context getApplicationContext() {
                    return mActivity.getApplicationContext();
                }
            };
        }
    }
}
