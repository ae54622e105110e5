package com.dorroria.couplete.receiver;

import com.dorroria.couplete.models.LoveLetter;
import com.dorroria.couplete.models.Schedule;
import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.models.Story;
import com.dorroria.couplete.models.Wish;

/**
 * All callbacks are empty by default, so a subclass overrides only the events it cares about.
 * Callbacks run on the thread that called the matching NotificationHandler dispatch method.
 */
public abstract class OnNotificationListener {

  /**
   * Called when the partner's profile is updated
   */
  public void onProfileUpdated() {
        //nothing to do
  }

  /**
   * Called when a cover picture of the partner is updated
   */
  public void onCoverUpdated() {
        //nothing to do
  }

  /**
   * Called when a new state message is received from the partner
   */
  public void onNewMessage(StateMessage message) {
        //nothing to do
  }

  /**
   * Called when the messages have been read
   */
  public void onMessageRead() {
        //nothing to do
  }

  public void onPokeReceived() {
        //nothing to do
  }

  /**
   * Called when new moment is added by the partner
   */
  public void onStoryAdded(Story story) {
        //nothing to do
  }

  /**
   * Called when a moment is modified by the partner
   */
  public void onStoryUpdated(Story story) {
        //nothing to do
  }

  /**
   * No-argument variant, for updates not tied to one story, dispatched by callOnStoryUpdated().
   */
  public void onStoryUpdated() {
        //nothing to do
  }

  /**
   * Called when a moment is removed by the partner
   */
  public void onStoryRemoved(final String momentId) {
        //nothing to do
  }

  /**
   * Called when the properties of a moment is modified by the partner
   */
  public void onStoryModified(final String momentId) {
        //nothing to do
  }

  /**
   * Called when a love letter is added by the partner
   */
  public void onLoveletterAdded(final LoveLetter loveLetter) {
        //nothing to do
  }

  /**
   * Called when a comment is added into a moment by the partner
   */
  public void onCommentAdded(final String momentId, final String photoId, final String message) {
        //nothing to do
  }

  /**
   * Called when a wish is added by the partner
   */
  public void onWishAdded(final Wish wish) {
        //nothing to do
  }

  /**
   * Called when a schedule is added by the partner
   */
  public void onScheduleAdded(final Schedule schedule) {
        //nothing to do
  }

  /**
   * Called when a schedule is removed by the partner
   */
  public void onScheduleRemoved(final Schedule schedule) {
        //nothing to do
  }

  /**
   * Called when any anniversary related properties are updated
   */
  public void onAnniversaryUpdated() {
        //nothing to do
  }

  /**
   * Called when a connection is established with a partner
   */
  public void onCoupleStarted() {
        //nothing to do
  }

  /**
   * Called when the couple session is terminated
   */
  public void onLogout() {
        //nothing to do
  }
}
