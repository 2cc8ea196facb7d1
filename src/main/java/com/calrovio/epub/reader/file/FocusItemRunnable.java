/*
 * Selects a row in the activity's file list and focuses the child view at the same index when
 * getChildAt returns one. getChildAt counts from the first visible row.
 */
package com.calrovio.epub.reader.file;

import android.view.View;

class FocusItemRunnable implements Runnable
{
	final FileListLoader host;
	final int position;

	FocusItemRunnable(FileListLoader classType, int index)
	{
		host = classType;
		position = index;
	}

	@Override
	public void run()
	{
		host.activity.fileListView.setSelection(position);
		View target = host.activity.fileListView.getChildAt(position);

		if (target != null)
		{
			target.requestFocus();
		}
	}
}
