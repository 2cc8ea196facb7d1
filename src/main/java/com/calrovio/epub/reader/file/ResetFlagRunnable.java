/*
 * Sets the activity's exitPending flag back to false each time it runs.
 */
package com.calrovio.epub.reader.file;

class ResetFlagRunnable implements Runnable
{
	final ExternalFontFileListActivity activity;

	ResetFlagRunnable (final ExternalFontFileListActivity _act)
	{
		activity = _act;
	}
		
	public void run ()
	{
		activity.exitPending = false;
	}
}
