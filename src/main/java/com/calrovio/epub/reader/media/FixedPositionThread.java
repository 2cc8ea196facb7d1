package com.calrovio.epub.reader.media;

import android.os.Message;

/**
 * Polls playback every 320 ms while running is set. It posts stop (4) when playback ends or an
 * exception ends the loop. Clearing running ends it with no message.
 */
class FixedPositionThread extends Thread 
{   
  final FixedMediaLayer owner;

  private int location = 0;
  // 1: playback stopped, 2: interrupted; stays 0 if an exception ends the loop
  private int state = 0;

  public FixedPositionThread(FixedMediaLayer owner)
  {
    this.owner = owner;
  }

  public void run()
  {
    try 
    {
      while (true)
      {
        //If playback is stopped for some reason via another event
        if (owner.running == false)
        {
          state = 2;
          break;
        }

        //Query location of playback back from media player
        location = owner.mediaPlayer.getCurrentPosition();

        //Check if playback is no longer running, indicating end of playback
        if (owner.mediaPlayer.isPlaying() == false)
        {
          state = 1;

          Message msg = owner.handler.obtainMessage(4);
          owner.handler.sendMessage(msg);

          break;
        }
        else //update the seek bar
        {
          Message msg = owner.handler.obtainMessage(3);
          msg.arg1 = location;

          owner.handler.sendMessage(msg);
        }

        try 
        {
          // An interrupt is swallowed, so it only shortens one wait.
          Thread.sleep(320);
        } 
        catch (InterruptedException ex) 
        {
        } 

        //If playback is stopped for some reason via another event	
        if (owner.running == false)
        {
          state = 2;
          break;
        }
      }	
    } 
    catch (Exception ex) {}

    // An exception leaves state at 0. The stop message is still sent so the owner leaves the
    // playing state.
    if (0 == state)
    {
      Message msg = owner.handler.obtainMessage(4);
      owner.handler.sendMessage(msg);
    }
  }
}
