// Stand-in for the Facebook SDK (com.facebook): only the members this project calls.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphResponse {
    public enum PagingDirection { NEXT }

    private final GraphRequest request;
    private final JSONObject graphObject;
    private final FacebookRequestError error;

    GraphResponse(GraphRequest request, JSONObject graphObject, FacebookRequestError error) {
        this.request = request;
        this.graphObject = graphObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return graphObject;
    }

    public FacebookRequestError getError() {
        return error;
    }

    /** The same request from the "after" cursor, or null when the page says there is no next one. */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        JSONObject paging = graphObject != null ? graphObject.optJSONObject("paging") : null;
        if (paging == null || !paging.has("next") || paging.optJSONObject("cursors") == null) {
            return null;
        }
        Bundle params = new Bundle(request.parameters);
        params.putString("after", paging.optJSONObject("cursors").optString("after"));
        return new GraphRequest(request.accessToken, request.graphPath, params, request.httpMethod, null);
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + graphObject + ", error: " + error + "}";
    }
}
