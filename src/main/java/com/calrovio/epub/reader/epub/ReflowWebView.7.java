package com.calrovio.epub.reader.epub;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.View;

import com.calrovio.epub.lib.settings.RemoteNote;
import com.calrovio.epub.lib.settings.SyncBookmark;
import com.calrovio.epub.lib.settings.SyncHighlight;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.ReaderState2;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.curl.Reflow_CurlView;
import com.calrovio.epub.reader.database.BookStore2;
import com.calrovio.epub.reader.database.NoteStore;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpineDao;
import com.calrovio.epub.reader.highlight.ActionCallback;
import com.calrovio.epub.reader.highlight.DismissCallback;
import com.calrovio.epub.reader.highlight.DragListener;
import com.calrovio.epub.reader.highlight.DropTarget;
import com.calrovio.epub.reader.highlight.HighlightManager;
import com.calrovio.epub.reader.highlight.MenuDismissListener;
import com.calrovio.epub.reader.highlight.PenLayer;
import com.calrovio.epub.reader.highlight.PenMenu;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.AnnotationSegment;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.FileInfo;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.opf.RecordList;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.ReaderUtil;
import java.util.ArrayList;

public final class ReflowWebView extends ReflowWebViewBase implements View.OnLongClickListener, View.OnTouchListener, DragListener, ActionCallback, DismissCallback, MenuDismissListener {
	boolean stateFlag;
	public boolean inputDisabled = false;
    public BookInfo pageState2 = new BookInfo();
	public int currentSpineIndex = -1;
	public ArrayList pageList = new ArrayList();
	private SpineDao contentLoader = null;
	private BookStore2 annotationEditor = null;
    NoteStore bookmarkStore = null;
    public HighlightManager highlightManager = null;
    public ArrayList annotationItems = new ArrayList();
    public ArrayList bookmarkList = new ArrayList();
	AnnotationRecord currentPageInfo = null;
	public int displayMode;
	public boolean interactive = true;
	public boolean isReflowMode = false;
	public Reflow_CurlView curlView;

	public boolean pageTurnPending;
	boolean hasMediaOverlay;
	public PenMenu highlightHandler2;
	public boolean hasScrolled;
	public Bitmap snapshotBitmap;
	Paint paint;
	public int highlightColor;
	public boolean firstLoadPending;
    private int currentPageState;
	public boolean isBusy2;
	public String currentAnchor;
	public int pageCount;
	public ArrayList pendingHighlights;
    private int dotRowTop;
    private int dotRowBottom;

	public float pixelScale;
	String cfiRoot;
	int cfiIndex;
	int cfiOffset;
	String cfiSuffix;

	public final Handler uiHandler;
	boolean pendingTwoPage;
 	boolean isFirstLayoutDone;
	boolean dragHandlePending;
 	
	/**
	 * Calls removeMediaOverlay once per pending flag. Repeated calls do nothing until the flag is
	 * set again.
	 */
	public void resetDragHandle() {
		if (dragHandlePending == true) {
			dragHandlePending = false;
			removeMediaOverlay();
		}
	}

    /**
     * Ignored while input is disabled. Coordinates are rounded up before the native call.
     */
    public void onDoubleTapAt(float x, float y) {
        if (this.inputDisabled) {
            return;
        }
        this.pageTurnPending = false;
        jniCalrovioActionOnDoubleClick(this.webView, FloatMath.ceil(x), FloatMath.ceil(y));
    }

	public void applyPageLayout(int mode) {
		initSelectionHandles(context, mode);
	}

	/**
	 * The scroll state is stored first. While ReaderFlags.busy is set, direction 0 posts 1301 and
	 * direction 1 posts 1302, both with arg1 0; any other direction posts nothing. Mode 2 falls
	 * back to the default mode only when neither busy nor locked is set.
	 */
	public void applyScrollMode(int scrollState, int mode) {
		currentPageState = scrollState;
		if (ReaderFlags.busy == true) {
			Message msg;
			if (ReaderFlags.direction == 0) {
				msg = uiHandler.obtainMessage(1301);
				msg.arg1 = 0;
				uiHandler.sendMessage(msg);
			} else if (ReaderFlags.direction == 1) {
				msg = uiHandler.obtainMessage(1302);
				msg.arg1 = 0;
				uiHandler.sendMessage(msg);
			}
			if (scrollState == 1 || scrollState == 2) {
				consumeHighlightReset();
			}
		}
		if (mode == 2 && ReaderFlags.busy == false && ReaderFlags.locked == false) {
			applyDefaultMode();
		}
	}

	@Override
	public void onAction(int from, int to, String memo) {
        sendStateEventFour();
        openMemo(from, to, false, this.bookmarkStore.resolve(memo), memo);
	}

	/**
	 * A non-empty pageName is stored as the CFI of a new record and navigation is left to the
	 * controller, so none of the scroll math below runs. An empty pageName forces resetPosition.
	 * pageName must not be null.
	 */
	public void flipToPage(int fromPage, int toPage, String pageName, boolean resetPosition, int flag) {
		if (!resetPosition) {
            if (pageName.equals("")) {
                resetPosition = true;
            } else {
                this.pageState2.pageIndex = toPage;
                this.currentPageInfo = new AnnotationRecord();
                this.currentPageInfo.cfi = pageName;
                applyHighlightPosition(0);
                this.readerController.navigate(0);
                return;
            }
		}
        if (resetPosition) {
            this.pageState2.pageIndex = fromPage;
        }
		// The result is an offset handed to the UI handler, not an absolute position. Outside page
		// config 4, moving forward gives a negative offset and moving back a positive one: width
		// 400 at scale 1.5 gives -600 from page 2 to 3, and 1200 from page 3 to 1.
		float targetScroll = 0;
		if (fromPage == toPage) {
			if (PreferenceStore.getPageConfig(context) == 4
					&& pageState2.writingMode != 3) {
                if (this.pageState2.writingMode == 3) {
                    targetScroll = (float) (this.htmlUnitWidth * (fromPage - 1) * this.pixelScale);
                } else {
                    targetScroll = (float) (this.htmlUnitHeight * (fromPage - 1) * this.pixelScale);
                }
			}
			// Staying on the same page with flag 0 outside display mode 4 posts no scroll. It only
			// raises message 305 or 306 where they apply and then calls navigate(16).
			if (flag == 0 && this.readerController.getDisplayMode() != 4) {
				if (this.currentPageInfo != null
						&& this.currentPageInfo.kind == 2) {
                    this.uiHandler.sendEmptyMessage(305);
				}
				if (displayMode == 7) {
                    this.uiHandler.sendEmptyMessage(306);
				}
                this.readerController.navigate(16, "", false);
				return;
			}
        } else if (fromPage < toPage) {
			if (PreferenceStore.getPageConfig(context) == 4
					&& pageState2.writingMode != 3) {
                if (this.pageState2.writingMode == 3) {
                    targetScroll = (float) (this.htmlUnitWidth * (fromPage - 1) * this.pixelScale);
                } else {
                    targetScroll = (float) (this.htmlUnitHeight * (fromPage - 1) * this.pixelScale);
                }
			} else {
                if (this.pageState2.writingMode == 3) {
                    targetScroll = (float) (this.htmlUnitHeight * (toPage - fromPage) * -1 * this.pixelScale);
                } else {
                    targetScroll = (float) (this.htmlUnitWidth * (toPage - fromPage) * -1 * this.pixelScale);
                }
			}
        } else if (fromPage > toPage) {
			if (PreferenceStore.getPageConfig(context) == 4
					&& pageState2.writingMode != 3) {
                if (this.pageState2.writingMode == 3) {
                    targetScroll =  (float) (this.htmlUnitWidth * (fromPage - 1) * this.pixelScale);
                } else {
                    targetScroll =  (float) (this.htmlUnitHeight * (fromPage - 1) * this.pixelScale);
                }
			} else {
                if (this.pageState2.writingMode == 3) {
                    targetScroll = (float) (this.htmlUnitHeight * (fromPage - toPage) * this.pixelScale);
                } else {
                    targetScroll = (float) (this.htmlUnitWidth * (fromPage - toPage) * this.pixelScale);
                }
			}
		}
        // The offset is truncated to int for one argument and kept whole for the other, so -600.6
        // becomes -600.
        ReflowPosition newPosition = new ReflowPosition(this, (int) targetScroll, targetScroll);
        Message msg = this.uiHandler.obtainMessage(302);
		msg.obj = newPosition;
        this.uiHandler.sendMessage(msg);
	}

	/**
	 * Clamps a scroll request to the current spine item and sets pageIndex when either end is hit.
	 * A spine item with zero pages returns before anything changes, including hasScrolled.
	 */
	public void scrollToFlipPoint(ReflowPosition position) {
		int pageCount = getSpineTotalPage();
		if (pageCount == 0 ) {
			return;
		}
		hasScrolled = false;
		int scrollX = webView.getScrollX();
		int scrollY = webView.getScrollY();
		// The highest offset is one page short of the total: height 600, 5 pages and scale 2 give
		// 4800.
		int maxScrollX = (int) (htmlUnitWidth * (pageCount - 1) * pixelScale);
		int maxScrollY = (int) (htmlUnitHeight * (pageCount - 1) * pixelScale);
		int adjustedX;
		int adjustedY;
		// Display mode 4 takes the offset as absolute. Every other mode adds it to the current
		// scroll.
		if (readerController.getDisplayMode() == 4) {
			adjustedX = position.pageIndex;
			adjustedY = position.pageIndex;
		} else {
			adjustedX = position.pageIndex + scrollX;
			adjustedY = position.pageIndex + scrollY;
		}
		if (PreferenceStore.getPageConfig(context) == 4
				&& pageState2.writingMode != 3) {
				if (pageState2.writingMode == 3) {
	                if (adjustedX < 0) {
	                    pageState2.pageIndex = 1;
	                    webView.scrollTo(0, 0);
	                    } else if (adjustedX > maxScrollX) {
	                    pageState2.pageIndex = pageCount;
	                    webView.scrollTo((int) maxScrollX, 0);
	                    } else {
	                    	webView.scrollTo(adjustedX, 0);
	                }
				} else {
					if (adjustedY < 0) {
	                    pageState2.pageIndex = 1;
	                    webView.scrollTo(0, 0);
	                    } else if (adjustedY > maxScrollY) {
	                    if (maxScrollY < 0) {
	                    	maxScrollY = 0;
	                    }
	                    pageState2.pageIndex = pageCount;
	                    webView.scrollTo(0, (int) maxScrollY);
	                    } else {
	                    	float contentHeight = getContentHeight() * getScale();
	                    	float targetY = scrollY + position.zoomLevel;
	                    	float pageHeight = htmlUnitHeight * pixelScale;
	                    	// Keep the last page from scrolling past the end of the content
	                    	if (contentHeight - targetY < pageHeight) {
	                        	// Content 5000, page 1200 and target 4000 leave 1000, which is
	                        	// less than a page, so the view scrolls to 3800. Content shorter
	                        	// than one page pins the view to 0.
	                        	if ((contentHeight - pageHeight) < 0) {
	                        		adjustedY = 0;
	                        	} else {
	                        		adjustedY = (int) (contentHeight - pageHeight);
	                        	}
	                        	webView.scrollTo(0, adjustedY);
	                    	} else {
	                        	if (adjustedY < 0) {
	                        		adjustedY = 0;
	                        	}
	                        	webView.scrollTo(0, adjustedY);
	                    	}
	                    }
	            }
			} else {
                if (this.pageState2.writingMode == 3) {
                    if (adjustedY < 0) {
                        this.pageState2.pageIndex = 1;
                        this.webView.scrollTo(0, 0);
                    } else if (adjustedY > maxScrollY) {
                        this.pageState2.pageIndex = pageCount;
                        this.webView.scrollTo(0, maxScrollY);
                    } else {
                        this.webView.scrollTo(0, adjustedY);
                    }
                } else {
                    if (adjustedX < 0) {
                        this.pageState2.pageIndex = 1;
                        this.webView.scrollTo(0, 0);
                    } else if (adjustedX > maxScrollX) {
                        this.pageState2.pageIndex = pageCount;
                        this.webView.scrollTo(maxScrollX, 0);
                    } else {
                        this.webView.scrollTo(adjustedX, 0);
                    }
                }
		}
        // Only the first load after a layout waits 1000 ms before message 303, because the flag is
        // cleared here. Later flips wait 100 ms.
        if (this.firstLoadPending) {
            this.firstLoadPending = false;
            this.uiHandler.sendEmptyMessageDelayed(303, 1000);
        } else {
	        this.uiHandler.sendEmptyMessageDelayed(303, 100);
        }
	}

	/**
	 * Drops the bookmark marker before switching page info. setPageInfoAndMode below does not.
	 */
	public void setCurrentPageInfo(AnnotationRecord pageInfo) {
        this.highlightManager.removeBookmark();
		currentPageInfo = pageInfo;
		applyHighlightPosition(0);
	}

	public void setPageInfoAndMode(AnnotationRecord pageInfo, int displayMode) {
		this.displayMode = displayMode;
		currentPageInfo = pageInfo;
		applyHighlightPosition(0);
	}

	public void loadPositionList(BookInfo pageState) {
        this.pageList.clear();
        this.contentLoader.loadSpineItemsInto(this.pageList, (BookInfo) pageState);
	}

	/**
	 * Sets pageState2 from cloneBookInfo and reloads the spine list, but opens no item, unlike the
	 * variants below.
	 */
	public void loadPosition(BookInfo pageState, int displayMode) {
		pageState2 = ReaderUtil.cloneBookInfo(pageState);
		this.displayMode = displayMode;
		loadPositionList(pageState);
	}

	/**
	 * Starts at page 1 of pageState2.spineIndex. The item opens only when the spine list is
	 * non-empty.
	 */
	public void loadPositionWithPage(BookInfo pageState, AnnotationRecord pageInfo, int displayMode) {
		pageState2 =  ReaderUtil.cloneBookInfo(pageState);
		this.displayMode = displayMode;
        this.highlightManager.removeBookmark();
		this.pageState2.pageIndex = 1;
		currentPageInfo = pageInfo;
		loadPositionList(pageState);
		if (pageList.size() > 0 ) {
			openSpineItem(pageState2.spineIndex);
		}
	}
	
	public void loadPositionWithName(BookInfo pageState, String resourceName, int displayMode) {
		pageState2 =  ReaderUtil.cloneBookInfo(pageState);
		this.displayMode = displayMode;
		this.pageState2.pageIndex = 1;
		currentPageInfo = new AnnotationRecord();
		currentPageInfo.cfi = resourceName;
		loadPositionList(pageState);
		if (pageList.size() > 0) {
			openSpineItem(pageState2.spineIndex);
		}
	}

	public void loadPositionWithCfi(BookInfo pageState, String cfiRoot, int cfiIndex, int cfiOffset, String cfiSuffix, int displayMode) {
		pageState2 =  ReaderUtil.cloneBookInfo(pageState);
		this.displayMode = displayMode;
		this.pageState2.pageIndex = 1;
		this.cfiRoot = cfiRoot;
		this.cfiIndex = cfiIndex;
		this.cfiOffset = cfiOffset;
		this.cfiSuffix = cfiSuffix;
		loadPositionList(pageState);
		if (pageList.size() > 0) {
			openSpineItem(pageState2.spineIndex);
		}
	}

	public void reloadPosition(BookInfo pageState, boolean hasPage) {
		if((hasMediaOverlay == true && readerController.getDisplayMode() == 2)) {
			webView.scrollTo( webView.getScrollX() + 10,  webView.getScrollY() + 10);
		}
		pendingLayout();
        this.pageState2.orientation = DeviceUtils.getOrientationBySize(this.context);
		loadPositionList(pageState);
		// Display mode 2 defers its relayout through pendingTwoPage. Display mode 4 with a media
		// overlay sends 2012 at once instead.
		if (this.readerController.getDisplayMode() == 2) {
			this.pendingTwoPage = true;
        } else if (this.hasMediaOverlay && this.readerController.getDisplayMode() == 4) {
            this.isFirstLayoutDone = true;
            this.uiHandler.sendEmptyMessage(2012);
		}
	}
	
	/**
	 * With sync in night mode, a note whose key already exists in the same spine item is skipped
	 * without any change.
	 */
	public void saveHighlightNote(FileInfo annotation) {
		if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
			int size = this.annotationItems.size();
			for (int i = 0; i < size; i++) {
                if (((BookmarkItem) this.annotationItems.get(i)).spineIndex == this.pageState2.spineIndex && ((BookmarkItem) this.annotationItems.get(i)).annotationKey.equals(annotation.annotationKey)) {
                    return;
                }
            }
		}
		String text = annotation.text;
		if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
			// A positive charLimit caps the stored text: a limit of 100 on a 250-character text
			// keeps the first 100. Zero or less means no cap.
			int remaining = ReaderSession.getReaderInfo().info.charLimit;
			if (remaining > 0
					&& remaining < text.length()) {
                text = text.substring(0, remaining);
			}
		}
        sendPositionEvent();
		// One timestamp is shared by the page URL, the local item and the remote note, so all
		// three agree.
		String timestamp = ReaderUtil.currentTimestampUtc();
		// pageList must hold an entry at the current spineIndex, or get throws.
		String memo = this.annotationEditor.buildPageUrl(this.pageState2, text, annotation.cfi, timestamp, ((SpineItem) this.pageList.get(this.pageState2.spineIndex)).path, ((SpineItem) this.pageList.get(this.pageState2.spineIndex)).title, annotation.annotationKey);
		// The list is cleared before the add, so afterwards it holds only this note.
		this.annotationItems.clear();
		BookmarkItem item = new BookmarkItem();
		item.bookId = this.pageState2.bookId;
		item.bookPath = this.pageState2.bookPath;
		item.bookName = this.pageState2.bookName;
		item.spineIndex = this.pageState2.spineIndex;
		item.timestamp = timestamp;
		item.pageUrl = memo;
		item.text = text;
		item.annotationKey = annotation.annotationKey;
		this.annotationItems.add(item);
		if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
            if (SyncRegistry.syncTarget != null) {
            	// The CFI is read as four rows, string, number, string, number, and passed to the
            	// record format in that order.
            	RecordList cfiData = new RecordList(annotation.cfi);
				String cfiRoot = cfiData.getRow(0).asString();
                int _cfiIndex = (int) cfiData.getRow(1).asNumber(0);
                String cfiOffset = cfiData.getRow(2).asString();
                int _cfiOffset = (int) cfiData.getRow(3).asNumber(0);
                String annotationUrl = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.strikeKind, pageState2.spineIndex, cfiRoot, _cfiIndex, cfiOffset, _cfiOffset, annotation.annotationKey);
				RemoteNote remoteNote = new RemoteNote(annotationUrl, timestamp, memo, text);
				SyncRegistry.syncTarget.add(remoteNote);
			}
            if (SyncRegistry.accountSyncer != null) {
                notifyMediaPlayback(true);
            }
		}
	}
	
	@Override
	public void onDragStart(DropTarget target, Object object, int pos) {}
	
	public void setHighlightColor(String annotationKey, int color) {
		int pos = this.indexOfPenLayer(annotationKey);
		if (pos != -1) {
			((PenLayer) this.highlightManager.layers.get(pos)).highlightStyle = color;
			// With a snapshot bitmap, each segment's cached pen image is dropped and the view is
			// invalidated so the new color is drawn. Otherwise the layer recolors itself.
			// highlightColor changes only when the key is found.
			if (this.snapshotBitmap != null) {
				int rectCount = ((PenLayer) this.highlightManager.layers.get(pos)).highlightRects.size();
				for (int i = 0; i < rectCount; i++) {
					((AnnotationSegment) ((PenLayer) this.highlightManager.layers.get(pos)).highlightRects.get(i)).penCache = null;
				}
				this.webView.invalidate();
			} else {
				((PenLayer) this.highlightManager.layers.get(pos)).updatePenColors();
			}
			this.highlightColor = color;
		}
	}

	/**
	 * The CFI parts are kept in fields before the native position lookup.
	 */
	public void storeCfiPosition(String cfiRoot, int cfiIndex, int cfiOffset, String cfiSuffix, int pageIndex) {
		this.cfiRoot = cfiRoot;
		this.cfiIndex = cfiIndex;
		this.cfiOffset = cfiOffset;
		this.cfiSuffix = cfiSuffix;
        jniFindCFIIndexRealPosition(this.webView, pageIndex, this.pageState2.writingMode, this.readerController.getDisplayMode(), cfiRoot, cfiIndex, cfiOffset, cfiSuffix);
	}

	/**
	 * Handles a tap by its position. tapInfo is either the literal move_prev or move_next, or a
	 * pair of numbers parsed from its start and end. Nothing happens while isBusy2 is set.
	 */
	public void handleTapZone(String tapInfo, int layoutKind, boolean allowScroll) {
		if (isBusy2 == false) {
			int spineIndex = -1;
			int tapY = -1;
			if (PreferenceStore.getPageConfig(context) == 4
					&& pageState2.writingMode != 3) {
				int scrollY = webView.getScrollY();
				if (tapInfo.equals("move_prev")) {
					if (scrollY == 0) {
                        this.readerController.goPrevious(false);
                        return;
                    }
					// Steps back by the screens already scrolled, less one. scrollY 3000 in a 1000
					// px view subtracts 2 before movePrevPage. Integer division drops partial
					// screens.
					this.pageState2.pageIndex -= (scrollY / getWebViewHeight()) - 1;
					this.readerController.movePrevPage();
					webView.scrollTo(0, 0);
					return;
				} else if (tapInfo.equals("move_next")) {
					// The compare is exact, so being one pixel short of this bottom offset stays
					// inside the item instead of going to the next one.
					int maxScrollY = (int) (getContentHeight() * getScale()) - getHeight();
					if (scrollY == maxScrollY) {
                        this.readerController.goNext(false);
                        return;
                    }
					this.pageState2.pageIndex += ((maxScrollY - scrollY) / getWebViewHeight()) - 1;
                    this.readerController.moveNextPage();
					webView.scrollTo(0, maxScrollY);
					return;
				}
			}
			spineIndex = ReaderUtil.parseLeadingInt(tapInfo);
			tapY = ReaderUtil.parseTrailingInt(tapInfo);
			float adjustedScrollY = tapY * pixelScale;
			// The side zones are the outer quarters of the width, using integer division. Width
			// 800 gives left below 200 and right above 600. Taps between them never turn a page.
			int leftZone = htmlUnitWidth / 4 * 1;
			int rightZone = htmlUnitWidth / 4 * 3;
			int unusedZone = (int) (htmlUnitHeight / 9);
			// Taps in the top ninth of htmlUnitHeight (100 for 900) are handled as menu taps only
			// and never turn a page.
			if (tapY < unusedZone) {
	                sendStateEventFive();
	                if (pendingHighlights.size() > 0 && readerController.hasSmilElements()) {
	                	requestClickedSmilElement();
                        return;
	                }
	                return;
			}
            // For currentSpineIndex 10 and up, unless layoutKind is 1, one side zone is taken as a
            // menu tap instead of a page turn. Which side depends on whether the value is below
            // 20. Writing modes 2 and 3 use the opposite side from the others.
            if (this.currentSpineIndex >= 10 && layoutKind != 1) {
                if (this.pageState2.writingMode == 3 || this.pageState2.writingMode == 2) {
                    if (this.currentSpineIndex < 20) {
                        if (spineIndex < leftZone) {
                            sendStateEventFive();
                            if (this.pendingHighlights.size() > 0 && this.readerController.hasSmilElements()) {
                                requestClickedSmilElement();
                            }
                            return;
                        }
                    } else {
                        if (spineIndex > rightZone) {
                            sendStateEventFive();
                            if (this.pendingHighlights.size() > 0 && this.readerController.hasSmilElements()) {
                                requestClickedSmilElement();
                            }
                            return;
                        }
                    }
                } else if (this.currentSpineIndex < 20) {
                    if (spineIndex > rightZone) {
                        sendStateEventFive();
                        if (this.pendingHighlights.size() > 0 && this.readerController.hasSmilElements()) {
                            requestClickedSmilElement();
                        }
                        return;
                    }
                } else {
                    if (spineIndex < leftZone) {
                        sendStateEventFive();
                        if (this.pendingHighlights.size() > 0 && this.readerController.hasSmilElements()) {
                            requestClickedSmilElement();
                        }
                        return;
                    }
                }
            }
			// With page config 4 outside writing mode 3, the side zones do nothing here. Paging in
			// that setup goes only through move_prev and move_next above.
			if (spineIndex < leftZone) {
				if (PreferenceStore.getPageConfig(context) == 4
						&& pageState2.writingMode != 3) {
				} else {
					boolean warningMode = false;
					// A tap above dotRowTop reverses the direction. This applies only when sync in
					// night mode is off or the reader info flag is set. The compare uses the tap Y
					// scaled by pixelScale.
					if ((!(AppConfig2.syncEnabled && ReaderState.isNightMode)
							|| (ReaderSession.getReaderInfo() != null && ReaderSession.getReaderInfo().info.flag == true))
									&& adjustedScrollY < dotRowTop) {
						warningMode = true;
					}
                    sendStateEventFour();
					// In writing modes 2 and 3 the left zone means next, and in all other modes it
					// means previous. The reversal above flips this.
					if (pageState2.writingMode == 3) {
						if (warningMode == false) {
	                        ReaderFlags.direction = 1;
	                        } else {
	                        ReaderFlags.direction = 0;
	                    }
					} else if (pageState2.writingMode == 2) {
						if (warningMode == false) {
	                        ReaderFlags.direction = 1;
	                        } else {
	                        ReaderFlags.direction = 0;
	                    }
					} else {
						if (warningMode == false) {
	                        ReaderFlags.direction = 0;
	                        } else {
	                        ReaderFlags.direction = 1;
	                    }
					}
					// While busy or locked, the turn happens at once and the animated path is
					// skipped.
					if (ReaderFlags.busy == true || ReaderFlags.locked == true) {
						if (ReaderFlags.direction == 0) {
                            readerController.goPrevious(false);
                        } else if (ReaderFlags.direction == 1) {
                            readerController.goNext(false);
                        }
						return;
					} else if (AppConfig.enabled == true && ReaderFlags.direction != -1
							&& readerController.getDisplayMode() != 4 && allowScroll) {
						// The animated path swaps postLayoutUpdate and postSizeUpdate for
						// right-to-left books. Direction 0 maps to postSizeUpdate only for
						// left-to-right books.
						if (ReaderFlags.direction == 0) {
                            if (readerController.isRightToLeft()) {
                                postLayoutUpdate();
                            } else {
                                postSizeUpdate();
                            }
                        } else if (ReaderFlags.direction == 1) {
                            if (readerController.isRightToLeft()) {
                                postSizeUpdate();
                            } else {
                                postLayoutUpdate();
                            }
                        }
					} else {
						if (ReaderFlags.direction == 0) {
                            readerController.goPrevious(false);
                        } else if (ReaderFlags.direction == 1) {
                            readerController.goNext(false);
                        }
					}
					return;
				}
			} else if (spineIndex > rightZone) {
				if (PreferenceStore.getPageConfig(context) == 4
						&& pageState2.writingMode != 3) {
				} else {
					// This mirrors the left zone but uses dotRowBottom. In writing modes 2 and 3
					// the right zone means previous, and in all other modes it means next.
					boolean readWarningMode = false;
					if ((!(AppConfig2.syncEnabled && ReaderState.isNightMode)
							|| (ReaderSession.getReaderInfo() != null && ReaderSession.getReaderInfo().info.flag == true))
									&& adjustedScrollY < dotRowBottom) {
						readWarningMode = true;
					}
                    sendStateEventFour();
                    if (pageState2.writingMode == 3) {
						if (readWarningMode == false) {
	                        ReaderFlags.direction = 0;
	                        } else {
	                        ReaderFlags.direction = 1;
	                    }
					} else if (pageState2.writingMode == 2) {
						if (readWarningMode == false) {
	                        ReaderFlags.direction = 0;
	                        } else {
	                        ReaderFlags.direction = 1;
	                    }
					} else {
						if (readWarningMode == false) {
	                        ReaderFlags.direction = 1;
	                        } else {
	                        ReaderFlags.direction = 0;
	                    }
					}
					if (ReaderFlags.busy == true || ReaderFlags.locked == true) {
						if (ReaderFlags.direction == 0) {
                            readerController.goPrevious(false);
                        } else if (ReaderFlags.direction == 1) {
                            readerController.goNext(false);
                        }
						return;
					}
					if (AppConfig.enabled == true
							&& ReaderFlags.direction != -1
							&& readerController.getDisplayMode() != 4
							&& allowScroll) {
						if (ReaderFlags.direction == 0) {
                            if (readerController.isRightToLeft()) {
                                postLayoutUpdate();
                            } else {
                                postSizeUpdate();
                            }
                        } else if (ReaderFlags.direction == 1) {
                            if (readerController.isRightToLeft()) {
                                postSizeUpdate();
                            } else {
                                postLayoutUpdate();
                            }
                        }
					} else {
						if (ReaderFlags.direction == 0) {
                            readerController.goPrevious(false);
                        } else if (ReaderFlags.direction == 1) {
                            readerController.goNext(false);
                        }
					}
					return;
				}
			} else {
                sendStateEventFive();
                if (this.pendingHighlights.size() > 0 && this.readerController.hasSmilElements()) {
                    requestClickedSmilElement();
                }
			}
		}
	}

	/**
	 * An empty memo sets kind and drawMode to 0, and any other text sets them to 1. memo must not
	 * be null.
	 */
	public void setHighlightNote(String annotationKey, String memo, boolean isFromMenu) {
        String text;
        boolean removePen;
        int pos;
        if (memo.isEmpty()) {
            text = memo;
            removePen = true;
        } else {
            removePen = false;
            text = memo;
        }
        this.bookmarkStore.updateMemo(annotationKey, text);
        boolean addBookmark = false;
        pos = findHighlightIndexByKey(annotationKey);
        if (pos != -1) {
            // addBookmark becomes true when the entry had kind 0 before this change. The pen layer
            // check below can also set it to true, but never back to false.
            if (((AnnotationRecord) this.bookmarkList.get(pos)).kind == 0) {
                addBookmark = true;
            } else {
                addBookmark = false;
            }
            ((AnnotationRecord) this.bookmarkList.get(pos)).kind = removePen ? 0 : 1;
            ((AnnotationRecord) this.bookmarkList.get(pos)).memo = text;
        }
        pos = indexOfPenLayer(annotationKey);
        if (pos != -1) {
            if (((PenLayer) this.highlightManager.layers.get(pos)).drawMode == 0) {
                addBookmark = true;
            }
            ((PenLayer) this.highlightManager.layers.get(pos)).drawMode = removePen ? 0 : 1;
        }
        postInvalidate();
        if (isFromMenu) {
            this.readerController.updateNote(this.webView, annotationKey, text);
        }
        // When addBookmark holds, the bookmark entry is removed and the highlight is added.
        // Otherwise an empty memo removes the highlight and adds the bookmark back, and any other
        // text updates the highlight in place. addBookmark is checked first, so when both flags
        // hold the add branch wins.
        if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.syncTarget != null) {
            AnnotationRecord bookmarkRecord = this.bookmarkStore.find(this.pageState2, ReaderState2.contentPath);
            if (bookmarkRecord.memo.length() > 0) {
                bookmarkRecord.kind = 1;
            }
            SyncBookmark syncBookmark = null;
            // syncBookmark stays null unless one of the two flags is set, and it is used only
            // under those flags.
            if (addBookmark || removePen) {
                String bookmarkUrl = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.highlightKind, this.pageState2.spineIndex, bookmarkRecord.cfi, bookmarkRecord.cfiIndex, bookmarkRecord.cfiRoot, bookmarkRecord.cfiOffset, bookmarkRecord.cfiSuffix);
                syncBookmark = new SyncBookmark(bookmarkUrl, bookmarkRecord.bookId, bookmarkRecord.spineIndex, bookmarkRecord.bookPath, bookmarkRecord.bookName);
            }
            if (addBookmark) {
                SyncRegistry.syncTarget.remove(syncBookmark);
            }
            String highlightUrl = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.underlineKind, this.pageState2.spineIndex, bookmarkRecord.cfi, bookmarkRecord.cfiIndex, bookmarkRecord.cfiRoot, bookmarkRecord.cfiOffset, bookmarkRecord.cfiSuffix);
            SyncHighlight syncHighlight = new SyncHighlight(highlightUrl, bookmarkRecord.bookId, bookmarkRecord.spineIndex,
                    bookmarkRecord.bookPath, bookmarkRecord.bookName, text);
            if (addBookmark) {
                SyncRegistry.syncTarget.add(syncHighlight);
            } else if (removePen) {
                SyncRegistry.syncTarget.remove(syncHighlight);
                SyncRegistry.syncTarget.add(syncBookmark);
            } else {
                SyncRegistry.syncTarget.update(syncHighlight);
            }
        }
	}

}
