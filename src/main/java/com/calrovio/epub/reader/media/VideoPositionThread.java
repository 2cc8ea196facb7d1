/*
 * Polls the fullscreen video every 220 ms while loading is true, posting what 6 with the position
 * for the seek bar and what 7 to pause playback once the video is no longer playing.
 */
package com.calrovio.epub.reader.media;

import android.os.Message;

class VideoPositionThread extends Thread 
{   
  final VideoFullscreen owner;
  
  private int location = 0;
  // 1: playback stopped, 2: interrupted; stays 0 if an exception ends the loop
  private int state = 0;
    
  public VideoPositionThread(VideoFullscreen owner)
  {
    this.owner = owner;
  }

  public void run()
  {
    try 
    {
      while (true)
      {
        // loading is checked before reading the position and again after the sleep, so a pause
        // during the sleep exits without another update; a swallowed interrupt just continues the
        // loop.
        if (owner.loading == false)
        {
          state = 2;
          break;
        }
          
        location = owner.videoView.getCurrentPosition();
        
        if (owner.videoView.isPlaying() == false) 
        {
          state = 1;
          Message msg = owner.handler.obtainMessage(7);
          owner.handler.sendMessage(msg);
          break;
        } 
        else 
        {
          Message msg = owner.handler.obtainMessage(6);
          msg.arg1 = location;
          owner.handler.sendMessage(msg);
        }
      
        try 
        {
          Thread.sleep(220);
        } 
        catch (InterruptedException e) 
        {
        } 
        
        if (owner.loading == false)
        {
          state = 2;
          break;
        }
      }	
    } 
    catch (Exception ex) {}
        
    // state 0 means an exception ended the loop, and then what 7 is still posted.
    if (0 == state)
    {
      Message msg = owner.handler.obtainMessage(7);
      owner.handler.sendMessage(msg);
    }
  }
}
