// Stand-in for the SmartFox 2X client API (com.smartfoxserver.v2.entities.data): only the members this project calls.
package com.smartfoxserver.v2.entities.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class SFSObject {
    private final Map<String, Object> data = new LinkedHashMap<>();

    public void putUtfString(String key, String value) {
        data.put(key, value);
    }

    public void putLong(String key, long value) {
        data.put(key, value);
    }

    public boolean containsKey(String key) {
        return data.containsKey(key);
    }

    public Long getLong(String key) {
        return (Long) data.get(key);
    }

    public String getDump() {
        StringBuilder dump = new StringBuilder("{");
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String type = (e.getValue() instanceof Long) ? "long" : "utf_string";
            dump.append(" (").append(type).append(") ").append(e.getKey()).append(": ").append(e.getValue()).append(';');
        }
        return dump.append(" }").toString();
    }
}
