/*
 * Dispatches FixedLayoutBook work posted from background threads onto the handler's thread, where
 * views may be touched. The codes come from the book's helpers: 1 from the init thread, 2000 from
 * InitWaitThread, and 4 and 5 from the SMIL playback threads. Each case reads or changes the
 * book's shared fields, such as zoomView, curlView and the SMIL flags, and unknown codes are
 * ignored.
 */
package com.calrovio.epub.reader.epub;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.calrovio.epub.lib.settings.BookInfo;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderApi;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.media.PlaybackState;
import com.calrovio.epub.reader.util.DeviceUtils;

class FixedBookHandler extends Handler {
	final FixedLayoutBook book;

	FixedBookHandler(FixedLayoutBook book) {
		super();
		this.book = book;
	}

	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			this.book.onWebViewsReady();
			break;
		case 3:
			this.book.refreshPages();
			break;
		// arg1 is the playback thread's result code (1 error, 2 stopped, 3 all fragments done) and
		// arg2 is the fragment index it reached.
		case 5:
			this.book.stopMediaAndSeek(msg.arg1, msg.arg2);
			break;
		case 9:
			this.book.clearSelection();
			break;
		case 12:
			this.book.stopMediaAndSeek(0, -1);
			break;
		case 6:
			this.book.updateSmilPage(msg.arg1);
			break;
		case 7:
			this.book.zoomView.setVisibility(View.INVISIBLE);
			break;
		case 2:
			this.book.preloadPage();
			break;
		// Reloads thumbnails from the source that matches the resource loader, then redraws the
		// curl view so the new textures show.
		case 3011:
			if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT)
				this.book.loadPageThumbnailData();
			else
				this.book.loadCachedThumbnails();
			this.book.curlView.redraw();
			break;
		case 8:
			this.book.zoomView.setVisibility(View.VISIBLE);
			// Reassigning the frame's own layout params together with requestLayout forces a new
			// measure pass after zoomView becomes visible.
			this.book.rootFrame.setLayoutParams(this.book.rootFrame.getLayoutParams());
			this.book.rootFrame.requestLayout();
			this.book.zoomView.pendingReset = false;
			this.book.curlView.turning = false;
			break;
		case 817:
			this.book.sendFixedPageBroadcast((String) msg.obj);
			break;
		// Posted once the web views are ready. It reports dual page mode and the stored spine
		// count to the setting syncer. With zoom on, the cover (spineIndex 0) gets offset
		// 10000,10000 and every other page gets 0,0.
		case 2000:
			if (SyncRegistry.settingSyncer != null) {
				BookInfo bookInfo = ReaderApi.toBookInfo(this.book.bookInfo);
				bookInfo.pageMode = PageMode.DUAL;
				bookInfo.pageIndex = this.book.spineDao.countSpineItems(this.book.bookInfo);
				SyncRegistry.settingSyncer.onLayoutChanged(bookInfo);
				if (ReaderSession.getReaderConfig().zoom.enabled) {
					if (this.book.bookInfo.spineIndex == 0)
						this.book.zoomView.setZoomOffset(10000, 10000);
					else
						this.book.zoomView.setZoomOffset(0, 0);
				}
			}
			if (AppConfig2.mediaEnabled && SyncRegistry.documentSyncer != null) {
				// Stream 3 is AudioManager.STREAM_MUSIC. The volumes and whether any SMIL
				// fragments exist go to the document syncer, and playback is marked stopped only
				// when fragments exist.
				int maxVolume = this.book.audioManager.getStreamMaxVolume(3);
				int curVolume = this.book.audioManager.getStreamVolume(3);
				boolean hasMedia = this.book.smilFragments.size() > 0;
				SyncRegistry.documentSyncer.onSettingChanged(hasMedia, maxVolume, curVolume);
				if (hasMedia) this.book.applyPlaybackState(PlaybackState.STOPPED);
			}
			break;
		case 1283:
			DeviceUtils.releaseWakeLock(this.book.wakeLock);
			break;
		// arg1 is the fragment index to highlight, or -1 to clear the highlight.
		case 4:
			this.book.highlightSmilFragment(msg.arg1);
			break;
		case 10:
			// Only zoom steps 2 and 3 are copied to zoomLevel. Any other step leaves the level as
			// it was before the reset.
			if (this.book.zoomView.zoomStep == 2)
				this.book.zoomView.zoomLevel = 2;
			else if (this.book.zoomView.zoomStep == 3)
				this.book.zoomView.zoomLevel = 3;
			this.book.zoomView.zoomActive = false;
			this.book.zoomView.resetZoom();
			break;
		case 11:
			// Acts only if a play button is selected. smilRestarting is set before stop so the
			// stopped thread posts no end messages, then playback restarts at fragment arg1 with
			// mode 2.
			if (this.book.smilPlayNextButton.isSelected()
					|| this.book.smilPlayButton.isSelected()) {
				this.book.smilRestarting = true;
				this.book.smilPlaying = false;
				this.book.smilPlayer.stop();
				this.book.playSmilFragment(msg.arg1, 2);
			}
			break;
		case 13:
			this.book.webViewLeft.stopLoading();
			this.book.webViewRight.stopLoading();
			break;
		default:
			break;
		}
	}
}
