/*
 * Holds one tag with a score, a gender flag and a selected state, and maps them to styling: white
 * background, red text for gender 0, blue for 1, and a size that grows with score.
 */
package com.dorroria.couplete.report;

import android.graphics.Color;

public class TagInfo{
    int gender = 0; // female, male
    int score;
    String tag;
    boolean selected;

    public TagInfo(String tag, int score, String gender ) {
        this.tag = tag;
        this.score = score;
        // Any gender other than exactly "male", null included, becomes 0.
        if ( "male".equals(gender)) {
            this.gender = 1;
        } else {
            this.gender = 0;
        }
    }

    public String getTag() {
        return this.tag;
    }

    public int getTagBackgroundColor() {
        return Color.WHITE;
    }

    public int getTagTextColor() {
        return gender == 0 ? Color.RED : Color.BLUE;
    }

    public float getTagTextSize() {


        // Score above 20 gives 30, 11 to 20 gives 28, 5 to 10 gives 26, 3 or 4 gives 24, and
        // anything lower gives 22.
        return score > 20 ? 30f : score > 10 ? 28f : score > 4 ? 26f : score > 2 ? 24f : 22f;
    }

    public void toggleSelected() {
        this.selected = !this.selected;
    }

    public boolean isSelected() {
        return this.selected;
    }


}
