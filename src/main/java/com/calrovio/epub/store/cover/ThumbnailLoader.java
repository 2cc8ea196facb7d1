/*
 * Supplies cover bitmaps for book items in grid and list views. bindThumb and bindList try the
 * item's in-memory cover, then a cached file named by bookId, then a built-in or template
 * placeholder, and size the views to fit. When no real cover was found and the item has a
 * thumbnail path, requestBitmap queues a ThumbnailTask. That task calls downloadBitmap on a pool
 * thread, which POSTs to the store server, saves the response into the cache file and signals the
 * handler. The cache directory, thread pool and handler are shared by all of these requests.
 */
package com.calrovio.epub.store.cover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.model.BookItem;
import com.calrovio.epub.reader.model.DatabaseHelper;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.store.cipher.CalrovioReaderCipher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailLoader {
	Context context;
	/**
	 * Cached thumbnails live here as files named exactly by the bookId passed in.
	 */
	File cacheDir;
	/**
	 * Up to five downloads run at once; further requests wait in the pool's queue.
	 */
	ExecutorService executor;
	/**
	 * Passed to loadScaledBitmap both on cache reads and after a download, so both paths decode
	 * alike.
	 */
	int thumbSize;
	/**
	 * ThumbnailTask sends empty message 0 here after each successful download.
	 */
	Handler handler;
	
	public ThumbnailLoader(Context context, Handler handler) {
		this.context = context;
		this.cacheDir = FileUtil.getConfigDirectory(context);
		executor = Executors.newFixedThreadPool(5);
		this.handler = handler;
		
		thumbSize = 264;
	}
	
	private File fileFor(String fileName) {
		return new File(cacheDir, fileName);
	}
	
	/**
	 * Returns param with key=value added, both URL-encoded as UTF-8 and joined with & when param
	 * is non-empty. A null or empty value becomes an empty value. Example: "" plus (url_gubun,
	 * 310) gives "url_gubun=310"; adding (os_type, android) then gives
	 * "url_gubun=310&os_type=android".
	 */
	private String appendParam(String param, String key, String value) throws UnsupportedEncodingException {
		String paramStr = param;
		
		if(null != key && key.length() != 0) {
			if(null == value || value.length() == 0) {
				value = "";
			}

			key = URLEncoder.encode(key, "UTF-8");
			value = URLEncoder.encode(value, "UTF-8");

			if(paramStr.length() > 0) {
				paramStr += "&";
			}
			paramStr += key;
			paramStr += "=";
			paramStr += value;
		}
		else {
			paramStr = "";
		}
		
		return paramStr;
	}
	
	/**
	 * Returns at once; the download and the handler message happen later on a pool thread.
	 */
	private void requestBitmap(String thumbUrl, String bookId) {
		ThumbnailRequest request = new ThumbnailRequest(this, thumbUrl, bookId);
		executor.submit(new ThumbnailTask(this, request));
	}
	
	/**
	 * Runs on an executor thread. It returns the cached bitmap when one decodes, and otherwise the
	 * freshly downloaded one. It returns null on any failure or an empty response.
	 */
	final Bitmap downloadBitmap(String thumbUrl, String bookId) {
		Bitmap bitmap = null;
		// The cache file is fixed here from the bookId as passed in, before bookId is reassigned
		// further down.
		File cache = fileFor(bookId);
		
		// check cache
		bitmap = ReaderUtil.loadScaledBitmap(cache, thumbSize);
		if (bitmap == null) {
			FileUtil.getConfigDirectory(context);
			String address;

			if("/bookstore/web/store/bookthumbdownload.php".isEmpty()) 
				address = DrmUtil.decryptText(thumbUrl);
			else {
				// The request always goes to the store server's thumbnail endpoint; the POST body
				// identifies the book.
				address = AppConfig2.storeServerUrl + "/bookstore/web/store/bookthumbdownload.php";
			}
			
			HttpURLConnection conn = null;
			try {
				URL u = new URL(address);
				conn = (HttpURLConnection) u.openConnection();
				// Waits 10 s to connect and 15 s for each read; a timeout lands in the catch below
				// and yields null.
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(15000);
				if("/bookstore/web/store/bookthumbdownload.php".isEmpty())
					conn.connect();
				else {
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setUseCaches(false);

					DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

					String param = "";
					param = appendParam(param, "url_gubun", "310");
					param = appendParam(param, "os_type", "android");

					String language = DeviceUtils.getSupportedLanguage(context);
					param = appendParam(param, "lang", language);
					String loginId = DrmUtil.decryptText(PreferenceStore.getLoginId(context));
					// The stored login id is decrypted and then encrypted with
					// CalrovioReaderCipher before sending; device_id and book_id get the same
					// cipher.
					param = appendParam(param, "id", CalrovioReaderCipher.encrypt(loginId));

					String deviceUuid = DeviceUtils.getDeviceUuid(context);
					param = appendParam(param, "device_id", CalrovioReaderCipher.encrypt(deviceUuid));

					// This changes only the value sent; the cache file chosen earlier keeps the
					// original name.
					bookId = DrmUtil.decryptText(bookId);
					param = appendParam(param, "book_id", CalrovioReaderCipher.encrypt(bookId));

					// write data
					dos.writeBytes(param);

					// flush
					dos.flush();

					// close
					dos.close();
				}
				
				// Saves and decodes only when the server reports a positive length. An unknown
				// length (-1) or 0 leaves bitmap null and writes no file.
				if (conn.getContentLength() > 0) {
					if (cache.exists())
						cache.delete();
					else
						cache.createNewFile();

					InputStream is = conn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					// Opening with append false truncates or creates the file, whatever the branch
					// above did.
					OutputStream os = new FileOutputStream(cache, false);
					BufferedOutputStream bos = new BufferedOutputStream(os);
					byte[] b = new byte[10 * 1024];
					int readLen;
					while ((readLen = bis.read(b)) != -1)
						bos.write(b, 0, readLen);
					bos.flush();
					os.flush();

					// Each stream is closed in its own try block, so one failing close does not
					// skip the rest.
					try {
						bos.close();
					} catch (Exception e) {
						// do not handle
					}
					try {
						os.close();
					} catch (Exception e) {
						// do not handle
					}
					try {
						bis.close();
					} catch (Exception e) {
						// do not handle
					}
					try {
						is.close();
					} catch (Exception e) {
						// do not handle
					}

					// decode the downloaded file
					bitmap = ReaderUtil.loadScaledBitmap(cache, thumbSize);
				}
			} catch (Exception e) {
				// do not handle
			} finally {
				// Runs on both success and exception, releasing the connection.
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
		
		return bitmap;
	}
		
	/**
	 * Requires item.bookThumbPath to be non-null, since trim is called on it. If dbHelper is
	 * non-null and no bitmap can be produced, the method returns early and never requests a
	 * download.
	 */
	public void bindThumb(BookItem item, ImageView imgView, ImageView imgFrame, LinearLayout space, DatabaseHelper dbHelper) {
		Bitmap bitmap;
		boolean skipDownload = false;
		boolean useCache = true;
		
		String thumbUrl = item.bookThumbPath;
		
		if (item.cover != null) {
			bitmap = item.cover;
		} else {
			bitmap = null;
		}

		// The disk cache is read only when there is a thumbnail path. On a miss, useCache is
		// cleared so the placeholder below is not stored in item.cover. That keeps a later bind
		// able to pick up the downloaded file.
		if (thumbUrl.trim().equals("") == false && bitmap == null) {
			bitmap = ReaderUtil.loadScaledBitmap(fileFor(item.bookId), thumbSize);
			
			if (bitmap == null)
				useCache = false;
		}

		// Only a real cover (in memory or on disk) suppresses the download.
		if (bitmap != null) {
			skipDownload = true;

			// nothing to do
		} else if (item.catalogEntry.equals("Y")) { // auto generated cover
			if (item.itemType == 2) {
				// collection
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.go_collection_thumb);
			} else {
				// others
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.go_catalog_thumb);
			}
		} else {
			// create cover by using cover template
			String blankImage;
			
			// Chooses the PDF or EPUB blank template from the extension of epubDir, ignoring case.
			if (item.epubDir != null
					&& item.epubDir.toLowerCase().endsWith(".pdf"))
				blankImage = "img/blank_book_PDF.png";
			else
				blankImage = "img/blank_book_EPUB.png";

			// For itemType 1 the blank template is drawn as is; otherwise these item fields are
			// passed as the template's position and size values.
			if (item.itemType == 1) {
				bitmap = ReaderUtil.loadAssetBitmap(context, blankImage, 200);
			} else {
				String posx = item.opfDir;
				String posy = item.coverImg;
				String maxwidth = item.epubFileName;
				String maxheight = item.drmId;
				String maxtextsize = item.drmVersion;
				
				bitmap = ReaderUtil.loadCoverBitmap(context, 200, blankImage, posx, posy, maxwidth, maxheight, maxtextsize, null);
			}
		}

		// With a blank thumbnail path useCache stays true, so a placeholder is kept in item.cover
		// and reused on the next bind.
		if (useCache && item.cover == null && bitmap != null)
			item.cover = bitmap;
		
		if (dbHelper != null) {
			if (bitmap == null) {
				imgView.setImageBitmap(null);
				return;
			} else {
				int originBmpWidth = bitmap.getWidth();
				int originBmpHeight = bitmap.getHeight();
				int bmpWidth, bmpHeight;
				int containerWidth, containerHeight;
				int adjBmpWidth, adjBmpHeight;
				int containerMarginWidth, containerMarginHeight;
				int spaceHeight;
				
				containerWidth = dbHelper.thumbCoverWidth;
				containerHeight = dbHelper.thumbCoverHeight;
				containerMarginWidth = dbHelper.thumbShadowWidth;
				containerMarginHeight = dbHelper.thumbShadowHeight;

				// adj bmp size
				bmpWidth = containerWidth;
				bmpHeight = Math.round((float) containerWidth / originBmpWidth * originBmpHeight);
				adjBmpWidth = containerMarginWidth;
				adjBmpHeight = Math.round((float) bmpHeight / containerHeight * containerMarginHeight);

				// The cover is too tall, so it is fitted to the height instead. Example: bitmap
				// 200x400 gives 100x200, then 75x150 with frame 90x170.
				if (bmpHeight > containerHeight) {
					// modify container margin
					bmpWidth = Math.round((float) containerHeight / originBmpHeight * originBmpWidth);
					adjBmpWidth = Math.round((float) bmpWidth / containerWidth * containerMarginWidth);
					bmpHeight = containerHeight;
					adjBmpHeight = containerMarginHeight;
				}

				// set space height
				int spaceMargin = (containerMarginHeight - containerHeight) / 2;
				int offset = (adjBmpHeight - bmpHeight) / 2;
				spaceHeight = 1 + (spaceMargin - offset);
				LinearLayout.LayoutParams lpSpace = new LinearLayout.LayoutParams(1, spaceHeight);
				space.setLayoutParams(lpSpace);
				
				// frame size
				FrameLayout.LayoutParams lpFrame = (FrameLayout.LayoutParams) imgFrame.getLayoutParams();
				lpFrame.width = adjBmpWidth;
				lpFrame.height = adjBmpHeight;
				imgFrame.setLayoutParams(lpFrame);
				
				FrameLayout.LayoutParams lpImgView = (FrameLayout.LayoutParams) imgView.getLayoutParams();
				lpImgView.width = bmpWidth;
				lpImgView.height = bmpHeight;
				imgView.setLayoutParams(lpImgView);
				imgView.setImageBitmap(bitmap);
			}
		}

		// Queued even after the placeholder is shown; the result fills the file cache that a later
		// bind reads.
		if (false == skipDownload && thumbUrl.trim().equals("") == false) {
			requestBitmap(thumbUrl, item.bookId);
		}
	}
	
	/**
	 * Same lookup, placeholder and download rules as bindThumb, but with list drawables and list
	 * container sizes, no shadow frame or spacer, and truncating instead of rounding.
	 */
	public void bindList(BookItem item, ImageView imgView, DatabaseHelper dbHelper) {
		Bitmap bitmap;
		boolean skipDownload = false;
		boolean useCache = true;
		
		String thumbUrl = item.bookThumbPath;
		
		if (item.cover != null) {
			bitmap = item.cover;
		} else {
			bitmap = null;
		}

		if (thumbUrl.trim().equals("") == false && bitmap == null) {
			bitmap = ReaderUtil.loadScaledBitmap(fileFor(item.bookId), thumbSize);
			
			if (bitmap == null)
				useCache = false;
		}

		if (bitmap != null) {
			skipDownload = true;

			// nothing to do
		} else if (item.catalogEntry.equals("Y")) { // auto generated cover
			if (item.itemType == 2) {
				// collection
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.go_collection_list);
			} else {
				// others
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.go_catalog_list);
			}
		} else {
			// create cover by using cover template
			String blankImage;
			
			if (item.epubDir != null
					&& item.epubDir.toLowerCase().endsWith(".pdf"))
				blankImage = "img/blank_book_PDF.png";
			else
				blankImage = "img/blank_book_EPUB.png";

			if (item.itemType == 1) {
				bitmap = ReaderUtil.loadAssetBitmap(context, blankImage, 200);
			} else {
				String posx = item.opfDir;
				String posy = item.coverImg;
				String maxwidth = item.epubFileName;
				String maxheight = item.drmId;
				String maxtextsize = item.drmVersion;
				
				bitmap = ReaderUtil.loadCoverBitmap(context, 200, blankImage, posx, posy, maxwidth, maxheight, maxtextsize, null);
			}
		}

		if (useCache && item.cover == null && bitmap != null)
			item.cover = bitmap;
		
		if (dbHelper != null) {
			if (bitmap == null) {
				imgView.setImageBitmap(null);
				return;
			} else {
				int originBmpWidth = bitmap.getWidth();
				int originBmpHeight = bitmap.getHeight();
				int bmpWidth, bmpHeight;
				int containerWidth, containerHeight;
				
				containerWidth = dbHelper.listCoverWidth;
				containerHeight = dbHelper.listCoverHeight;

				// adj bmp size
				bmpHeight = (int) ((float) containerWidth / originBmpWidth * originBmpHeight);

				if (bmpHeight > containerHeight) {
					bmpHeight = containerHeight;
					bmpWidth = (int) ((float) bmpHeight / originBmpHeight * originBmpWidth);
				} else {
					bmpWidth = containerWidth;
				}

				FrameLayout.LayoutParams lpCont = (FrameLayout.LayoutParams) imgView.getLayoutParams();
				lpCont.width = bmpWidth;
				lpCont.height = bmpHeight;
				imgView.setLayoutParams(lpCont);
				imgView.setImageBitmap(bitmap);
			}
		}

		if (false == skipDownload && thumbUrl.trim().equals("") == false) {
			requestBitmap(thumbUrl, item.bookId);
		}
	}
}
