// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/** Answered by LocalGraph, the small graph this stand-in holds, instead of the Graph API server. */
public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    final AccessToken accessToken;
    final String graphPath;
    final Bundle parameters;
    final HttpMethod httpMethod;
    private volatile Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath != null ? graphPath : "";
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    /** With no token given, the current one is used. */
    public static GraphRequest newCustomAudienceThirdPartyIdRequest(AccessToken accessToken, Context context, Callback callback) {
        AccessToken token = accessToken != null ? accessToken : AccessToken.getCurrentAccessToken();
        String appId = token != null ? token.getApplicationId() : FacebookSdk.applicationId();
        return new GraphRequest(token, appId + "/custom_audience_third_party_id", null, HttpMethod.GET, callback);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Answers on the calling thread, callback first, then returns the response. */
    public GraphResponse executeAndWait() {
        GraphResponse response = LocalGraph.answer(this);
        Callback cb = callback;
        if (cb != null) {
            cb.onCompleted(response);
        }
        return response;
    }

    /** Answers later on the main thread. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(this::executeAndWait);
    }

    @Override
    public String toString() {
        return "{Request: graphPath: " + graphPath + ", httpMethod: " + httpMethod + ", parameters: " + parameters + "}";
    }
}
