/*
 * Holds a month's chat statistics as plain public fields, all starting at zero and the long-chat
 * text at null.
 */
package com.dorroria.couplete.report;

public class ReportDataChat {

	public int count;
	public int stickerCount;
	public int textLength;
	public int avgResponeTime;
	public int firstChatCount;
	public String longChat;
	
	public ReportDataChat() {
		count = 0;
		stickerCount = 0;
		textLength = 0;
		avgResponeTime = 0;
		firstChatCount = 0;
		longChat = null;
	}
	
}
