/*
 * Closes its ImagePopup when a broadcast with action "image_popup_finish" arrives and ignores
 * every other action, so sending that broadcast closes the popup from elsewhere.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finish requested.
 */
class ImagePopupFinishReceiver extends BroadcastReceiver
{
    final ImagePopup popup;
    
    ImagePopupFinishReceiver(ImagePopup popup)
    {
        super();
        this.popup = popup;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (action.equals("image_popup_finish")) {
            popup.closePopup();
        }
    }
}
