// Stand-in for the KakaoLink SDK (sharing through KakaoTalk), which no registry serves: only the
// members this app calls. KakaoTalk is never reachable, so sending always fails.
package com.kakao;

import android.content.Context;

/**
 * Builds KakaoTalk link messages. KakaoTalk cannot be reached, so sendMessage always throws.
 */
public class KakaoLink {

    public static KakaoLink getKakaoLink(Context context) {
        return new KakaoLink();
    }

    public KakaoTalkLinkMessageBuilder createKakaoTalkLinkMessageBuilder() {
        return new KakaoTalkLinkMessageBuilder();
    }

    /**
     * Always throws: KakaoTalk is not installed.
     */
    public void sendMessage(String message, Context context) throws KakaoParameterException {
        throw new KakaoParameterException("KakaoTalk is not installed");
    }

    /**
     * A message of text, an image and an app button. The message is never sent, so it keeps only
     * its text.
     */
    public static class KakaoTalkLinkMessageBuilder {
        private final StringBuilder text = new StringBuilder();

        public KakaoTalkLinkMessageBuilder addText(String text) {
            this.text.append(text);
            return this;
        }

        public KakaoTalkLinkMessageBuilder addImage(String imageUrl, int width, int height) {
            return this;
        }

        public KakaoTalkLinkMessageBuilder addAppButton(String label, AppActionBuilder.AppAction action) {
            return this;
        }

        public String build() {
            return text.toString();
        }
    }
}
