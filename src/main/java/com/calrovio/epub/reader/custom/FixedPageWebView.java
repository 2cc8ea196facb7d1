/*
 * Walks the spine of a fixed-layout EPUB one item at a time in a WebView, runs each item through
 * native code and loads the result, and can save the rendered page as a PNG. open() chooses the
 * page builder, fills spineItems and starts at index 0. loadCurrentItem() shows progress, rebuilds
 * the chapter page list and calls loadChapter(), which runs the native loader and loads its
 * output. advancePage() moves the index forward; past the last item it reports 100% and calls
 * finishWithMessage(), which posts a delayed message to the handler passed to open(). The active
 * and idle flags are shared across these steps: loadCurrentItem and loadChapter check active
 * between stages and fall back to markIdle() when it is false.
 */
package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.types.RenderMode;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.data.SettingsPrefs;
import com.calrovio.epub.reader.entity.EntityBookInfo;
import com.calrovio.epub.reader.entity.SavedFile;
import com.calrovio.epub.reader.entity.SpineItem;
import com.calrovio.epub.reader.main.WebViewFixedMain;
import com.calrovio.epub.reader.util.DisplayUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeUtil;
import com.calrovio.epub.reader.util.PathUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Also implements ReaderCallback itself, but only onPageReady does anything, forwarding to the
 * Context; the other callbacks are empty and requestValue returns an empty string.
 */
public class FixedPageWebView extends WebViewFixedMain implements ReaderCallback
{
	/**
	 * Set from the Context in both constructors; the cast throws ClassCastException when the
	 * Context does not implement ReaderCallback.
	 */
	private ReaderCallback callback = null; // 콜백함수
	
	EntityBookInfo bookInfo = new EntityBookInfo(); // 책정보
	
	Handler messageHandler = null; // 메시지 핸들러
	
	com.calrovio.epub.reader.data.PageBuilder pageBuilder = null; // 페이지 생성기
	
	public String NEW_VIEWPORT_META = ""; // 정규화 메타정보(추출)
	
	/**
	 * Raw list of SpineItem entries filled by pageBuilder in open(); currentIndex indexes into it
	 * and spineCount caches its size.
	 */
	ArrayList spineItems = new ArrayList(); // 페이지 목록
	ArrayList chapterPages = new ArrayList(); // 챕터 페이지 목록
	/**
	 * finishWithMessage sets this to -1, which getSpineOpfDir treats as having no current item.
	 */
	int currentIndex = 0; // 현재 페이지 위치
	private int spineCount = 0; // 페이지 개수
	int chapterPageCount = 0; // 챕터 페이지 개수
	
	/**
	 * idle is cleared by open() while loading and set again by markIdle() or finishWithMessage();
	 * active false means later load steps stop early.
	 */
	public boolean idle = true; // idle 상태
	public boolean active = true; // 웹뷰 active

	private ArrayList savedFiles = new ArrayList(); // 디바이스 저장된 파일 목록
	private String pageName = ""; // 페이지 명
	
	static {
		// Runs once when the class is initialized and backs the native methods below; if the
		// library is missing, class loading fails with UnsatisfiedLinkError.
		System.loadLibrary("gitdenepub");
	}
	
	public FixedPageWebView(Context context) {
		super(context);
		callback = (ReaderCallback) context;
		// webView comes from the superclass, so its constructor must already have created it
		// before this call.
		setupWebView();
	}

	public FixedPageWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		callback = (ReaderCallback) context;
		setupWebView();
	}
	
	/**
	 * 챕터 내용 파싱, 로드
	 */
	@ SuppressWarnings("deprecation")
	private void loadChapter(String xhtmlDocPath, String itemPath, int writingMode) {
		// The saved-file list is reloaded for every chapter, and hasPage() searches only this
		// list.
		com.calrovio.epub.reader.data.SavedFileLoader imgProcessor = new com.calrovio.epub.reader.data.SavedFileLoader(context);
		// 디바이스 저장 파일 목록 불러오기
		savedFiles.clear();
		imgProcessor.loadSavedFiles(savedFiles, bookInfo);
		
		// 페이지 경로
		String xhtmlPath = xhtmlDocPath + "/" + itemPath;
		// When a converted copy of the item exists on disk, its name is used instead, and pageName
		// then also decides the cache file name in saveDrawingCache.
		if(FileUtil.fileExists(toConvertedPath(xhtmlPath)) == true){
			this.pageName = toConvertedPageName(itemPath);
		} else {
			this.pageName = itemPath;
		}
		// 절대경로
		String escapedMainPath = PathUtil.buildPath(xhtmlDocPath, this.pageName);
		
		// 페이지 크기를 구하여 너비와 길이를 지정함
		Point imgSize = DisplayUtil.getScreenSize(context);
		// 설정값 불러오기
		int orientation = SettingsPrefs.getOrientation(context);
		int dpi = DisplayUtil.getDpi(context);
		// epub CSS 파일 경로
		String fixedCSSPath = "";
		// 기본 모드가 아닐 때만 CSS 경로 지정
		if(AppConfig.renderMode != RenderMode.DEFAULT) {
			// Only non-default render modes pass a fixed CSS path; in DEFAULT mode the native
			// loader gets an empty string.
			fixedCSSPath = FileUtil.getFixedCssPath(escapedMainPath);
		}
		// 정규화
		int imageExist = -1;
		// Passes 0 as the thumbnail flag and an empty external CSS; a null result leaves
		// imageExist at -1, which selects the failure branch below.
		byte[] pageBytes = jniLoadDataFixedLayout(escapedMainPath, xhtmlDocPath, this.pageName, 0, bookInfo.defaultFontPath, bookInfo.monoFontPath, bookInfo.cursiveFontPath, writingMode, imgSize.x, imgSize.y, bookInfo.language, orientation, dpi, AppConfig.spacingEm, AppConfig.spacingHangeul, AppConfig.toastColor, "", fixedCSSPath);
		if(pageBytes != null) {
			// Decoded with the platform default charset, which is UTF-8 on Android and matches the
			// encoding given to loadDataWithBaseURL; using the page path as base URL lets relative
			// resources resolve.
			String mainbody = new String(pageBytes);
			// 정규화 결과 로드
			webView.loadDataWithBaseURL(escapedMainPath, mainbody, MimeUtil.getMimeType(escapedMainPath, false), "utf-8", null);
			// The lower-cased copy makes the tag search case-insensitive; imageExist becomes 1 or
			// 0 from the <math test and hasSvg follows the <svg test, and either imageExist value
			// counts as success.
			String mainbodyLowerCase = mainbody.toLowerCase();
			if(mainbodyLowerCase.indexOf("<math") > 0) {
				imageExist = 1;
			} else {
				imageExist = 0;
			}
			if(mainbodyLowerCase.indexOf("<svg") > 0) {
				hasSvg = true;
			} else {
				hasSvg = false;
			}
		}
		// idle 상태 확인
		if(active == false) {
			// active is tested before the failure case, so a view already deactivated just goes
			// idle without posting an error.
			markIdle();
		}
		// 실패 처리
		else if(imageExist == -1) {
			finishWithMessage(context.getString(R.string.book_list_msg_not_support_drm));
		}
		// idle 상태 확인
		else if(active == false) {
			markIdle();
		}
		// 화면 표시
		else {
			// The inherited loadState is set to 1 only when the page loaded and the view is still
			// active.
			loadState = 1;
		}
	}
	
	private void setupWebView() {
		// The chrome client, page client and script interface are all bound to this view; page
		// scripts reach PageJavaScriptInterface under the name given here.
		webView.setWebChromeClient(new PageChromeClient(this));
		webView.setWebViewClient(new PageWebViewClient(this));
		webView.addJavascriptInterface(new PageJavaScriptInterface(this), "CALROVIO_Android");
	}

	/**
	 * idle 상태 변경
	 */
	final void markIdle() {
		// Only idle changes here; active keeps its value.
		this.idle = true;
	}
	
	// jniLoadData
	@ SuppressWarnings("deprecation")
	public native byte[] jniLoadDataFixedLayout(String path, String xhtmlDocPath, String spinePath, int isThumbnail, String fontPath_Dflt, String fontPath_Mn, String fontPath_Cr, int writingMode, int width, int height, String language, int orientation, int dpi, String spacing_em, String spacing_hangeul, String toastColor, String externalCSS, String fixedCSSPath);
	public native int jniFirstRunFunctions(Object webView);
	public native int jniSVGText(Object webView);
	
	/**
	 * 다음 페이지 로드
	 */
	final void advancePage() {
		// The index is incremented before reporting, so the count passed is the number of items
		// done: with spineCount 5, the third call reports (3, 5).
		currentIndex++;
		// 읽은 수량
		if(AppConfig.reportProgress) {
			if(ReaderState.enabled) {
				if(SyncRegistry.progressListener != null) {
					// Progress is reported only when reportProgress and ReaderState.enabled are on
					// and a listener is registered.
					SyncRegistry.progressListener.onProgress(currentIndex, spineCount);
				}
			}
		}
		// 로드할 페이지가 더이상 없음
		if(currentIndex >= spineCount) {
			// For spineCount 3, moving from index 2 to 3 gives 3 >= 3, so it shows "[ 100% ]" and
			// ends with an empty message.
			onPageReady(1, "[ 100% ]", 0.0F, 0, false);
			finishWithMessage("");
		// 로드할 페이지가 존재함
		} else {
			loadCurrentItem();
		}
	}
	
	/**
	 * webview progress 하단 상태 표시줄 표시
	 */
	private void showProgress() {
		if(((SpineItem) spineItems.get(currentIndex)).progressHidden.equals("Y")) {
			// "Y" 인 항목은 진행률을 표시하지 않음
			return;
		}
		// A single-item spine shows 50%, index 0 shows 1%, and otherwise the value is truncated:
		// index 2 of 7 gives 28.57, shown as 28%.
		int pctComplete = 0;
		if(spineCount <= 1) {
			pctComplete = 50;
		} else if(currentIndex == 0) {
			pctComplete = 1;
		} else {
			float nf = (float) currentIndex / (float) spineCount * 100.0F;
			pctComplete = (int) ((float) currentIndex / (float) spineCount * 100.0F);
		}
		onPageReady(1, "[ " + pctComplete + "% ]", 0.0F, 0, false);
	}
	
	/**
	 * 현재 페이지 로드
	 */
	private void loadCurrentItem() {
		// 상태표시줄 표시
		showProgress();
		// idle 상태 확인
		if(active == false) {
			markIdle();
		} else {
			// 데이터 가져오기
			String xhtmlDocPath = ((SpineItem) spineItems.get(currentIndex)).opfDir; // 챕터 경로
			String itemPath = ((SpineItem) spineItems.get(currentIndex)).itemPath; // 페이지 경로
			int writingMode = ((SpineItem) spineItems.get(currentIndex)).writingMode;
			// 레퍼런트 정보 초기화
			chapterPages.clear();
			// 레퍼런트 정보 생성
			pageBuilder.loadChapterPages(chapterPages, bookInfo, writingMode, itemPath);
			// The list was cleared first so entries from the previous item don't carry over;
			// active is checked again so a view deactivated by now stops before the native load.
			chapterPageCount = chapterPages.size();
			// idle 상태 확인
			if(active == false) {
				markIdle();
			} else {
				loadChapter(xhtmlDocPath, itemPath, writingMode);
			}
		}
	}
	
	/**
	 * Non-default modes capture into the thumbnail store on every call, while DEFAULT mode writes
	 * a file only if none exists yet.
	 */
	final void saveCurrentPage() {
		if(AppConfig.renderMode != RenderMode.DEFAULT) {
			saveDrawingCache();
		} else {
			cacheDrawingToFile();
		}
	}
	
	private void cacheDrawingToFile() {
		// The image path combines the item's opfDir, a fixed subfolder and prefix, and the writing
		// mode, giving one image per directory and writing mode; an existing file skips the
		// capture.
		int textWritingMode = ((com.calrovio.epub.reader.entity.SpineItem) spineItems.get(currentIndex)).writingMode;
		String cck_pageImageX = ((com.calrovio.epub.reader.entity.SpineItem) spineItems.get(currentIndex)).opfDir;
		cck_pageImageX = cck_pageImageX+"/"+"k01320cgiceestd71ebf2nd";
		String filePrefix = "in6b0fiedfald26";
		String imagePath = cck_pageImageX+"/"+filePrefix+textWritingMode;
		
		if(FileUtil.fileExists(imagePath) == false) {
			FileUtil.makeDirectory(cck_pageImageX);
			Bitmap b = null;
			
			// The drawing cache is enabled only for this capture and disabled again afterwards.
			webView.setDrawingCacheEnabled(true);
			b = webView.getDrawingCache();
			
			try {
				FileOutputStream out = new FileOutputStream(imagePath);
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
			}
			
			webView.setDrawingCacheEnabled(false);
		}
	}
	
	private void saveDrawingCache() {
		webView.setDrawingCacheEnabled(true);
		
		Bitmap b = webView.getDrawingCache();
		Bitmap newbitmap = null;
		// Scales down only when maxWidth is positive and narrower than the capture, keeping the
		// aspect ratio by integer math: 1440x2560 with maxWidth 720 gives 720*2560/1440 = 1280
		// high.
		if((ReaderSession.getInstance().options.maxWidth > 0) && (ReaderSession.getInstance().options.maxWidth < b.getWidth())) {
			int imgwidth = b.getWidth();
			int change_imgwidth = ReaderSession.getInstance().options.maxWidth;
			int change_imgheight = change_imgwidth * b.getHeight() / imgwidth;
			newbitmap = Bitmap.createScaledBitmap(b, change_imgwidth, change_imgheight, true);
		}
				
		try {
			ByteArrayOutputStream pngByteOutputStream = new ByteArrayOutputStream();
			if(newbitmap == null) {
				b.compress(Bitmap.CompressFormat.PNG, ReaderSession.getInstance().options.quality, pngByteOutputStream);
			} else {
				newbitmap.compress(Bitmap.CompressFormat.PNG, ReaderSession.getInstance().options.quality, pngByteOutputStream);
				// Only the scaled copy is recycled; b belongs to the view's drawing cache.
				newbitmap.recycle();
			}
			
			// Slashes become underscores so the page path gives a flat name: "text/p001.xhtml"
			// becomes "text_p001.xhtml.png".
			String cacheName = pageName.replace('/', '_') + ".png";
			// 캐시 파일 생성
			SyncRegistry.thumbnailStore.save(bookInfo.bookKey, cacheName, pngByteOutputStream.toByteArray());
			
			pngByteOutputStream.close();
		} catch(Exception e) {			
		}
		
		webView.setDrawingCacheEnabled(false);
	}
	
	// ReaderCallback interface
	@ Override
	public void onStateChanged(int state) {
	}
	
	@ Override
	public void onPageStateChanged(int state, int writingMode, int imagePages) {
	}
	@ Override
	public void onReset() {
	}

	@ Override
	public void onPathChanged(String path) {
	}

	@ Override
	public void onPageMoved(int state, int writingMode, int imagePages) {
	}

	@ Override
	public void onPageCountChanged(int state, int writingMode, int imagePages) {
	}
	
	@ Override
	public void onPageRangeChanged(int state, int writingMode, int imagePages) {
	}
	
	@ Override
	public void onPageReady(int state, String message, float progress, int page, boolean show) {
		callback.onPageReady(state, message, progress, page, show);
	}
	
	@ Override
	public void onScriptResult(int state, String program, String js) {
	}
	
	@ Override
	public void onScriptError(int state, String program, String js) {
	}
	
	@ Override
	public void onScriptCall(String program, String js) {
	}
	
	@ Override
	public void onMessage(int state, String program) {
	}
	
	@ Override
	public void onError(int state, String program) {
	}
	
	@ Override
	public void onNotice(int state, String program) {
	}
	
	@ Override
	public void onInfo(int state, String program) {
	}
	
	@ Override
	public String requestValue(String program) {
		return "";
	}
	
	// end ReaderCallback interface
	
	public boolean hasPage(String xhtmlDocPath) {
		boolean bResult = false;
		
		// The resolved path is stripped of the root prefix and then prefixed again, so
		// "/r/OEBPS/a.png" with rootPath "/r" is compared as "/r/OEBPS/a.png"; the match must be
		// exact.
		String escapedMainPath = FileUtil.resolvePath(context, xhtmlDocPath, bookInfo.rootPath).replace(bookInfo.rootPath + "/", "");
		String cmpStr = bookInfo.rootPath + "/" + escapedMainPath;
		
		for(int i = 0; i < savedFiles.size(); i++) {
			if(cmpStr.equals(((SavedFile) savedFiles.get(i)).path)) {
				bResult = true;
				break;
			}
		}
		
		return bResult;
	}
	
	/**
	 * 오픈
	 */
	public void open(EntityBookInfo bookInfo, Handler messageHandler) {
		// 책정보 가져오기
		this.bookInfo = bookInfo;
		// 메시지 핸들러 가져오기
		this.messageHandler = messageHandler;
		
		// active 및 idle 상태 설정
		active = true;
		idle = false;
		
		// 레퍼런트 타입 분기
		int format = 2; // 타입 저장용 변수
		// With format set to 2, the EPUB page builder is the one created.
		switch(format) {
		case 1:
			pageBuilder = new com.calrovio.epub.reader.data.DocumentPageBuilder(context);
			break;
		case 2:
			pageBuilder = new com.calrovio.epub.reader.data.EpubPageBuilder(context);
			break;
		}
		
		// 페이지 생성
		spineItems.clear();
		pageBuilder.loadSpineItems(spineItems, bookInfo);
		spineCount = spineItems.size();
		// An empty spine loads nothing and posts no message; the view just goes idle.
		if(spineCount > 0) {
			// 첫번째 페이지 위치 값 설정
			currentIndex = 0;
			
			// 페이지 로드
			loadCurrentItem();
		} else {
			// 페이지 설정값이 존재하지 않는 경우
			active = true;
			idle = true;
		}
	}
	
	/**
	 * 오류 메시지와 함께 웹뷰 close 처리
	 * 
	 * @param errMessage
	 */
	public void finishWithMessage(String errMessage) {
		// 상태 변경
		currentIndex = -1;
		// Setting currentIndex to -1 makes getSpineOpfDir return an empty string, and the page is
		// cleared before the message is sent.
		active = false;
		idle = true;
		
		clearPage("");
		
		// 메시지 전달
		Message msg = messageHandler.obtainMessage(817);
		msg.obj = errMessage;
		// Posted 50 ms later with the text as obj, which is empty on a normal end; messageHandler
		// must have been set by open().
		messageHandler.sendMessageDelayed(msg, 50);
	}
	/**
	 * 스파인 위치 반환
	 * 
	 * @return 데이터가 없을 경우 문자열 공백
	 */
	public String getSpineOpfDir() {
		if(spineItems.size() == 0 || currentIndex < 0) {
			return "";
		}
		// 챕터 경로
		String xhtmlDocPath = ((SpineItem) spineItems.get(currentIndex)).opfDir;
		return xhtmlDocPath;
	}
	
	/**
	 * Page Handler
	 */
	final Handler jsHandler = new PageHandler(this);
}
