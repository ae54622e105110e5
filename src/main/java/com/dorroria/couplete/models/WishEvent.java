/*
 * Serializable data holder for one event entry, with an id, a date range, text, image and page
 * URLs, a count and an event flag.
 */
package com.dorroria.couplete.models;

import java.io.Serializable;

import org.joda.time.DateTime;

@SuppressWarnings("serial")
public class WishEvent implements Serializable {
	public String id;					// 이벤트 id
	public DateTime startDate;
	public DateTime endDate;
	public String title;
	public String description;
	public String imgUrl;				// 이벤트 이미지 URL
	public String detailUrl;			// 이벤트 페이지 URL
	public int count = 0;
	public boolean isEvent = false;
}
