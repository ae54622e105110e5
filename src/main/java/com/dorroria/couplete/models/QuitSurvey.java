/*
 * Collects the reasons a user chose when leaving: seven boolean flags set one by one, optional
 * free-text fields, and the id given at construction. getTypeString joins the set flags into one
 * string of fixed labels, and the text getters return an empty string in place of null.
 */
package com.dorroria.couplete.models;

public class QuitSurvey {
    /**
     * The flags are package-private and have no getters, so code outside this package reads them
     * only through getTypeString.
     */
    boolean broken = false;
    boolean errors = false;
    boolean design = false;
    boolean feature = false;
    boolean slow = false;
    boolean move = false;
    boolean etc = false;

    String moveTo;
    String otherReason;
    String feedback;
    String id;

    public QuitSurvey(String pid) {
        this.id = pid;
    }

    public void setBroken(boolean broken) {
        this.broken = broken;
    }

    public void setErrors(boolean errors) {
        this.errors = errors;
    }

    public void setDesign(boolean design) {
        this.design = design;
    }

    public void setFeature(boolean feature) {
        this.feature = feature;
    }

    public void setSlow(boolean slow) {
        this.slow = slow;
    }

    public void setMove(boolean move) {
        this.move = move;
    }

    public void setEtc(boolean etc) {
        this.etc = etc;
    }

    public void setMoveTo(String moveTo) {
        this.moveTo = moveTo;
    }

    public void setOtherReason(String otherReason) {
        this.otherReason = otherReason;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Returns an empty string for an unset value, never null; getFeedback and getOtherReason below
     * do the same.
     */
    public String getMoveTo() {
        return this.moveTo == null ? "" : this.moveTo;
    }

    public String getFeedback() {
        return this.feedback == null ? "" : this.feedback;
    }

    public String getOtherReason() {
        return this.otherReason == null ? "" : this.otherReason;
    }

    /**
     * Appends labels in a fixed order, each followed by a comma except ETC. With broken and slow
     * set it returns "BROKEN,SLOW_RESPONSE,". With only etc set it returns "ETC". With no flag set
     * it returns an empty string.
     */
    public String getTypeString() {
        StringBuilder builder = new StringBuilder();
        if (broken) {
            builder.append("BROKEN,");
        }
        if (errors) {
            builder.append("ERRORS,");
        }
        if (design) {
            builder.append("DESIGN,");
        }
        if (feature) {
            builder.append("FEATURES,");
        }
        if (slow) {
            builder.append("SLOW_RESPONSE,");
        }
        if (move) {
            builder.append("USE_ANOTHER_APP,");
        }
        if (etc) {
            builder.append("ETC");
        }
        return builder.toString();
    }
}
