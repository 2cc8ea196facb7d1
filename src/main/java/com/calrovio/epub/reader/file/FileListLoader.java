/*
 * Loads one directory into the activity's shared fileList on the UI thread and refreshes what
 * depends on it. It adds an up-folder entry except at "/" and keeps non-hidden subdirectories as
 * UNABLE. It drops .epub and .apk files and keeps other files only when FontManager.checkFontZip
 * does not return UNABLE, turning DONE into UNABLE so those files show but cannot be picked. It
 * then sorts, restores the remembered row when moving up, recounts selectable files, saves the
 * path unless pathSaved is set, and shows the list.
 */
package com.calrovio.epub.reader.file;

import android.view.View;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.constant.FileState;
import com.calrovio.epub.reader.database.PreferenceStore;

import java.io.File;
import java.util.Locale;

/**
 * Load file/directory list.
 */
class FileListLoader implements Runnable {

	final ExternalFontFileListActivity activity;
	final BookInfo item; 
	
	FileListLoader(ExternalFontFileListActivity activity, BookInfo item) {
		this.activity = activity;
		this.item = item;
	}
		
	@Override
	public void run() {
		activity.fileList.clear();
		File dir = new File(item.name);
		File[] files = dir.listFiles();
		// listFiles gives null for a path that is not a readable directory; the empty array then
		// leaves only the up-folder entry.
		if (files == null) {
			files = new File[0];
		}

		// The new entries get the new depth: one more when entering a child, one less when moving
		// up.
		int nextOrder = (item.kind == FileEntryType.PARENT_DIR ? item.order - 1
				: item.order + 1);

		if (!item.name.equals("/")) {
			BookInfo parent = new BookInfo();
			parent.state = (FileState.UNABLE);
			parent.order = nextOrder;
			parent.kind = (FileEntryType.PARENT_DIR);
			// "/storage/emulated" gives the parent "/storage", while "/storage" has its only slash
			// at index 0 and gives "/".
			int pos2 = item.name.lastIndexOf("/");
			if (pos2 > 0) {
				parent.name = item.name.substring(0, pos2);
			} else {
				parent.name = "/";
			}
			// path holds the text shown in the row, and name holds the full path that is loaded.
			parent.path = activity.getString(R.string.import_file_list_up_folder);
			parent.size = 0;
			parent.modified = 0;
			parent.visible = true;
			activity.fileList.add(parent);
		}

		for (File f : files) {
			boolean isDir = f.isDirectory();

			// Hidden entries are skipped.
			String fileName = f.getName().toLowerCase(Locale.getDefault());
			// Names starting with a dot are skipped; the lowercased name also makes the extension
			// checks ignore case.
			if (fileName.length() >= 1
					&& fileName.substring(0, 1).equals(".")) {
				continue;
			}

			FileState fileState = FileState.UNABLE;
			if (!isDir) {
				if (fileName.endsWith(".epub") || fileName.endsWith(".apk")) {
					continue;
				}

				fileState = activity.fontLoader.checkFontZip(f.getAbsolutePath());
				if (fileState == FileState.UNABLE) {
					continue;
				} else if (fileState == FileState.DONE) {
					fileState = FileState.UNABLE;
				}
			}

			BookInfo info = new BookInfo();

			info.state = fileState;
			info.order = nextOrder;
			info.kind = (isDir ? FileEntryType.CHILD_DIR
					: FileEntryType.FILE);
			info.name = f.getAbsolutePath();
			info.path = f.getName();
			info.size = f.length();
			info.modified = f.lastModified();
			info.visible = f.canRead();

			// Add entry to file/folder list.
			activity.fileList.add(info);
		}
		
		// Sort the entries in the given order.
		activity.sortFileList();

		int pos = 0;
		// A row is restored only when moving up: pagePositions[item.order - 1] holds the row
		// tapped at that depth, so the up entry of order 5 reads index 4; otherwise the list
		// starts at row 0.
		if (item.kind == FileEntryType.PARENT_DIR) { // Adjust the position.
			IntPair pos2 = ((IntPair) (activity.pagePositions.get(item.order - 1)));
			pos = pos2.second;
		}

		// Posted to the list view so the focus change runs after the current work on the UI
		// thread.
		activity.fileListView.post(new FocusItemRunnable(this, pos));
		activity.selectedCount = 0;
		activity.selectableCount = 0;
		for (int i = 0; i < activity.fileList.size(); i++) {
			BookInfo info2 = (BookInfo) activity.fileList.get(i);
			if (info2.kind == FileEntryType.FILE
					&& info2.state == FileState.ABLE) {
				activity.selectableCount++;
			}
		}
		activity.updateSelectionUi();

		// While pathSaved is set, loads done by back steps leave the stored path unchanged.
		if (!activity.pathSaved) {
			PreferenceStore.setLastImportFilePath(activity.context,
					activity.dirPathView.getText().toString());
		}

		activity.fileListView.invalidateViews();
		activity.dismissDialogs();
		activity.fileListView.setVisibility(View.VISIBLE);
	}

}
