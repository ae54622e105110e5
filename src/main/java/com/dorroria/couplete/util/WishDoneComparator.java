/*
 * Orders wishes by completion date, newest first. A null dateDone is permanently overwritten with
 * the current time, so unfinished wishes sort as the most recent.
 */
package com.dorroria.couplete.util;

import com.dorroria.couplete.models.Wish;

import java.util.Comparator;

import org.joda.time.DateTime;

public class WishDoneComparator implements Comparator<Wish> {
    @Override
    public int compare(Wish lhs, Wish rhs) {
        if (rhs.dateDone == null) rhs.dateDone = new DateTime();
        if (lhs.dateDone == null) lhs.dateDone = new DateTime();
        return (rhs.dateDone.compareTo(lhs.dateDone));
    }
}
