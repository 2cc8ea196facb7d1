/*
 * Imports the books the user selected into the library on a background thread and reports each
 * step to a Handler as TaskEvent messages. doWork sends STARTED and makes sure the book directory
 * exists, then walks the list. Non-PDF books are converted into a per-book directory under it,
 * while PDFs are recorded where they lie. Each outcome is reported as UPDATED with code 200 or
 * 300. The collected records then go to the store's searchBooks, and at most one final FINISHED,
 * CANCELED or ERR_OCCURED message is sent, chosen from the shared state field.
 */
package com.calrovio.epub.reader.file;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.BaseBookStore;
import com.calrovio.epub.reader.database.BookListDao;
import com.calrovio.epub.reader.database.SqliteBookStore;
import com.calrovio.epub.reader.task.BackgroundTask;
import com.calrovio.epub.reader.task.TaskEvent;
import com.calrovio.epub.reader.task.TaskState;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

public final class BookImportThread extends BackgroundTask {

	private Context context = null;
	private ArrayList files = null;
	private BaseBookStore importer = null; 

	/** 선택된 파일들을 라이브러리로 가져오는 쓰레드 */
	protected BookImportThread(Handler handler, Context context, ArrayList files){
		super(handler);
		
		this.context = context;
		this.files = files;
		
		// The switch value is the constant 2, so importer is always a BookListDao.
		switch (2) {
			case 1: this.importer = new SqliteBookStore(this.context); break;
			case 2: this.importer = new BookListDao(this.context); break;
			default: break;
		}
		
		// As a daemon, this thread does not keep the process alive if the app exits while an
		// import is still running.
		setDaemon(true);
	}
	
	private void sendProgress(int message, int percent){
		synchronized (state) {
			// Progress is only reported while RUNNING, so after a cancel or fault no UPDATED
			// messages follow, including the 500 notice at the end of doWork.
			if(state == TaskState.RUNNING){
				Message msg = handler.obtainMessage(TaskEvent.UPDATED.ordinal(), message, percent);
				handler.sendMessage(msg);
			}
		}
	}
	
	private void sendTerminalMessage(int message, int detail){
		synchronized (state) {
			Message msg = null;
			
			// Any other state, such as TERMINATED after an earlier terminal message, sends
			// nothing, so only the first call per run reaches the handler.
			switch(state){
			case RUNNING:
				msg = handler.obtainMessage(TaskEvent.FINISHED.ordinal());
				break;
			case CANCELING:
				msg = handler.obtainMessage(TaskEvent.CANCELED.ordinal());
				break;
			case FAULT:
				msg = handler.obtainMessage(TaskEvent.ERR_OCCURED.ordinal(), message, detail);
				break;
			}
			
			if(msg != null){
				handler.sendMessage(msg);
				state = TaskState.TERMINATED;
			}
		}
	}
	
	private void reportFinished(){
		sendTerminalMessage(0, 0);
	}

	@Override
	protected void doWork() {
		Message msg = handler.obtainMessage(TaskEvent.STARTED.ordinal());
		handler.sendMessage(msg);
		
		try{Thread.sleep(1000);} catch(InterruptedException e){}
		
		int status = FileUtil.createStorageDirectory(AppConfig2.getBookDirectory(context));

		if(status < 0){
			state = TaskState.FAULT;
			// 225: 저장 폴더를 만들 수 없음
			sendTerminalMessage(225, status);
			return;
		}

		ArrayList items = new ArrayList();
		
		for(int i=0; i < files.size() && state != TaskState.CANCELING; i++){
			BookFile item = (BookFile) files.get(i);
			if (item.selectState != 1) continue;
			
			String srcPath = item.filePath;
			String dstPath = FileUtil.buildPath(AppConfig2.getBookDirectory(context), item.bookId);
			
			// A copy left by an earlier import is removed before conversion; PDFs are never
			// copied, so they have no destination to clear.
			if(item.fileType != BookFormat.PDF) FileUtil.deletePath(dstPath, true);
			
			importer.setBookFlag(item.bookId, false);
			
			if(state == TaskState.CANCELING) break;
			
			boolean success = true;
			if(item.fileType != BookFormat.PDF){
				// When isEpubExpired returns false, the whole run stops with fault 301 rather than
				// skipping just this book.
				if(FileUtil.isEpubExpired(srcPath)){
					success = FileUtil.loadAndStyleBook(srcPath, dstPath, item.bookId, context, 2);
				}
				else{
					state = TaskState.FAULT;
					// 301: 저장 공간 부족
					sendTerminalMessage(301, 0);
					break;
				}
			}
			
			if(state == TaskState.CANCELING) break;
			
			if(success){
				FontFileInfo bookInfo = new FontFileInfo();
				
				if(item.fileType == BookFormat.PDF) bookInfo.name = item.filePath;
				else bookInfo.name = FileUtil.buildPath(AppConfig2.getBookDirectory(context), item.bookId);
				
				bookInfo.path = item.fileName;
				bookInfo.displayName = item.bookId;
				bookInfo.format = item.fileType;

				// The progress messages below carry i as arg2, which is the index into files
				// rather than a percentage; the progress handler uses it to look up the same entry
				// in the activity's list.
				items.add(bookInfo);
				
				// 200: 가져오기 성공
				sendProgress(200, i);
			}
			else{
				// 300: 가져오기 실패
				sendProgress(300, i);
			}
			
			if(state == TaskState.CANCELING) break;
		}
		
		ArrayList afterimportedList = new ArrayList();
		
		// This runs even after a cancel or fault, on whatever records were collected. Example:
		// fault 301 on the third selected book leaves two records and state TERMINATED, so both
		// the 500 notice and reportFinished send nothing.
		afterimportedList = importer.searchBooks(items, "N", "N", "Y", context, afterimportedList);
		
		// 500: 지원하지 않는 DRM 도서가 있음
		if ( afterimportedList.size() > 0) sendProgress(500, 0);
		
		reportFinished();
	}
}
