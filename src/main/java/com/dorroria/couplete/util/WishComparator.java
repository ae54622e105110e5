/*
 * Orders wishes newest date first, e.g. a later rhs gives a positive result, placing it before
 * lhs.
 */
package com.dorroria.couplete.util;

import com.dorroria.couplete.models.Wish;

import java.util.Comparator;

public class WishComparator implements Comparator<Wish> {
    @Override
    public int compare(Wish lhs, Wish rhs) {
        return rhs.date.compareTo(lhs.date);
    }
}
