/*
 * Bridges the reader to a native DRM library. Instance methods forward device registration, socket
 * start and stop, password key derivation, archive extraction, screenshot paths, font registration
 * and position reports to private native methods. The public static methods take byte-array or int
 * payloads and turn most of them into Messages on the shared Handler; each Message's what code,
 * from 100 to 800, names the event. The static context and handler are shared by every instance,
 * so an EpubDRM(Context) must exist before initialize or connect. Messages reach the app only
 * after one of those calls has stored a Handler.
 */
package com.calrovio.epub.drm;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.app.CalrovioReaderApplication;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.model.TextStyle;
import com.calrovio.epub.reader.util.DeviceUtils;

import java.util.ArrayList;

public class EpubDRM {
	/**
	 * Set only by initDevice, so the Handler from the latest initialize or connect call gets every
	 * message. It is null until then, and the null-checked methods drop their event.
	 */
	private static Handler handler = null;
	/**
	 * Static although assigned in the instance constructor, so each EpubDRM(Context) replaces the
	 * Context seen by every instance and by getConnectionOption. The no-argument constructor keeps
	 * the previous value.
	 */
	private static Context context;
	private static String serverCode = "63175";

	static {
		System.loadLibrary("gitdenepub");
	}
	
	public EpubDRM () {
		
	}
	public EpubDRM (Context context) {
		this.context = context;
	}
	
	public int initialize (String serverIP, String userId, String Passwd, String DeviceType, Handler _handler) {
		int result = initDevice(userId, Passwd, DeviceType, _handler);
		setMyIP(serverIP);
		return result;
	}
	
	/**
	 * Stores the Handler before the native call, so the static methods have a target from this
	 * point on. Then it sends the OS name, release, model, serial, and the app short name with its
	 * version. Arguments map by position to the native signature, so reordering them changes what
	 * the native side receives.
	 */
	private int initDevice (String userId, String Passwd, String DeviceType, Handler _handler) {
		handler = _handler;
		return initDeviceInfo("Android", 
				android.os.Build.VERSION.RELEASE,
				android.os.Build.MODEL,
				android.os.Build.SERIAL,
				context.getString(R.string.app_short_name) + " " + DeviceUtils.getVersionName(context),
				userId,
				"", Passwd, DeviceType);
	};
	
	private native int initDeviceInfo(String deviceName, String mobileWebkitVersion, String mobileApplicationName, String mobileDeviceIdentifier, String mobileDeviceInfo, String userId, String Passwd, String DeviceType, String DeviceName);
	
	public int stopSocket() {
		return endSocket();
	}
	
	private native int endSocket();
	
	/**
	 * The native key comes back as bytes and becomes a String in the platform default charset.
	 * StoreApi sends this value as the password in login and device-release requests.
	 */
	public String encryptPassword (String str) {
		byte[] byteArray = getLoginKey(str);
		return new String(byteArray);
	}
	
	private native byte[] getLoginKey (String str);
	
	
	public int openSocket(String str, String serverCode) {
		return startSocket (str, serverCode);
	}
	
	private native int startSocket(String str, String serverCode);
	
	public int updateDevice(String userId, String Passwd, String DeviceType) {
		return updateDeviceInfo("Android",
				android.os.Build.VERSION.RELEASE,
				android.os.Build.MODEL,
				android.os.Build.SERIAL,
				context.getString(R.string.app_short_name) + " " + DeviceUtils.getVersionName (context),
				userId,
				"", Passwd, DeviceType);
	};
	private native int updateDeviceInfo(String deviceName, String mobileWebkitVersion, String mobileApplicationName, String mobileDeviceIdentifier, String mobileDeviceInfo, String userId, String Passwd, String DeviceType, String DeviceName);
	private native int setMyIP (String ipStr);
	private native int sendCurrentPositionCode(String a, String b, String c);
	private native ArrayList unzipFile(String src, String dest);
	private native int unzipFileSize (String filePath);
	private native int setScreenShotPath (String path, String path_image);

	
	public static String get_app_version_for_jni() {
		return (AppConfig2.isCustomEnvironment)? AppConfig2.appVersion:DeviceUtils.getVersionName (CalrovioReaderApplication.getInstance());
	}
	public static int get_android_sdk_version_for_jni() {
		return android.os.Build.VERSION.SDK_INT;
	}
	
	private native int addFont(String font, int index);
	
	public static void checkCertification (String CertCode) {
		jniCheckCertification (CertCode);
	}

	private static native int jniCheckCertification (String CertCode);
	private static native int jniSetEnvironment (int appType, String appName, String version);

	
	/**
	 * Empty arguments leave AppConfig2 unchanged and send placeholder keys instead. For example,
	 * setEnvironment(1, "", "2.0") sets AppConfig2.appVersion to 2.0 and passes (1, "app_name",
	 * "2.0") to the native side. A null argument throws NullPointerException at length().
	 */
	public static void setEnvironment (int appType, String newAppName, String newVersion) {
		String appName, version;
		if (newAppName.length() == 0) {
			appName = "app_name";
		} else {
			AppConfig2.appName = newAppName;
			appName = newAppName;
		}
		
		if (newVersion.length() == 0) {
			version = "app_version";
		} else {
			AppConfig2.appVersion = newVersion;
			version = newVersion;
		}
		jniSetEnvironment (appType, appName, version);
	}
	
	public static String get_app_name_for_jni () {
		return (AppConfig2.isCustomEnvironment)? AppConfig2.appName:CalrovioReaderApplication.getInstance().getString(R.string.app_short_name);
	};
	
	/**
	 * Reads the lock status through the static context. It collapses 1 and 2 into 1 and passes any
	 * other value through: 0 gives 0, 2 gives 1, 3 gives 3.
	 */
	public static int getConnectionOption(byte[] option) {
		int type = PreferenceStore.getEpubAuthoringServerLockStatus(context);
		if(type == 1 || type ==2) return 1;
		return type;
	}
	
	/**
	 * Posts what=200 with a TextStyle whose fontFamily holds the decoded name and whose fontStyle
	 * holds the static serverCode. With no Handler the event is dropped.
	 */
	public static void connectionRequestedFromServer(byte[] from) {
		String name = new String(from);
		if (handler != null) {
			TextStyle textStyle = new TextStyle ();
			textStyle.fontFamily = name;
			textStyle.fontStyle = serverCode;
			Message msg = handler.obtainMessage(200);
			msg.obj = textStyle;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Decodes only the bounds of the encoded image bytes and joins width and height with a dot, so
	 * a 640 by 480 image yields 640.480. A caught error, including one from a null array, leaves
	 * the Point at zero and yields 0.0.
	 */
	public static String getWidthHeightFromImageForJNI(byte[] filePath) {
		Point point = new Point();
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(filePath, 0, filePath.length, options);
			point.x = options.outWidth;
			point.y = options.outHeight;
		} catch(OutOfMemoryError e) {
		} catch(Exception e) {
		}
			
		return point.x + "." + point.y; 
	}
	
	/**
	 * Posts what=100 with noArgFlag 1 and the status in fontSize. The flag tells it apart from the
	 * other what=100 messages built here.
	 */
	public static void handleRequest_NoArg(int status) {
		if (handler != null) {
			TextStyle textStyle = new TextStyle ();
			textStyle.noArgFlag = 1;
			textStyle.fontSize = status;
			
			Message msg = handler.obtainMessage(100);
			msg.obj = textStyle;
			handler.sendMessage(msg);
		}
	}

	public static void handleRequest_setArgument(byte[] from) {
		String name = new String(from);
		if (handler != null) {
			TextStyle textStyle = new TextStyle ();
			textStyle.name = name;
			textStyle.argumentFlag = 1;
			Message msg = handler.obtainMessage(100);
			msg.obj = textStyle;
			handler.sendMessage(msg);
		}
	}

	public static void refreshEPub(byte[] from) {
		String name = new String(from);
		if (handler != null) {
			// Drops any queued what=100 message, including those from handleRequest_NoArg and
			// handleRequest_setArgument, then delays the new one by 200 ms. So three refreshes
			// within 200 ms deliver only the last.
			handler.removeMessages(100);
			TextStyle textStyle = new TextStyle ();
			textStyle.name = name;
			Message msg = handler.obtainMessage(100);
			msg.obj = textStyle;
			handler.sendMessageDelayed(msg, 200);
		}	 	
	}
	
	/**
	 * Unlike the null-checked methods, this one and the other plain posters below need a stored
	 * Handler; this one posts what=300 with the decoded string.
	 */
	public static void moveChapter(byte[] from) {
		String id = new String(from);
		Message msg = handler.obtainMessage(300);
		msg.obj = id;
		handler.sendMessage(msg);
	}
	public static void handleRequest_MovePage(byte[] from) {
		String id = new String(from);
		Message msg = handler.obtainMessage(400);
		msg.obj = id;
		handler.sendMessage(msg);
	}

	public static void handleRequest_ChangeFontFace(byte[] from) {
		String name = new String(from);
	}

	public static void movePositionCode(byte[] from) {
		String id = new String(from);
		Message msg = handler.obtainMessage(600);
		msg.obj = id;
		handler.sendMessage(msg);
	}
	
	public long getUncompressedSize (String src) {
		return unzipFileSize(src);
	}
	
	public void updateScreenShotPath (String epubPath, String localPath) {
		setScreenShotPath (epubPath, localPath);
	}
	public static void createScreenshot(byte[] from) {
		String info = new String (from);
		Message msg = handler.obtainMessage(500);
		msg.obj = info;
		handler.sendMessage(msg);
	}
	
	public static void handleRequest_DownloadFontFile(byte[] from) {
		String info = new String(from);
	}
	public static void keepScreenOn(byte[] from) {
		String info = new String (from);
		Message msg = handler.obtainMessage(800);
		msg.obj = info;
		handler.sendMessage(msg);
	}
	
	public static void disconnectedByServer(byte[] from) {
		String name = new String(from);
		if (handler != null) {
			Message msg = handler.obtainMessage(700);
			handler.sendMessage(msg);
		}
	}
	
	public void reportPosition (String a, String b, String c) {
		sendCurrentPositionCode (a, b, c);
	}
	
	/**
	 * An empty native result becomes null, so callers need only a null check to see that nothing
	 * was extracted.
	 */
	public ArrayList extractEntries (String src, String dest) {
		
		ArrayList inputExtraction = unzipFile(src, dest);			
		if (inputExtraction == null || inputExtraction.isEmpty()) {
			inputExtraction = null;
		}
		
		return inputExtraction;
	}
	
	/**
	 * Registers the device and Handler as initialize does. It then registers fonts and opens the
	 * socket with the static serverCode instead of calling setMyIP. The initDevice result is
	 * ignored and the startSocket result is returned.
	 */
	public int connect(String serverIP, String userId, String Passwd, String DeviceType, Handler _handler) {
		initDevice (userId, Passwd, DeviceType, _handler);
		
		addFont("", 5);
		addFont("font1", 0);
		addFont("폰트2", 0);
		addFont("fffont3", 0);
		addFont("폰폰폰폰트4", 0);
		addFont("font55555", 0);
		
		return startSocket(serverIP, serverCode);
	}

}
