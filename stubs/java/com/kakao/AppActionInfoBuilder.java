// Stand-in for the KakaoLink SDK (sharing through KakaoTalk), which no registry serves: only the
// members this app calls. KakaoTalk is never reachable, so sending always fails.
package com.kakao;

/**
 * Builds what an app button does on one platform. The message is never sent, so the info holds
 * nothing.
 */
public class AppActionInfoBuilder {

    public static class AppActionInfo {
    }

    public static AppActionInfoBuilder createAndroidActionInfoBuilder() {
        return new AppActionInfoBuilder();
    }

    public static AppActionInfoBuilder createiOSActionInfoBuilder() {
        return new AppActionInfoBuilder();
    }

    public AppActionInfoBuilder setMarketParam(String marketParam) {
        return this;
    }

    public AppActionInfo build() {
        return new AppActionInfo();
    }
}
