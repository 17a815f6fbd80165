// Stand-in for the Kakao SDK v1 (com.kakao): only the members this project calls.
package com.kakao.auth;

public enum AuthType { KAKAO_TALK, KAKAO_ACCOUNT }
