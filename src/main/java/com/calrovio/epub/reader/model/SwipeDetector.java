/*
 * Tracks one touch gesture and a sequence of taps. reset stores the start point and clears the
 * flags, and onTouchMove sorts the drift into a swipe direction. getSwipeDirection reports that
 * direction only while touching and within tapTimeout of the first move. onTap counts quick taps,
 * and scheduleTapReset posts TapResetTask to set tapCount back to 1.
 */
package com.calrovio.epub.reader.model;

import android.os.Handler;

public class SwipeDetector {
  public SwipeDetector() {
    reset(0.0f, 0.0f, 0);
    lastTapTime = 0;
    tapCount = 1;
  }

  /**
   * Returns 1 unless a swipe was seen within tapTimeout ms of the first move. Directions are 2
   * right, 3 left, 4 down and 5 up, since screen y grows downward.
   */
  public int getSwipeDirection() {
    return (touching && swiped && System.currentTimeMillis() - touchStartTime <= tapTimeout) ? direction : 1;
  }

  public void onTouchMove(float x, float y) {
    if (!touching) {
      touchStartTime = System.currentTimeMillis();
      touching = true;
    }
    // A vertical drift over 88 cancels the swipe and blocks later horizontal swipes. A horizontal
    // drift over 50 refuses taps and blocks vertical swipes.
    if (Math.abs(startY-y) > 88) {
      swiped = false;
      verticalDrift = true;
    }
    if (Math.abs(startX-x) > 50) {
      tapAllowed = false;
      horizontalDrift = true;
    }
    if (!verticalDrift) {
      if (x - startX > 40) {
        direction = 2;
        swiped = true;
      } else if (startX - x > 40) {
        direction = 3;
        swiped = true;
      }
    }
    // Vertical checks run after horizontal ones, so a move of 45 right and 45 down ends as
    // direction 4; a move of 45 right and 10 down stays 2.
    if (!horizontalDrift) {
      if (y - startY > 40) {
        direction = 4;
        swiped = true;
      } else if (startY - y > 40){
        direction = 5;
        swiped = true;
      }
    }
    // moved only records a drift over 20 on either axis; nothing here reads it.
    if (Math.abs(startX-x) > 20) moved = true;
    if (Math.abs(startY-y) > 20) moved = true;
  }

  public void reset(float x, float y, int nodeIndex) {
    startX = x;
    startY = y;
    touching = false;
    moved = false;
    swiped = false;
    tapAllowed = true;
    verticalDrift = false;
    horizontalDrift = false;
    direction = 1;
    touchStartTime = 0;
    // nodeIndex 1 sets tapTimeout to 1000 ms; any other value keeps the current timeout.
    if (nodeIndex == 1) {
      tapTimeout = 1000;
    }
  }
  
  /**
   * new Handler() binds to the calling thread's looper, so this must be called from a thread that
   * has one.
   */
  public void scheduleTapReset(int msec) {
    new Handler().postDelayed(new TapResetTask(this), msec);
  }
  
  /**
   * Taps under 250 ms apart raise the count from 1 to 2. Once the count is 2, every further tap
   * sets 0, and it stays 0 until TapResetTask restores 1.
   */
  public void onTap() {
    if (tapCount == 2 || tapCount == 0) {
      tapCount = 0;
      lastTapTime = System.currentTimeMillis();
    } else if (System.currentTimeMillis() - lastTapTime < 250) {
      tapCount = 2;
      lastTapTime = System.currentTimeMillis();
    } else {
      tapCount = 1;
      lastTapTime = System.currentTimeMillis();
    }
  }
  
  public int getTapCount() {
    return tapCount;
  }
  
  public float startX, startY;
  
  public boolean touching, moved, swiped, tapAllowed, verticalDrift, horizontalDrift;
  
  public int direction;
  
  public long touchStartTime;
  
  public long tapTimeout = 1000L;
  
  public long lastTapTime;
  
  public int tapCount;
}
