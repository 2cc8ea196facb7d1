package com.calrovio.epub.reader.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.epub.FixedZoomView;

/**
 * A dialog for showing progress
 */
public class ProgressDialog2 extends Dialog {
	
	/** Text view showing the progress message */
	private static TextView messageView = null;
	    
    /**
     * When set, touches on this dialog are forwarded to it.
     */
    FixedZoomView zoomView = null;
    
    /**
     * Shows a progress modal dialog
     * @param context Calling context
     * @param window Window whose fullscreen flag selects the dialog theme
     * @param message Progress string message to be shown
     * @param cancelable Whether or not to allow cancellation by the user
     * @param cancelListener Callback for dialog cancellations
     * @return A progress dialog, or null if it could not be shown
     */
	public static ProgressDialog2 showProgress(Context context, Window window, CharSequence message, boolean cancelable, DialogInterface.OnCancelListener cancelListener){
		// Any exception, including a null window or message, makes the method return null instead
		// of a dialog.
		ProgressDialog2 dialog = null;
		try {
			// The theme follows the caller, so fullscreen callers get a fullscreen translucent
			// dialog and the status bar stays hidden.
			boolean fullscreen = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    		if (fullscreen)
    		{
    			dialog = new ProgressDialog2(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    		}
    		else
    		{
    			dialog = new ProgressDialog2(context, android.R.style.Theme_Translucent_NoTitleBar);
    		}
	            
	        // The static messageView was just set by the constructor above. An empty message hides
	        // it so only the progress indicator shows.
	        if (message.equals(""))
	        	messageView.setVisibility(View.GONE);
	        else {
	        	messageView.setVisibility(View.VISIBLE);
	            messageView.setText(message);
	        }
	            
	        dialog.setTitle("");
	        dialog.setCancelable(cancelable);
	        dialog.setOnCancelListener(cancelListener);
	        dialog.show();
            
    		// System UI flags are set after show(). They are skipped on devices whose brand
    		// matches this string. LOW_PROFILE dims the bars for fullscreen callers.
    		if(!Build.BRAND.equals("Jide"))
            {
                if (fullscreen)
                    messageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE); 
                else
                    messageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE); 
            }
        } catch (Exception e) {
        	dialog = null;
		}
	        return dialog;
	}
	    
	/**
	 * Same as showProgress, but touches go to zoomView, and the system UI flags are set on every
	 * brand.
	 */
	public static ProgressDialog2 showProgressWithZoom(Context context, Window window, CharSequence message, boolean cancelable, FixedZoomView zoomView, DialogInterface.OnCancelListener cancelListener){
		ProgressDialog2 dialog = null;
		try {
			boolean fullscreen = (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    		if (fullscreen)
    		{
    			dialog = new ProgressDialog2(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    		}
    		else
    		{
    			dialog = new ProgressDialog2(context, android.R.style.Theme_Translucent_NoTitleBar);
    		}
	            
	        if (message.equals(""))
	        	messageView.setVisibility(View.GONE);
	        else {
	        	messageView.setVisibility(View.VISIBLE);
	            messageView.setText(message);
	        }
	        dialog.zoomView = zoomView;
	        dialog.setTitle("");
	        dialog.setCancelable(cancelable);
	        dialog.setOnCancelListener(cancelListener);
	        dialog.show();
	            
	        if (fullscreen)
	            messageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE); 
	        else
	            messageView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE); 
        } catch (Exception e) {
        	dialog = null;
		}
	        return dialog;
	}

	/**
     * Sets the message in the progress view.
     * @param theMessage The text to be shown along with the progress view.
     */
	public void setMessage(String theMessage) {
		// messageView is null until a dialog has been constructed. A view hidden for an empty
		// message is shown again before the text is set.
		if (messageView != null)
		{
			if (messageView.getVisibility() == View.GONE)
        		messageView.setVisibility(View.VISIBLE);
			
        	messageView.setText(theMessage);
		}
    }
	
	private ProgressDialog2(Context context, int theme) {
		super(context, theme);
		// A transparent window background leaves only the layout's content over the activity.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.custom_progressbar_dialog);
		// messageView is static, so it always refers to the view of the most recently constructed
		// dialog.
		messageView = ((TextView)findViewById(R.id.progress_message));
	}
	
	/* (non-Javadoc)
     * @see android.app.Dialog#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	// Pass touches on to the zoom view while it accepts them
    	if (zoomView != null && !zoomView.touchLocked)
    	{
	    	// Scale is handled before drag for each event. The event is consumed even with no zoom
	    	// view or while touch is locked.
	    	zoomView.handleScale(event);
	    	zoomView.handleDrag(event);
    	}
        return true;
    }
}
