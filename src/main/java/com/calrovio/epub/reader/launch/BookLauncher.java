/*
 * Opens a book by looking it up through BookStore, choosing a viewer from the book's format, page
 * spread, the screen orientation and the stored page config, and starting it for result 100 with
 * no transition animation. PDFs go to an external viewer, or a dialog offers installing one.
 * Formats 4 and up go to the fixed-layout readers. Lower formats go to a reflow reader, whose
 * extras also include the language. The status bar height is read once in the constructor and sent
 * to every reader.
 */
package com.calrovio.epub.reader.launch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.database.BookDao;
import com.calrovio.epub.reader.database.BookStore;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.permission.PermissionNoticeDialog;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;

import java.io.File;

/**
 * Creates the proper reader activity intent
 * given book information.
 */
public class BookLauncher {
	/**
	 * Stays 0 when the platform defines no status_bar_height dimension resource.
	 */
	private int statusBarHeight = 0;
	
	public BookLauncher(Context context) {
		readStatusBarHeight(context);
	}
	
	private void readStatusBarHeight(Context context){
		// getIdentifier returns 0 when the resource is not found, which the check below relies on.
		int i = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (i > 0)
			statusBarHeight = context.getResources().getDimensionPixelSize(i);
	}
	
	void deleteFile(String filePath){
		File file = new File(filePath);
		file.delete();
	}
	
	final void writeFile(String filePath, String str) {
		File file = new File(filePath);
		FileUtil.writeBytes(file, str.getBytes());
	}
	
	/**
	 * Start reader activity with the book ID specified.
	 * @param activity Calling Activity
	 * @param bookIdentifier Book identifier, used to lookup a book
	 * @param intent_extra_data_for_library_int1 Extra data to be passed along to reader activity
	 * @param intent_extra_data_for_library_int2 Extra data to be passed along to reader activity
	 * @param intent_extra_data_for_library_String1 Extra data to be passed along to reader activity
	 * @param intent_extra_data_for_library_Parcelable1 Extra data to be passed along to reader activity
	 * @return 0 on success, 10 if the permission notice was shown, 3 if the book file is missing
	 */	
	public int openBook(Activity activity, String bookIdentifier, int intent_extra_data_for_library_int1, int intent_extra_data_for_library_int2, String intent_extra_data_for_library_String1, Parcelable intent_extra_data_for_library_Parcelable1) {
		Intent intent = null;
		String pdf_fileurl = null;
		String pdf_sdcard_fullpath = null;
	    	
		// The continue-book id is cleared before any early return, so it is emptied even when no
		// reader starts.
		PreferenceStore.setContinueBookId(activity, "");
		
		// A shown permission notice stops the launch; the caller gets 10.
		if (PermissionNoticeDialog.showNotice(activity, null)) {
			return 10;
		}
		
		SpineDao bs = null;
		// id is fixed at 2, so the lookup always goes through BookStore.
		int id = 2;
	    	
		switch(id)
		{
			case 1:
				bs = new BookDao(activity);
				break;
			case 2:
				bs = new BookStore(activity);
				break;
		}
		
		BookInfo book = bs.parseBookKey(bookIdentifier);
		
		// The file check applies only to the DEFAULT resource loader, so books from other loaders
		// skip it.
		if (AppConfig.resourceLoader == ResourceLoader.DEFAULT && !FileUtil.fileExists(book.filePath)) {
			// The not-found alert appears when sync is off, or when sync is on and neither night
			// nor bookmark mode is set; 3 is returned in every case.
			if (!AppConfig.syncEnabled || (AppConfig.syncEnabled && !ReaderState.isNightMode && !ReaderState.isBookmarkMode))
				Alerts.showInfo(activity, R.string.book_list_not_found_msg);
			
			return 3;
		}
		
		// PDF book
		if (book.epubFormat == 1000){
			pdf_fileurl = book.filePath;
			pdf_sdcard_fullpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AppConfig.appFolder + "/.pdffile";
						
			Intent pdf_intent = new Intent(Intent.ACTION_VIEW);
			pdf_intent.setClassName("com.calrovio.pdf","com.calrovio.pdf.MuPDFActivity");
			// resolveActivity returning null means no installed activity matches, so
			// startActivityForResult is attempted only when a target exists.
			boolean isIntentSafe = activity.getPackageManager().resolveActivity(pdf_intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
			
			if(isIntentSafe)
			{
				pdf_intent.setData(Uri.parse(pdf_fileurl));
				activity.startActivityForResult(pdf_intent,100);
		        activity.overridePendingTransition(0,0);
		        
		        // The .pdffile path under the app folder is deleted once the viewer has been
		        // started.
		        deleteFile(pdf_sdcard_fullpath);
			}
			else
			{
				pdf_intent = new Intent(Intent.ACTION_VIEW);
				pdf_intent.setClassName("com.artifex.mupdfdemo","com.artifex.mupdfdemo.MuPDFActivity");
				isIntentSafe = activity.getPackageManager().resolveActivity(pdf_intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
				
				if(isIntentSafe)
				{
					pdf_intent.setData(Uri.parse(pdf_fileurl));
					activity.startActivityForResult(pdf_intent,100);
			        activity.overridePendingTransition(0,0);
			        
			        deleteFile(pdf_sdcard_fullpath);
				}
				else
				{
					// The dialog can only be closed by a button: Yes hands the .pdffile path and
					// the book URL to PdfInstallListener, and No deletes the .pdffile through
					// PdfCleanupListener.
					new AlertDialog.Builder(activity)
		            .setTitle(R.string.label_inform)
		            .setMessage(R.string.msg_need_to_install_pdf_reader)
	            	.setCancelable(false)
		            .setPositiveButton(R.string.label_yes, new PdfInstallListener(this,activity,pdf_sdcard_fullpath,pdf_fileurl))
		            .setNegativeButton(R.string.label_no, new PdfCleanupListener(this,pdf_sdcard_fullpath)).show();
				}
			}
		}
		else if (book.epubFormat >= 4){
			// Formats 4 and up open the movie reader (the fixed one-page reader) for page spread 1
			// or the audio reader (the fixed two-page reader) for page spread 2.
			if(book.pageSpread == 1)
			{
				// The fixed-layout extras are the same as the reflow ones except for the language.
				intent = new Intent(activity, AppConfig.movieReaderActivity);	        		
				intent.putExtra("intent_book_id", book.bookId);      
				intent.putExtra("intent_epub_format", book.epubFormat);
				intent.putExtra("intent_status_bar_height", statusBarHeight);
				intent.putExtra("called_from_bookshelf", 1);
				intent.putExtra("intent_extra_data_for_library_int1", intent_extra_data_for_library_int1);
				intent.putExtra("intent_extra_data_for_library_int2", intent_extra_data_for_library_int2);
				intent.putExtra("intent_extra_data_for_library_String1", intent_extra_data_for_library_String1);
				intent.putExtra("intent_extra_data_for_library_Parcelable1", intent_extra_data_for_library_Parcelable1);
				intent.putExtra("intent_epub_source_type", AppConfig.resourceLoader);
			}
			else if(book.pageSpread == 2)
			{
				intent = new Intent(activity, AppConfig.audioReaderActivity);                  
				intent.putExtra("intent_book_id", book.bookId);     
				intent.putExtra("intent_epub_format", book.epubFormat);
				intent.putExtra("intent_status_bar_height", statusBarHeight);
				intent.putExtra("called_from_bookshelf", 1);
				intent.putExtra("intent_extra_data_for_library_int1", intent_extra_data_for_library_int1);
				intent.putExtra("intent_extra_data_for_library_int2", intent_extra_data_for_library_int2);
				intent.putExtra("intent_extra_data_for_library_String1", intent_extra_data_for_library_String1);
				intent.putExtra("intent_extra_data_for_library_Parcelable1", intent_extra_data_for_library_Parcelable1);
				intent.putExtra("intent_epub_source_type", AppConfig.resourceLoader);
			}
			
			// A page spread other than 1 or 2 leaves intent null, so nothing starts, yet the
			// method still returns 0.
			if (intent != null) {
				activity.startActivityForResult(intent,100);
 	        	activity.overridePendingTransition(0,0);
			}
		}
		else {
			// Portrait uses page config 4 for scroll and anything else for the page reader.
			// Landscape adds config 3 for the horizontal reader. Format 3 never scrolls: in
			// landscape with config 4 it falls back to the page reader with a toast, but with
			// config 3 it still opens the horizontal reader.
			if (DeviceUtils.getOrientationBySize(activity) == Configuration.ORIENTATION_PORTRAIT){
				// page config 4 is scroll mode
				if(PreferenceStore.getPageConfig(activity) == 4) {
					
					// format 3 is vertical right-to-left, which cannot scroll
					if(book.epubFormat != 3){
						intent = new Intent(activity, AppConfig.scrollReaderActivity);
					}
					else {
						Alerts.showToast(activity, R.string.msg_do_not_support_scroll_feature_for_vertial_RTL_books__switch_to_page_view_mode);
						intent = new Intent(activity, AppConfig.pageReaderActivity);
					}
				}
				else {
					intent = new Intent(activity, AppConfig.pageReaderActivity);
				}
			}
			else {
				if(PreferenceStore.getPageConfig(activity) == 3)
					intent = new Intent(activity, AppConfig.horizontalReaderActivity);
				else if(PreferenceStore.getPageConfig(activity) == 4){
					
					if(book.epubFormat != 3){
						intent = new Intent(activity, AppConfig.scrollReaderActivity);
					}
					else {
						Alerts.showToast(activity, R.string.msg_do_not_support_scroll_feature_for_vertial_RTL_books__switch_to_page_view_mode);
						intent = new Intent(activity, AppConfig.pageReaderActivity);
					}
				}
				else {
					intent = new Intent(activity, AppConfig.pageReaderActivity);
				}
				
			}
			
			intent.putExtra("intent_book_id", book.bookId);      
			intent.putExtra("intent_epub_format", book.epubFormat);
			intent.putExtra("intent_status_bar_height", statusBarHeight);  
			// Only reflow readers receive the book's language.
			intent.putExtra("intent_reflow_settings_language", book.language);
			intent.putExtra("called_from_bookshelf", 1);
			intent.putExtra("intent_extra_data_for_library_int1", intent_extra_data_for_library_int1);
			intent.putExtra("intent_extra_data_for_library_int2", intent_extra_data_for_library_int2);
			intent.putExtra("intent_extra_data_for_library_String1", intent_extra_data_for_library_String1);
			intent.putExtra("intent_extra_data_for_library_Parcelable1", intent_extra_data_for_library_Parcelable1);
			intent.putExtra("intent_epub_source_type", AppConfig.resourceLoader);
			
			// The TOC last-button value is set to 1 only on reflow launches.
			PreferenceStore.setTocLastButtonClick(activity, 1);	        
			
			activity.startActivityForResult(intent,100);
	        activity.overridePendingTransition(0,0);
		}
		
		 // 0 is returned for every path that reaches here, including a PDF launch that ends at the
		 // install dialog.
		 return 0;
	}
}
