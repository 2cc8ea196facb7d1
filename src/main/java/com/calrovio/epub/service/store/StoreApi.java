/*
 * Sends store requests over HTTP. Each request method fills a typed BaseRequest subclass, puts the
 * endpoint path in clientVersion and posts it through send, which starts HttpTask with
 * DefaultResultProvider. Responses come back through a CallbackHandler to onResult, which picks
 * the StoreApiListener method from the response's runtime type. The other FeedCallback events pass
 * straight through. Most methods decrypt the stored login id with DrmUtil and send the device UUID
 * in one of the fields. The static syncEnabled flag is shared by every instance and cleared by
 * each constructor.
 */
package com.calrovio.epub.service.store;

import android.content.Context;

import com.calrovio.epub.drm.EpubDRM;
import com.calrovio.epub.net.ApiCall;
import com.calrovio.epub.net.BaseRequest;
import com.calrovio.epub.net.CallbackHandler;
import com.calrovio.epub.net.DefaultResultProvider;
import com.calrovio.epub.net.ExtraData;
import com.calrovio.epub.net.FeedCallback;
import com.calrovio.epub.net.HttpTask;
import com.calrovio.epub.net.RequestException;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.BookSync;
import com.calrovio.epub.reader.database.DbBookSync;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.store.data.BookBuyListData;
import com.calrovio.epub.store.data.BookBuyOneBookData;
import com.calrovio.epub.store.data.DeviceUnregisterData;
import com.calrovio.epub.store.data.LoginData;
import com.calrovio.epub.store.data.ReadBookSyncsData;
import com.calrovio.epub.store.data.WriteBookSyncsData;

public final class StoreApi implements FeedCallback {
	protected static boolean syncEnabled = false;
    
	private Context context = null;
    private StoreApiListener listener = null;
    private CallbackHandler handler = null;
    private BookSync bookSync = null;
	
	public StoreApi (Context context, StoreApiListener myContext) {
		this.context = context;
		this.listener = myContext;
		
		this.handler = new CallbackHandler (this);
		// Source of the pending sync payload that requestNewContent posts.
		this.bookSync = new DbBookSync (context);
		
		syncEnabled = false;
	}
	
	private void post(BaseRequest baseRequest, ExtraData extra) {
		send(baseRequest, extra, "post");
	}
	
	/**
	 * The OS type and language are set here for every request, overwriting any caller values.
	 * clientVersion holds the endpoint path that is appended to the store server address.
	 */
	private void send(BaseRequest baseRequest, ExtraData extra, String method) {
		// requests are skipped while the flag is set
		if(!syncEnabled) {
			// requestNewContent passes null, so its response still carries an empty
			// StoreRequestParams to the cast in onResult.
			if(null == extra) {
				extra = new StoreRequestParams();
			}
			baseRequest.osType = "android";
			baseRequest.language = DeviceUtils.getSupportedLanguage (context);
			// Plain concatenation, so a storeServerUrl ending in a slash gives a double slash
			// before the path.
			String url = AppConfig2.storeServerUrl + baseRequest.clientVersion;
			HttpTask.start2(context, DefaultResultProvider.class, this.handler, url, baseRequest, "UTF-8", method, extra);
		}
	}
	
	@Override
	public void onStart() {
		listener.onRequestStart();
	}
	
	/**
	 * The device UUID goes into the password field and deviceType is fixed to all. The caller's
	 * params travel only as the extra handed back in onResult.
	 */
	public void requestBuyList(StoreRequestParams params) {
		String userId = DrmUtil.decryptText(PreferenceStore.getLoginId(context));
		
		BookBuyListData baseRequest = new BookBuyListData();
		baseRequest.params2.userId = userId;
		baseRequest.params2.password = DeviceUtils.getDeviceUuid(context);
		baseRequest.params2.deviceType = "all";
		baseRequest.clientVersion = "/bookstore/web/store/buylist.php";
		
		post(baseRequest, params);
	}
	
	/**
	 * This uses the same path as requestBuyList; only the request type differs, and onResult routes on
	 * that type.
	 */
	public void requestShelf (StoreRequestParams params) {
		String userId = DrmUtil.decryptText(PreferenceStore.getLoginId(context));
		
		BookBuyOneBookData baseRequest = new BookBuyOneBookData ();
		baseRequest.params3.userId = userId;
		baseRequest.params3.password = DeviceUtils.getDeviceUuid(context);
		// params.bookId is decrypted here, so callers pass it in encrypted form.
		baseRequest.params3.deviceType = DrmUtil.decryptText(params.bookId);
		baseRequest.clientVersion = "/bookstore/web/store/buylist.php";
		
		post(baseRequest, params);
	}
	
	/**
	 * The caller's userId is sent as given, not decrypted. The password goes through the native
	 * EpubDRM key only for one configured company id. Creating EpubDRM here also replaces
	 * EpubDRM's static context.
	 */
	public void requestLogin(StoreRequestParams params) {
		LoginData baseRequest = new LoginData ();
		baseRequest.params5.userId = params.userId;
		if (PreferenceStore.getCompanyId(context).equals("Examplesoft")) {
			baseRequest.params5.password = new EpubDRM(context).encryptPassword(params.password);
		} else {
			baseRequest.params5.password = params.password;
		}
		// Cleared after copying because params is the extra returned to onLogin, so the plain
		// password does not come back through the listener.
		params.password = "";
		// The device UUID goes in deviceType and the caller's deviceType goes in deviceName.
		baseRequest.params5.deviceType = DeviceUtils.getDeviceUuid(context);
		baseRequest.params5.deviceName = params.deviceType;
		baseRequest.clientVersion = "/bookstore/web/store/userlogin.php";
		
		post(baseRequest, params);
	}
	
	/**
	 * fullSync is forced to false and the decrypted login id fills the password field. The bookId,
	 * decrypted as in requestShelf, fills deviceName.
	 */
	public void requestBookOpen(StoreRequestParams params) {
		String userId = DrmUtil.decryptText(PreferenceStore.getLoginId(context));
		
		ReadBookSyncsData baseRequest = new ReadBookSyncsData ();
		baseRequest.params6.fullSync = false;
		baseRequest.params6.password = userId;
		baseRequest.params6.deviceType = DeviceUtils.getDeviceUuid(context);
		baseRequest.params6.deviceName = DrmUtil.decryptText (params.bookId);
		baseRequest.clientVersion = "/bookstore/web/store/onebooksync.php";
		
		post(baseRequest, params);
	}
	
	/**
	 * Same request type as requestBookOpen, but with a different endpoint and no bookId or
	 * fullSync set. Both answers arrive through onReadSync because onResult routes by type.
	 */
	public void requestBookAction(StoreRequestParams params) {
		String userId = DrmUtil.decryptText(PreferenceStore.getLoginId(context));
		
		ReadBookSyncsData baseRequest = new ReadBookSyncsData ();
		baseRequest.params6.password = userId;
		baseRequest.params6.deviceType = DeviceUtils.getDeviceUuid(context);
		baseRequest.clientVersion = "/bookstore/web/store/syncbookread.php";
		
		post(baseRequest, params);
	}
	
	public void requestNewContent() {
		String userId = DrmUtil.decryptText (PreferenceStore.getLoginId(context));
		
		WriteBookSyncsData baseRequest = new WriteBookSyncsData ();
		String password = bookSync.getSyncData ();
		// With nothing to sync, onSyncWritten gets N and an empty description at once, and no
		// request is made.
		if (password.equals("")) {
			listener.onSyncWritten("N", "");
		} else {
			baseRequest.params7.password = password;
			baseRequest.params7.userId = userId;
			baseRequest.clientVersion = "/bookstore/web/store/syncbookwrite.php";
			
			post(baseRequest, null);
		}
	}
	
	/**
	 * Builds a device-release request, handling and clearing the password the same way as
	 * requestLogin.
	 */
	public void requestMyPage(StoreRequestParams params) {
		DeviceUnregisterData baseRequest = new DeviceUnregisterData ();
		baseRequest.params4.userId = params.userId;
		if (PreferenceStore.getCompanyId(context).equals("Examplesoft")) {
			baseRequest.params4.password = new EpubDRM(context).encryptPassword(params.password);
		} else {
			baseRequest.params4.password = params.password;
		}
		params.password = "";
		baseRequest.params4.deviceType = DeviceUtils.getDeviceUuid(context);
		baseRequest.clientVersion = "/bookstore/web/store/devicerelease.php";
		
		post(baseRequest, params);
	}

	@Override
	public void onResult(ApiCall result) {
		BaseRequest response = (BaseRequest)result;
		String resultCode = response.getResultCode();
		String resultDesc = response.getResultDesc();
		// Every extra is a StoreRequestParams, because send replaces null with one and callers
		// pass that type.
		StoreRequestParams params = (StoreRequestParams)response.getExtra();
		// Types are checked in this order and the first match wins. A response of none of these
		// types produces no listener call.
		if(result instanceof BookBuyListData) {
			listener.onBuyList(resultCode, resultDesc, params);
		} else if(result instanceof BookBuyOneBookData) {
			listener.onBuyOneBook(resultCode, resultDesc, params);
		} else if(result instanceof LoginData) {
			listener.onLogin(resultCode, resultDesc, params);
		} else if(result instanceof WriteBookSyncsData) {
			listener.onSyncWritten(resultCode, resultDesc);
		} else if(result instanceof ReadBookSyncsData) {
			listener.onReadSync(resultCode, resultDesc, params);
		} else if(result instanceof DeviceUnregisterData) {
			listener.onDeviceRelease(resultCode, resultDesc, params);
		}
	}

	@Override
	public void onError(RequestException exception) {
		listener.onError(exception);
	}

	@Override
	public void onData(String message) {
		listener.onMessage(message);
	}

	/**
	 * onFinish maps to onComplete and onEnd maps to onFinish, the same as in SessionManager.
	 */
	@Override
	public void onFinish() {
		listener.onComplete();
	}
	
	@Override
	public void onUrl(String baseUri) {
		listener.onProgress(baseUri);
	}

	@Override
	public void onCancel() {
		listener.onCancel();
	}

	@Override
	public void onRedirect(String url) {
		listener.onWarning(url);
	}

	@Override
	public void onEnd() {
		listener.onFinish();
	}
	
	@Override
	public void onClose() {
		listener.onClose();
	}
}
