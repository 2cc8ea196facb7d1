/*
 * Handles the file list activity's own message codes: 100 after the list has been refreshed, 400
 * to open a folder once background work has stopped, and 1225 to show a job-stopping progress
 * message.
 */
package com.calrovio.epub.reader.file;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;

class ListUpdateHandler extends Handler {

	final ExternalBookFileListActivity activity;
	
	ListUpdateHandler(ExternalBookFileListActivity activity){
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch(msg.what){
		// 목록 갱신 완료
		case 100:
			int first = activity.fileListView.getFirstVisiblePosition();
			int last = activity.fileListView.getLastVisiblePosition();
			// arg1 is one-based. When arg2 is non-zero, the entry at arg1 - 1 in positions
			// supplies the row to return to; otherwise the list goes to the top. Example: arg1 3
			// with arg2 1 restores positions[2].second.
			int who = (msg.arg1 - 1);
			int pos = 0;

			if(msg.arg2 != 0){
				IntPair holder = (IntPair) activity.positions.get( who );
				pos = holder.second;	
			}

			activity.fileListView.post(new ListItemSelectRunnable(this, pos));

			activity.selectedCount = 0;
			
			activity.selectableCount = 0;
			// Counts files not yet imported, since folders and imported books cannot be selected.
			for(int k=0; k < activity.items.size(); k++){
				BookFile book = (BookFile) activity.items.get( k );
				if(book.isDirectory == 0 && book.alreadyImported == 0) activity.selectableCount++;
			}

			activity.updateSelectionUi();

			// 저장된 경로가 없으면 현재 디렉토리를 저장한다.
			if(! activity.pathSaved) PreferenceStore.setLastImportFilePath(activity.context, activity.dirPathView.getText().toString());

			activity.fileListView.invalidateViews();
			activity.fileListView.setVisibility(View.VISIBLE);
			break;
		// 작업 중지 완료 후 폴더 열기
		case 400:
			activity.openFolder(msg.arg1);
			break;
		// 작업 중지 중
		case 1225:
			activity.showOrUpdateProgress(activity.context.getString(R.string.msg_job_stopping));
			break;
		}
		
		
	}
	
}
