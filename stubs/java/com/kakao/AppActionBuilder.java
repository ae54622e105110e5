// Stand-in for the KakaoLink SDK (sharing through KakaoTalk), which no registry serves: only the
// members this app calls. KakaoTalk is never reachable, so sending always fails.
package com.kakao;

/**
 * Builds the action of a message's app button. The message is never sent, so the action holds
 * nothing.
 */
public class AppActionBuilder {

    public static class AppAction {
    }

    public AppActionBuilder addActionInfo(AppActionInfoBuilder.AppActionInfo info) {
        return this;
    }

    public AppActionBuilder setUrl(String url) {
        return this;
    }

    public AppAction build() {
        return new AppAction();
    }
}
