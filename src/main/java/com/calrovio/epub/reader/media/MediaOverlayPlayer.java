/*
 * Plays an EPUB's audio overlay through one Android MediaPlayer, moving through the items whose
 * tagName is "par" and telling the reflow page view picked by layoutMode what to highlight. play()
 * either toggles pause or starts a PlaybackThread. That thread polls the shared fields (running,
 * paused, currentIndex, seekRequested, completed) and calls back into loadItem, moveToNext and the
 * send/notify helpers. playNext, playPrevious and skipToNextGlossary only move currentIndex and
 * set seekRequested, and the thread then seeks. setItems must be called before play or any
 * navigation, because all of these read items without a null check.
 */
package com.calrovio.epub.reader.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.epub.ReflowBookOnePage;
import com.calrovio.epub.reader.epub.ReflowBookScrollPage;
import com.calrovio.epub.reader.epub.ReflowBookTwoPage;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;
import com.calrovio.epub.reader.model.MediaFragment;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.InternalEPubDataProvider;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class MediaOverlayPlayer {

	private Context context = null;
	// 2: one page, 3: two pages, 4: scroll
	private int layoutMode = -1;
	/**
	 * Replaced by loadItem on each new media source, and becomes null if MediaPlayer.create fails.
	 */
	public MediaPlayer player = new MediaPlayer();
	/**
	 * Loop condition of PlaybackThread; clearing it lets the thread finish its current pass and
	 * exit.
	 */
	boolean running = false;
	/** The thread play() started last. */
	private PlaybackThread playbackThread = null;
	private boolean stopRequested = false;
	public boolean paused = false;
	/**
	 * Makes the thread seek to the next clip's clipBegin even when the clips are contiguous in the
	 * same file.
	 */
	boolean seekRequested = false;
	/**
	 * Index into items that the thread plays; navigation methods move it to a "par" item or past
	 * either end.
	 */
	int currentIndex = 0;
	/**
	 * Index of the item the thread last advanced from. The thread compares it with currentIndex to
	 * tell forward from backward movement, and -1 makes the first item count as forward.
	 */
	int lastIndex = -1;
	/**
	 * Raw list whose elements are all cast to MediaFragment.
	 */
	ArrayList items = null;

	// set when stepping back before the first item; the next start begins at the last item
	boolean playFromEnd = false;

	// set when the current clip has finished playing
	boolean completed = false;

	/**
	 * When set, moveToNext and moveToPrevious step over "par" items whose epubType is "pagebreak".
	 */
	private boolean skipPageBreaks = false;
	// paused while embedded media is playing
	boolean embeddedMedia = false;
	private boolean embeddedPaused = false;
	/**
	 * Fragment id of the embedded item, reused for each later resume, pause or play action sent to
	 * the page.
	 */
	String embeddedText = "";

	/**
	 * Action codes for sendTextAction. The thread also sends 0 when it hands an embedded item to
	 * the page.
	 */
	private final int actionNone = 0;
	private final int actionPlay = 1;
	private final int actionPause = 2;
	private final int actionResume = 3;

	/**
	 * Position that PlaybackThread lets the playback move to without ending; any other spine or
	 * start-position change ends the thread.
	 */
	int startChapter = -1;
	int startOffset = -1;

	public MediaOverlayPlayer(Context context, int layoutMode) {
		this.context = context;
		this.layoutMode = layoutMode;
	}

	/**
	 * Posts message 10000 carrying chapter, offset and fragment id to the one-page or scroll
	 * view's handler, so the view handles it on its own thread.
	 */
	final void sendHighlightMessage(int chapterIndex, int offset, String text) {
		if (layoutMode == 2
				&& ReflowBookOnePage.instance != null) {
			Message msg = ReflowBookOnePage.instance.uiHandler
					.obtainMessage(10000);
			msg.arg1 = chapterIndex;
			msg.arg2 = offset;
			msg.obj = text;
			ReflowBookOnePage.instance.uiHandler.sendMessage(msg);
		} else if (layoutMode == 3
				&& ReflowBookTwoPage.currentInstance != null) {
			// nothing is sent for the two-page layout
		} else if (layoutMode == 4
				&& ReflowBookScrollPage.instance != null) {
			Message msg = ReflowBookScrollPage.instance.eventHandler
					.obtainMessage(10000);
			msg.arg1 = chapterIndex;
			msg.arg2 = offset;
			msg.obj = text;
			ReflowBookScrollPage.instance.eventHandler.sendMessage(msg);
		}

	}

	/**
	 * Passes a fragment id to the active view; resetPlayer passes an empty string.
	 */
	void sendText(String text) {
		if (layoutMode == 2
				&& ReflowBookOnePage.instance != null) {
			ReflowBookOnePage.instance.sendMessageToAllViews(text);
		} else if (layoutMode == 3
				&& ReflowBookTwoPage.currentInstance != null) {
			// nothing is sent for the two-page layout
		} else if (layoutMode == 4
				&& ReflowBookScrollPage.instance != null) {
			ReflowBookScrollPage.instance.sendTextToWebViews(text);
		}
	}

	void sendTextAction(String text, int action) {
		if (layoutMode == 2
				&& ReflowBookOnePage.instance != null) {
			ReflowBookOnePage.instance.sendWebMessage(text, action);
		} else if (layoutMode == 3
				&& ReflowBookTwoPage.currentInstance != null) {
			// nothing is sent for the two-page layout
		} else if (layoutMode == 4
				&& ReflowBookScrollPage.instance != null) {
			ReflowBookScrollPage.instance.dispatchMessage(text, action);
		}
	}	

	/**
	 * Returns the nearest "par" index below currentIndex, or -1 if there is none; for example,
	 * with "par" items at 0 and 3, a call from 3 returns 0.
	 */
	private int findPreviousPar(int currentIndex){
		int index = currentIndex;
		while (true) {
			index -= 1;
			if (index < 0) {
				return - 1;
			}
			else if (((MediaFragment) items.get(index)).tagName.equals("par")) {
				break;
			}
		}
		return index;
	}

	/**
	 * Without navIndex, matches items by startPosition; with navIndex, navPoint 1 searches by SMIL
	 * index and navPoint 2 uses navIndex as the item index directly. Any other navPoint gives -1.
	 */
	private int findStartIndex(int currentPosition, boolean selectedItem, int navIndex,
			int navPoint) {
		int index = -1;
		if (navIndex == -1) {
			// Needs an exact startPosition match; the first "par" found wins.
			if (selectedItem == false) {
				for (index = 0; index < items.size(); index += 1) {
					if (((MediaFragment) items.get(index)).tagName.equals("par")
							&& ((MediaFragment) items.get(index)).startPosition == currentPosition) {
						return index;
					}
				}
			} else {
				// A selection may fall inside a passage, so this takes the last "par" starting at
				// or before it; for example, starts 0, 120 and 300 with position 150 select the
				// item at 120.
				for (index = items.size() - 1; index >= 0; index -= 1) {
					if (((MediaFragment) items.get(index)).tagName.equals("par")
							&& ((MediaFragment) items.get(index)).startPosition <= currentPosition) {
						return index;
					}
				}
			}
		} else {
			// Takes the first "par" after the first item with that SMIL index, skipping that item
			// itself.
			if (navPoint == 1) {
				for (int i = 0; i < items.size(); i += 1) {
					if (((MediaFragment) items.get(i)).smilIndex == navIndex) {
						index = findNextPar(i);
						// No "par" follows, so playback is reset and status 0 is reported before
						// returning -1.
						if (index >= items.size()) {
							index = -1;
							resetPlayer();
							notifyStatus(0);
						}
						return index;
					}
				}
			} else if (navPoint == 2) {
				return navIndex;
			}
		}
		return -1;
	}

	/**
	 * Returns items.size() rather than -1 when no later "par" exists, which callers test with >=
	 * items.size().
	 */
	private int findNextPar(int currentIndex){
		int index = currentIndex;
		while (true) {
			index += 1;
			if (index >= items.size()) {
				return items.size();
			}
			else if (((MediaFragment) items.get(index)).tagName.equals("par")) {
				break;
			}
		}
		return index;
	}

	/**
	 * Only moveToPrevious calls this, with 0, after stepping back past the first item.
	 */
	private void notifyPosition(int last) {
		if (layoutMode == 2
				&& ReflowBookOnePage.instance != null) {
			ReflowBookOnePage.instance.playMediaDelayed(last);
		} else if (layoutMode == 3
				&& ReflowBookTwoPage.currentInstance != null) {
			// nothing is sent for the two-page layout
		} else if (layoutMode == 4
				&& ReflowBookScrollPage.instance != null) {
			ReflowBookScrollPage.instance.requestNextPlayback(last);
		}
	}

	final void notifyStatus(int status) {
		if (layoutMode == 2
				&& ReflowBookOnePage.instance != null) {
			ReflowBookOnePage.instance.pauseMediaDelayed(status);
		} else if (layoutMode == 3
				&& ReflowBookTwoPage.currentInstance != null) {
			// nothing is sent for the two-page layout
		} else if (layoutMode == 4
				&& ReflowBookScrollPage.instance != null) {
			ReflowBookScrollPage.instance.requestPlayback(status);
		}
	}

	/**
	 * Returns false when stepping back runs past the first item. It then resets the player and
	 * sets playFromEnd, so the next thread starts from the last item.
	 */
	private boolean moveToPrevious() {
		boolean moved = true;
		currentIndex = findPreviousPar(currentIndex);
		if (currentIndex < 0) {
			playFromEnd = true;
			resetPlayer();
			moved = false;
			notifyPosition(0);
		} else {
			// Keeps stepping back while the found item is a page break, and stops at -1.
			if (skipPageBreaks) {
				while (true) {
					if (((MediaFragment) items.get(currentIndex)).epubType.equals("pagebreak")) {
						currentIndex = findPreviousPar(currentIndex);
						if (currentIndex < 0) {
							break;
						}
					} else {
						break;
					}
				}
			}
			if (currentIndex < 0) {
				playFromEnd = true;
				resetPlayer();
				notifyPosition(0);
				moved = false;
			} else {
				notifyPlayStarted();
			}
		}
		return moved;
	}

	/**
	 * Returns false at the end of the list after resetting the player and reporting status 0.
	 * PlaybackThread uses that result to end its loop.
	 */
	final boolean moveToNext() {
		boolean moved = true;
		currentIndex = findNextPar(currentIndex);
		// Also true for an empty list, because findNextPar returns items.size().
		if (currentIndex >= items.size()) {
			resetPlayer();
			moved = false;
			notifyStatus(0);
		} else {
			if (skipPageBreaks) {
				while (true) {
					if (((MediaFragment) items.get(currentIndex)).epubType.equals("pagebreak")) {
						currentIndex = findNextPar(currentIndex);
						if (currentIndex >= items.size()) {
							break;
						}
					} else {
						break;
					}
				}
			}
			if (currentIndex >= items.size()) {
				resetPlayer();
				moved = false;
				notifyStatus(0);
			} else {
				notifyPlayEnded();
			}
		}
		return moved;
	}

	private void notifyReset() {
		if (layoutMode == 2
				&& ReflowBookOnePage.instance != null) {
			ReflowBookOnePage.instance.resetPlaybackUi();
		} else if (layoutMode == 3
				&& ReflowBookTwoPage.currentInstance != null) {
			// nothing is sent for the two-page layout
		} else if (layoutMode == 4
				&& ReflowBookScrollPage.instance != null) {
			ReflowBookScrollPage.instance.stopMediaPlayback();
		}
	}

	private void notifyPlayStarted() {
		if (layoutMode == 2
				&& ReflowBookOnePage.instance != null) {
			ReflowBookOnePage.instance.clearPendingSelection();
		} else if (layoutMode == 3
				&& ReflowBookTwoPage.currentInstance != null) {
			// nothing is sent for the two-page layout
		} else if (layoutMode == 4
				&& ReflowBookScrollPage.instance != null) {
			ReflowBookScrollPage.instance.resetSelection();
		}
	}

	private void notifyPlayEnded() {
		if (layoutMode == 2
				&& ReflowBookOnePage.instance != null) {
			ReflowBookOnePage.instance.clearPendingNavigation();
		} else if (layoutMode == 3
				&& ReflowBookTwoPage.currentInstance != null) {
			// nothing is sent for the two-page layout
		} else if (layoutMode == 4
				&& ReflowBookScrollPage.instance != null) {
			ReflowBookScrollPage.instance.resetSelectionState();
		}
	}

	/**
	 * Acts as a toggle. If audio is playing, only paused is set and the thread calls pause()
	 * within about 100 ms. If paused, clearing the flag lets the thread resume. Otherwise a new
	 * thread starts once the previous one has ended. An empty list reports 1000 but still
	 * returns PLAYING.
	 */
	public PlaybackState play(int currentSelectionIndex, boolean selectedItem, int navIndex, int navPoint) {
		PlaybackState state = PlaybackState.PLAYING;
		// An empty list reports 1000 but still returns PLAYING.
		if (items.size() == 0) {
			notifyStatus(1000);
		} else if (embeddedMedia == true) {
			if (embeddedPaused == true) {
				sendTextAction(embeddedText, actionResume);
				embeddedPaused = (!embeddedPaused);
			} else {
				sendTextAction(embeddedText, actionPause);
				embeddedPaused = (!embeddedPaused);
				state = PlaybackState.PAUSED;
			}
		} else {
			// Only sets the flag; the thread calls player.pause() on its next pass.
			if (player != null && player.isPlaying()) {
				this.paused = true;
				state = PlaybackState.PAUSED;
				return state;
			} else {
				if (this.paused) {
					this.paused = false;
				} else {
					int itemIndex = findStartIndex(currentSelectionIndex, selectedItem, navIndex, navPoint);
					if (itemIndex == -1) {
						notifyStatus(1000);
						return state;
					}
					// A thread still alive (between clips, or just stopped) ends before the next one
					// starts, so one thread drives the player.
					if (playbackThread != null && playbackThread.isAlive()) {
						running = false;
						try {
							playbackThread.join();
						} catch (InterruptedException e) {
						}
					}
					// Resetting lastIndex makes the new thread treat its first item as forward
					// movement.
					lastIndex = -1;
					running = true;
					PlaybackThread thread = new PlaybackThread(this, itemIndex);
					thread.setDaemon(true);
					thread.start();
					playbackThread = thread;
				}
			}
		}
		return state;
	}

	/**
	 * Leaving embedded media sends action 1 and clears paused, so the step also applies then. When
	 * audio is paused, nothing moves.
	 */
	public void playPrevious() {
		if (embeddedMedia == true) {
			sendTextAction(embeddedText, actionPlay);
			paused = false;
			embeddedMedia = false;
		}
		if (paused == false) {
			seekRequested = true;
			moveToPrevious();
		}
	}

	public void playNext() {
		if (embeddedMedia == true) {
			sendTextAction(embeddedText, actionPlay);
			paused = false;
			embeddedMedia = false;
		}
		if (paused == false) {
			seekRequested = true;
			moveToNext();
		}
	}

	/**
	 * Stops the thread only through running, and does not wait for it; play() joins it before
	 * starting another. canSchedule decides whether the view is told to reset.
	 */
	public void stop(boolean canSchedule) {
		this.running = false;
		paused = false;
		this.lastIndex = -1;
		if (embeddedMedia == true) {
			embeddedMedia = false;
			sendTextAction(embeddedText, actionPlay);
		}
		resetPlayer();
		if (canSchedule)
			notifyReset();
	}

	/**
	 * Finds the closest enclosing item with epubType "glossary" and jumps to the first "par" at or
	 * after the next item at that depth, then returns true. If there is none, or while paused, it
	 * returns false; only the none case also resets and reports status 0.
	 */
	public boolean skipToNextGlossary() {
		boolean moveToNext = false;
		if (paused == false) {
			// Starting min one deeper than the current item lets the current item itself be tested
			// first.
			int min = (((MediaFragment) items.get(currentIndex)).depth + 1);
			int next = -1;
			// Walks back, taking each item shallower than any seen so far as the next ancestor.
			// For example, depths 1, 2, 3 walked from the depth-3 item test depth 3, then 2, then
			// 1.
			for (int i = currentIndex; i >= 0; i -= 1) {
				if (((MediaFragment) items.get(i)).depth < min) {
					if (((MediaFragment) items.get(i)).epubType.equals("glossary")) {
						next = ((MediaFragment) items.get(i)).depth;
						break;
					}
					min = ((MediaFragment) items.get(i)).depth;
				}
				// Depth 1 is the outermost level searched, so the walk stops there even if no
				// glossary was found.
				if (min == 1) {
					break;
				}
			}

			boolean matched = false;
			if (next != -1) {
				// Once an item at the glossary's depth appears, the first "par" from that point on
				// becomes current, and the thread seeks because seekRequested is set.
				for (int i = currentIndex + 1; i < items.size(); i += 1) {
					if (next == ((MediaFragment) items.get(i)).depth) {
						matched = true;
					}
					if (matched && ((MediaFragment) items.get(i)).tagName.equals("par")) {
						currentIndex = i;
						moveToNext = true;
						seekRequested = true;
						break;
					}
				}
			}
			if (moveToNext == false) {
				resetPlayer();
				notifyStatus(0);
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stops and resets only a playing player, so a paused player keeps its state. The empty text
	 * goes to the view either way.
	 */
	public void resetPlayer() {
		sendText("");
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
				player.reset();
			}
		}
	}

	/**
	 * Returns null rather than throwing when items is unset or currentIndex is out of range, as
	 * after stepping past either end.
	 */
	public MediaFragment getCurrentItem() {
		if (items != null && currentIndex >= 0 && currentIndex < items.size()) {
			return (MediaFragment)items.get(currentIndex);
		}
		return null;
	}

	/**
	 * Same bounds rule as getCurrentItem, returning -1 instead of null.
	 */
	public int getCurrentIndex() {
		if (items != null && currentIndex >= 0 && currentIndex < items.size()) {
			return currentIndex;
		}
		return -1;
	}

	/**
	 * Points player at the item's media, and the caller must seek and start it. Local sources go
	 * through the embedded MediaServer when a non-default resource loader is set.
	 */
	public void loadItem(int index){
		if (player != null && player.isPlaying()) {
			player.stop();
			player.reset();
		}
		String mediaLink = ((MediaFragment) items.get(index)).mediaSrc;
		if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT && !mediaLink.toLowerCase().startsWith("http://") && !mediaLink.toLowerCase().startsWith("https://")) {
			// Keeps what follows the marker directory and its separator; for example,
			// ".../<marker>/audio/c1.mp3" gives "audio/c1.mp3".
			String path = mediaLink.substring(mediaLink.indexOf("CalrovioDummy_Dir") + "CalrovioDummy_Dir".length() + 1);
			long fileSize = InternalEPubDataProvider.getInstance().getFileSize(path);
			// A zero size hands the path to the content listener and returns, so player stays the
			// previous, stopped instance.
			if (fileSize == 0) {				
				ContentListenerHolder.dispatchFile(path);
				return;
			}
			// Builds the local server URL, then URL-decodes it and normalizes it to NFC.
			mediaLink = ReaderUtil.normalizeNFC(Uri.decode("http://" + MediaServer.getHost() + ":" + MediaServer.getPort() + "/" + path));			
		}
		Uri mediaUri = FileUtil.parseUri(mediaLink);
		// The old player is released only after the new one is created, and it is released even if
		// creation failed.
		MediaPlayer previous = player;
		player = MediaPlayer.create(context, mediaUri);
		if (previous != null) {
			previous.release();
		}
		// MediaPlayer.create returns null on failure, and that failure is reported only in
		// bookmark mode with a listener registered.
		if (player == null) {
			if (AppConfig2.reportMediaErrors) {
				if (ReaderState.isBookmarkMode) {
					if (ContentListenerHolder.getListener() != null) {
						ContentListenerHolder.dispatchFile(mediaLink);
					}
				}
			}
		} else {
			player.setOnErrorListener(new PlayerErrorListener(this));
			player.setOnCompletionListener(new PlayerCompletionListener(this));
		}		
	}

	public void setStartPosition(int chapterIndex, int offset) {
		this.startChapter = chapterIndex;
		this.startOffset = offset;
	}

	/**
	 * The list is stored as given, not copied, so the thread sees any later change to it.
	 */
	public void setItems(ArrayList items) {
		this.items = items;
	}

	public void setSkipPageBreaks(boolean skipPageBreaks) {
		this.skipPageBreaks = skipPageBreaks;
	}

}
