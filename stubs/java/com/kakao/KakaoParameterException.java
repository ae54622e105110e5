// Stand-in for the KakaoLink SDK (sharing through KakaoTalk), which no registry serves: only the
// members this app calls. KakaoTalk is never reachable, so sending always fails.
package com.kakao;

public class KakaoParameterException extends Exception {

    public KakaoParameterException(String message) {
        super(message);
    }
}
