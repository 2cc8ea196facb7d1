/*
 * Background timer that in mode 1 posts what 9 to toggle the overlay every 500 ms while
 * hasSpatialOffset holds, for a given number of ticks.
 */
package com.calrovio.epub.reader.media;

class VideoControlsThread extends Thread 
{   
  final VideoFullscreen owner;
  private final int defaultMode = 0;
  private final int activeMode = 1;
  int mode = defaultMode;
  int seconds = 0;
    
  public VideoControlsThread(VideoFullscreen owner, int mode, int seconds)
  {
    this.owner = owner;
    this.mode = mode;
    this.seconds = seconds;
  }

  public void run()
  {
    int i = 0;

    // Runs at least once and does not sleep after the last tick
    while (true)
    {
      if (mode == activeMode)
      {
        if (owner.hasSpatialOffset == false)
          return;
          
        // 9: toggle the overlay
        owner.handler.sendEmptyMessage( 9 );
      }

      // Counts ticks: seconds 4 gives 4 ticks and 3 sleeps, about 1.5 s; 0 or 1 gives a single
      // tick with no sleep.
      if (++i >= seconds)
        return;
      
      try 
      {
        Thread.sleep(500);
      } 
      catch (InterruptedException e) 
      {
      } 
    }
  }
}
