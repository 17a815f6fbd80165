// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.kakaostory.response.model;

public class MyStoryInfo {
    private final String id;

    public MyStoryInfo(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "MyStoryInfo{id=" + id + "}";
    }
}
