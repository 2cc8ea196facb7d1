package com.calrovio.epub.reader.launch;

import android.app.Application;
import android.content.Context;

import com.calrovio.epub.drm.EpubDRM;
import com.calrovio.epub.lib.settings.PageViewClasses;
import com.calrovio.epub.net.ErrorMessages;
import com.calrovio.epub.service.session.SessionListener;
import com.calrovio.epub.service.session.SessionManager;
import com.calrovio.epub.service.store.StoreApi;
import com.calrovio.epub.service.store.StoreApiListener;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.DbHelper;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;

/** 
 * Initializes the application's configuration and
 * creates its clients and repositories.
 */
public final class AppInitializer {
	/**
	 * Constructor that initializes the application with
	 * preset configuration information.
	 * @param parentApp Parent Application class
	 */
	public AppInitializer(Application parentApp) {
		// The installed package path is checked for certification before any other setup step
		// runs.
		String certificationFullPath = parentApp.getApplicationInfo().sourceDir;
		verifyCertificate(certificationFullPath, parentApp.getString(R.string.app_short_name), DeviceUtils.getVersionName(parentApp));
		// These steps run in this order on every construction.
		configureDefaults();
		createCacheDir();
		registerNetworkErrors(parentApp);
		loadSettings(parentApp);
	}
	
	private void configureDefaults(){
		AppConfig.setAppName("Book Viewer");
		AppConfig.fontDownloadUrl = "https://fonts.example/download/font";
		// The reader screens BookLauncher starts are the classes the page view set names.
		PageViewClasses viewClasses = new PageViewClasses();
		AppConfig.pageReaderActivity = viewClasses.reflowOnePage;
		AppConfig.horizontalReaderActivity = viewClasses.reflowTwoPage;
		AppConfig.scrollReaderActivity = viewClasses.reflowScroll;
		AppConfig.movieReaderActivity = viewClasses.fixedLayoutOnePage;
		AppConfig.audioReaderActivity = viewClasses.fixedLayout;
		AppConfig2.libraryReady = true;
	}
	
	private void verifyCertificate(String path, String appName, String versionName){
		EpubDRM.checkCertification(path);
	}
	
	private void createCacheDir(){
		// Deletes the .authoring_cache folder under the app folder on external storage, so it
		// starts empty on each run.
		FileUtil.deletePath(FileUtil.getExternalStoragePath() + "/" + AppConfig.appFolder + "/.authoring_cache", true);
	}
	
	// Network error codes 0-4: connect, send, receive, connection timeout, socket timeout
	private void registerNetworkErrors(Context context) {
		// The texts are read from resources, so they follow the locale in effect at start-up.
		ErrorMessages.setMessage(0, context.getString(R.string.network_error_connect));
		ErrorMessages.setMessage(1, context.getString(R.string.network_error_send));
		ErrorMessages.setMessage(2, context.getString(R.string.network_error_receive));
		ErrorMessages.setMessage(3, context.getString(R.string.network_error_timeout));
		ErrorMessages.setMessage(4, context.getString(R.string.network_error_sotimeout));
	}
	
	private void loadSettings(Context context) {
		// Preferences are copied into static AppConfig once here; later preference changes
		// are not picked up by this method.
		AppConfig.pageTurnEffect = PreferenceStore.getUsingReflowPageCurl(context);
		AppConfig.fontSizeIndex = PreferenceStore.getUserDefaultFontSizeIndex(context);
		AppConfig.lineHeight = PreferenceStore.getUserDefaultLineHeight(context);
		AppConfig.textAlign = PreferenceStore.getUserDefaultTextAlign(context);
		AppConfig.jpForceToVerticalRtl = PreferenceStore.getJpForceToVerticalRtl(context);
		AppConfig.readAloudTts = PreferenceStore.getReadAloudTts(context);
		AppConfig.tapToTurnPages = PreferenceStore.getUsingTapToTurnPages(context);
	}
	
	/**
	 * Return a new instance of the session client.
	 * @param c Caller's context
	 * @param listener Core application listener for notifications. 
	 * Otherwise, leave to null.
	 * @return A session client instance
	 */
	public SessionManager createSessionClient(Context c, SessionListener listener){
		// A new client is created on each call; nothing is cached.
		return new SessionManager(c, listener);
	}
	
	/**
	 * Return a new instance of the sync client.
	 * @param c Caller's context
	 * @param listener Core application listener for notifications.
	 * Otherwise, leave to null.
	 * @return A sync client instance
	 */
	public StoreApi createSyncClient(Context c, StoreApiListener listener){
		// A new client is created on each call; nothing is cached.
		return new StoreApi(c, listener);
	}
	
	/**
	 * Drops the database and resets the stored default books value.
	 * @param applicationContext Caller's context
	 */
	public void resetViewState(Context applicationContext){
		// The database is dropped first, then the stored default books value is reset to 0.
		DbHelper.dropDatabase(applicationContext);
		PreferenceStore.setUserBooks(applicationContext, 0);
	}
	
	/**
	 * Return a new instance of the repositories facade. This class can be
	 * used to query and modify the database and local filesystem directly.
	 * @param c Caller's context
	 * @return A repositories facade instance
	 */
	public RepositoryFacade createFacade(Context c){
		// Each call builds a new facade with its own set of stores.
		return new RepositoryFacade(c);
	}
}
