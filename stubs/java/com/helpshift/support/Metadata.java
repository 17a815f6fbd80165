// Stand-in for the Helpshift SDK 7.x (com.helpshift.support): only the members this project calls.
package com.helpshift.support;

import java.util.Map;

public class Metadata {
    final Map<String, Object> data;
    final String[] tags;

    public Metadata(Map<String, Object> data) {
        this(data, null);
    }

    public Metadata(Map<String, Object> data, String[] tags) {
        this.data = data;
        this.tags = tags;
    }
}
