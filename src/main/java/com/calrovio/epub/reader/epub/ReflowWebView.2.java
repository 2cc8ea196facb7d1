package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.ReaderState2;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.config.ReaderFlags;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.highlight.ActionCallback;
import com.calrovio.epub.reader.highlight.DismissCallback;
import com.calrovio.epub.reader.highlight.DragLayer;
import com.calrovio.epub.reader.highlight.DragListener;
import com.calrovio.epub.reader.highlight.HighlightActionListener;
import com.calrovio.epub.reader.highlight.HighlightDragController;
import com.calrovio.epub.reader.highlight.HighlightManager;
import com.calrovio.epub.reader.highlight.MenuDismissListener;
import com.calrovio.epub.reader.highlight.PenLayer;
import com.calrovio.epub.reader.highlight.PenMenu;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.AnnotationMessage;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.AnnotationSegment;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.FileInfo;
import com.calrovio.epub.reader.model.PageLayoutInfo;
import com.calrovio.epub.reader.model.ResourceItem;
import com.calrovio.epub.reader.model.SwipeDetector;
import com.calrovio.epub.reader.opf.RecordList;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.MimeTypes;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

public final class ReflowWebView extends ReflowWebViewBase 
implements View.OnLongClickListener, View.OnTouchListener, DragListener, ActionCallback, DismissCallback,
MenuDismissListener {
	public boolean isBusy;
	
	/** A snapshot of the page, used to render highlights */
    public Bitmap snapshotBitmap;
    
    public int pageCount;
    
    boolean isInvalidated;
    
    public static int pageCount2 = 1;

    public String bookDir;
    public String bookFileName;
    public String bookFilePath;
	
	public int cssIndex;
	private boolean flagK;
	  
    String pageText;
    public String currentAnchor;
    boolean dragHandlePending;
    public HighlightActionListener selectionCallback;
    private Handler highlightHandler;
    private Handler memoHandler;
    
    ArrayList selectionRects;
    
    public final Handler uiHandler;
    
    public float pixelScale;
    
    /** Color of the dashed border drawn around marked areas */
    private int highlightColor2;
    
    public boolean isSwipeDisabled;
    
    public boolean isPageReady = true;
    
    public boolean stateEnabled = true;
    
    int savedPosition;
    
    int layoutPosition;
    
    public boolean containsSearchText;
    
    boolean flagP;
    
    boolean flagT;
    
    SwipeDetector gestureState;
    
    public boolean pageTurnPending;
    
    public boolean snapshotResetPending;
    
    DragLayer dragLayer;
    private HighlightDragController dragController;
    
    private ImageView leftPageImage;
    private ImageView endHandleView;
    
    public PenMenu highlightHandler2;
    int totalPages;
	
    float lastTouchX;
    float lastTouchY;
    
	Paint underlinePaint;
    Paint strikePaint;
    
    public int currentSpineIndex = -1;
	public ArrayList pageList = new ArrayList();
	
	public HighlightManager highlightManager = null;
	public ArrayList annotationList = new ArrayList();
	public PageLayoutInfo layoutState = new PageLayoutInfo();
	
	public boolean isReflowMode = false;
	
	public boolean inputDisabled = false;
    
	public BookInfo pageState2 = new BookInfo();
	  
	private void initSelectionHandles(Context context, int layoutDirection) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// 3 = vertical layout, 2 = right-to-left layout
		if (layoutDirection == 3) {
    	    dragLayer = (DragLayer) inflater.inflate(R.layout.selection_drag_layer_vertical, null);
		} else if (layoutDirection == 2) { 
    	    dragLayer = (DragLayer) inflater.inflate(R.layout.selection_drag_layer_rtl, null);
		} else {
    	    dragLayer = (DragLayer) inflater.inflate(R.layout.selection_drag_layer, null);
		}
    	    
        // Drag controller
        dragController = new HighlightDragController(context);
        dragController.setListener(this);
        dragController.addTarget(dragLayer);
	    dragLayer.setDragController(dragController);
	    
	    leftPageImage = ((ImageView)dragLayer.findViewById(R.id.startHandle));
	    // Tags 0 and 1 let the shared touch listener tell the start handle from the end handle.
	    leftPageImage.setTag(0);
	    endHandleView = ((ImageView)dragLayer.findViewById(R.id.endHandle));
	    endHandleView.setTag(1);
	    
	    WebViewTouchListener listener = new WebViewTouchListener(this);
	    leftPageImage.setOnTouchListener(listener);
	    endHandleView.setOnTouchListener(listener);
	}
	
	/**
	 * Draws the highlights, underlines, strikethroughs and marked areas of the current page
	 * on top of the page snapshot.
	 */
	private void drawHighlights(Canvas canvas) {
		// A pending reset drops the snapshot and sends message 1002. Nothing is drawn in this
		// pass.
		if (snapshotResetPending) {
			snapshotResetPending = false;
			snapshotBitmap = null;
			uiHandler.sendEmptyMessage(1002);
		} else if (snapshotBitmap != null) {
			highlightManager.beginDraw();
			int theme = PreferenceStore.getBookBackground(context);
			int layerCount = highlightManager.layers.size();
			for (int i = 0; i < layerCount; i++) {
				PenLayer layer = (PenLayer) highlightManager.layers.get(i);
				int highlightStyle = layer.getHighlightStyle();
				int segmentCount = layer.segments.size();
				for (int j = 0; j < segmentCount; j++) {
					// only draw highlights which belong to the current chapter
					if (layer.kind != 2) {
						int index = findHighlightIndexByKey(layer.highlightKey);
						if (index == -1 || ((AnnotationRecord) annotationList.get(index)).spineIndex != pageState2.spineIndex) {
							break;
						}
					}
					AnnotationSegment segment = (AnnotationSegment) layer.segments.get(j);
					int left = segment.left;
					int top = segment.top;
					int right = segment.right;
					int bottom = segment.bottom;
					int offset;
					// With page config 4 outside vertical layout, no offset is applied. Segments
					// wholly above scrollY or below scrollY plus the view height are skipped.
					if (PreferenceStore.getPageConfig(context) == 4 && pageState2.direction != 3) {
						if (pageState2.direction == 3) {
							offset = 0;
						} else {
							int scrollY = webView.getScrollY();
							int visibleBottom = getWebViewHeight() + scrollY;
							if (bottom < scrollY || visibleBottom < top) {
								continue;
							}
							offset = 0;
						}
					} else if (pageState2.direction == 3) {
						// Vertical layouts shift segments up by the pages before the current one,
						// e.g. page 3 with htmlUnitHeight 600 and pixelScale 1.5 gives (3 - 1) *
						// 600 * 1.5 = 1800 px. The range checks below use these page-local values,
						// and the draw targets add the offset back.
						offset = (int) ((pageState2.currentPage - 1) * htmlUnitHeight * pixelScale);
						top -= offset;
						bottom -= offset;
					} else {
						// Same shift along x for horizontal layouts, e.g. page 2 with
						// htmlUnitWidth 400 and pixelScale 2.0 gives 800 px.
						offset = (int) ((pageState2.currentPage - 1) * htmlUnitWidth * pixelScale);
						// A negative left ends the layer, not just this segment.
						if (left < 0) {
							break;
						}
						left -= offset;
						right -= offset;
					}
					// Only segments that start on or after the current page's left edge are drawn.
					// The right edge is clamped to the last view column.
					if (left >= 0) {
						if (right > getWebViewWidth() - 1) {
							right = getWebViewWidth() - 1;
						}
						// The segment must lie fully inside the snapshot's height, since its
						// pixels are read from the snapshot.
						if (top >= 0 && bottom >= 0 && bottom <= snapshotBitmap.getHeight()) {
							Rect source = new Rect();
							Rect target = new Rect();
							if (layer.kind == 2) {
								if (segment.cachedBitmap == null) {
									// The area in pixels, e.g. 120 x 20 = 2400. Zero or inverted
									// rectangles are skipped.
									int pixelCount = (right - left) * (bottom - top);
									if (pixelCount < 1) {
										continue;
									}
									// Returns from the whole draw pass, leaving the remaining
									// layers undrawn.
									if (inputDisabled) {
										return;
									}
									int[] pixels = new int[pixelCount];
									// The stride equals the segment width, so the array holds
									// exactly one row per segment line.
									snapshotBitmap.getPixels(pixels, 0, right - left, left, top, right - left, bottom - top);
									// A colour of -1 is passed for marked areas. The result is
									// cached on the segment, so the native call runs once per
									// segment while the cache stays set.
									int[] marked = jniHighlight(pixels, right - left, bottom - top, theme, -1);
									if (marked.length < 1) {
										continue;
									}
									segment.cachedBitmap = Bitmap.createBitmap(marked, 0,
											right - left, right - left, bottom - top, snapshotBitmap.getConfig());
								}
								source.set(0, 0, right - left, bottom - top);
								if (pageState2.direction == 3) {
									target.set(left, top + offset, right, bottom + offset);
								} else {
									target.set(left + offset, top, right + offset, bottom);
								}
								canvas.drawBitmap(segment.cachedBitmap, source, target, null);
								// Shrinks the target by one pixel on every side so the dashed
								// border sits inside the drawn bitmap.
								target.left++;
								target.top++;
								target.right--;
								target.bottom--;
								// The border colour follows the theme; background 2 uses the dark
								// selection colour.
								if (PreferenceStore.getBookBackground(context) == 2) {
									highlightColor2 = ConfigHolder.getConfig().getDarkSelectionColor();
								} else {
									highlightColor2 = ConfigHolder.getConfig().getSelectionColor();
								}
								Paint paint = new Paint();
								paint.setColor(highlightColor2);
								paint.setStyle(Paint.Style.STROKE);
								paint.setPathEffect(new DashPathEffect(new float[]{6.0F, 6.0F}, 0.0F));
								paint.setStrokeWidth(2.0F);
								canvas.drawRect(target, paint);
							} else if (highlightStyle == 0) {
								if (segment.cachedBitmap == null) {
									int pixelCount = (right - left) * (bottom - top);
									if (pixelCount < 1) {
										continue;
									}
									if (inputDisabled) {
										return;
									}
									int[] pixels = new int[pixelCount];
									snapshotBitmap.getPixels(pixels, 0, right - left, left, top, right - left, bottom - top);
									int[] marked = jniHighlight(pixels, right - left, bottom - top, theme, layer.color);
									if (marked.length < 1) {
										continue;
									}
									segment.cachedBitmap = Bitmap.createBitmap(marked, 0,
											right - left, right - left, bottom - top, snapshotBitmap.getConfig());
								}
								source.set(0, 0, right - left, bottom - top);
								if (pageState2.direction == 3) {
									target.set(left, top + offset, right, bottom + offset);
								} else {
									target.set(left + offset, top, right + offset, bottom);
								}
								canvas.drawBitmap(segment.cachedBitmap, source, target, null);
							} else if (highlightStyle == 1) {
								if (PreferenceStore.getBookBackground(context) == 2) {
									underlinePaint.setColor(context.getResources().getColor(R.color.highlight_color_underline1_black_theme));
								} else {
									underlinePaint.setColor(context.getResources().getColor(R.color.highlight_color_underline1));
								}
								if (pageState2.direction == 3) {
									canvas.drawLine(left, top + offset, left, bottom + offset, underlinePaint);
								} else {
									canvas.drawLine(left + offset, bottom, right + offset, bottom, underlinePaint);
								}
							} else if (highlightStyle == 2) {
								if (PreferenceStore.getBookBackground(context) == 2) {
									strikePaint.setColor(context.getResources().getColor(R.color.highlight_color_strikethrough_black_theme));
								} else {
									strikePaint.setColor(context.getResources().getColor(R.color.highlight_color_strikethrough));
								}
								if (pageState2.direction == 3) {
									// Vertical strikethrough: 3 px left of the centre column, e.g.
									// left 40 and right 60 give x = 47.
									int lineX = (left + right) / 2 - 3;
									canvas.drawLine(lineX, top + offset, lineX, bottom + offset, strikePaint);
								} else {
									// Horizontal strikethrough: 3 px below the centre line, e.g.
									// top 100 and bottom 140 give y = 123.
									int lineY = (top + bottom) / 2 + 3;
									canvas.drawLine(left + offset, lineY, right + offset, lineY, strikePaint);
								}
							}
						}
					}
				}
			}
		} else if (!highlightManager.isLoaded) {
			highlightManager.loadLayers();
		}
	}
	
	private void postNoteMessage(int position, String spine, String beginAnchor, String endAnchor, String text) {
		AnnotationMessage info = new AnnotationMessage();
		info.position = position;
		info.spine = spine;
		info.beginAnchor = beginAnchor;
		info.endAnchor = endAnchor;
		info.text = text;
		
		Message message = highlightHandler.obtainMessage();
		message.obj = info;
		highlightHandler.sendMessage(message);
	}
	
	private void postBookmarkMessage(String position, String order, String direction) {
		FileInfo info2 = new FileInfo();
		info2.position = position;
		info2.order = order;
		info2.direction = direction;
		
		Message message = memoHandler.obtainMessage();
		message.obj = info2;
		memoHandler.sendMessage(message);
	}
	
	private void postAnchorMessage(String anchor, String href, String beginAnchor, String endAnchor, String text, String note) {
		// While suspended, a state event is sent instead of posting the anchor.
		if (suspended) {
			sendStateEventFive();
		} else {
			AnchorNode node = new AnchorNode();
			node.position = "0:0";
			node.href = href;
			node.beginAnchor = beginAnchor;
			node.endAnchor = endAnchor;
			node.text = text;
			node.note = note;
			
			Message message = uiHandler.obtainMessage(308);
			message.obj = node;
			// The anchor is posted with message 308 after 350 ms, always with position "0:0".
			uiHandler.sendMessageDelayed(message, 350L);
		}
	}
   
 	private void loadChapter(String path, String book, int pageHint) {
 		if (PreferenceStore.getPageConfig(context) == 4) {
 		}
 		
 		// Clears the snapshot, iframe list and selection rectangles so nothing from the previous
 		// chapter is drawn or hit-tested.
 		snapshotBitmap = null;
 		
 		iFrameList.clear();
 				    	
    	selectionRects.clear();
    	
		direction = pageState2.direction;
		language = pageState2.language;
		savedPosition = webViewDelegate.getSavedPosition();

		flagK = false;
		dragHandlePending = false;
    	flagP = false;
    	flagT = false;
    	
    	if (PreferenceStore.getBookBackground(context) == 2) {
    		underlinePaint.setColor(context.getResources().getColor(R.color.highlight_color_underline1_black_theme));
    		strikePaint.setColor(context.getResources().getColor(R.color.highlight_color_strikethrough_black_theme));
    		
    		highlightColor2 = ConfigHolder.getConfig().getDarkSelectionColor();
    	} else {
    		underlinePaint.setColor(context.getResources().getColor(R.color.highlight_color_underline1));
    		strikePaint.setColor(context.getResources().getColor(R.color.highlight_color_strikethrough));
    		
    		highlightColor2 = ConfigHolder.getConfig().getSelectionColor();
    	}
    	
    	this.bookDir = path;
    	this.bookFileName = book;
    	this.bookFilePath = this.bookDir + "/" + this.bookFileName;
    	
    	String dataFileName = book;
    
	    // If a MathML variant of the chapter file exists, it is loaded instead.
	    if (FileUtil.fileExists(getMathMLFilePath(this.bookFilePath))) {
	    	dataFileName = getMathMLFilePathOrPrefix(this.bookFileName);
	    }
	    
	    String dataFilePath = ReaderUtil.buildFileUrl(path, dataFileName);
 		    	   	 	
	    Point point6 = DeviceUtils.getScreenSize(context);
	    int pageConfig = PreferenceStore.getPageConfig(context);
	    int orientationBySize = DeviceUtils.getOrientationBySize(context);
	    
	    // load the chapter
		if (!inputDisabled) {
			boolean bool = false;
			// The Japanese layout flag is passed only when the setting is on and the book language
			// is "ja".
			if(AppConfig.jaLayoutEnabled && pageState2.language.equals("ja"))
				bool = true;
			
			String html = "";
			// Raw HTML is read only for non-default sources: first from the syncer, then from the
			// internal file if that gave nothing.
			if (AppConfig2.sourceType != ResourceLoader.DEFAULT) {
	 			if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.bookSyncer != null) {
	 				dataFileName = getMathMLFilePathOrPrefix(dataFileName);
					File crossSyncer = new File(dataFileName);	
					
					byte[] fileText = SyncRegistry.bookSyncer.loadFile(pageState2.bookId, crossSyncer.getName());
					if (fileText != null) {
						html = new String(fileText);
					}
	 			}
				
				if (html == null || html.length() == 0) {
					html = FileUtil.readInternalText(dataFilePath);
				}
			}
			
	 		// A null result leaves mathml at -1, which shows the DRM message below instead of a
	 		// page.
	 		byte[] bytes = jniLoadDataReflow(dataFilePath, path, dataFileName, pageHint,
	 				pageState2.drmKey,
	 				pageState2.drmIv,
	 				pageState2.drmSalt,
	 				pageState2.direction,
	 				point6.x, point6.y, pageConfig, orientationBySize, cssIndex,
	 				pageState2.searchText,
	 				bool, html);
		
			// -1: not loaded, 0: plain content, 1: contains MathML
			int mathml = -1;
			String str;
	 	    if (bytes != null) {
				currentAnchor = "";
				
				str = new String(bytes);
	 			
	         	webView.loadDataWithBaseURL(dataFilePath, str,
	        			MimeTypes.contentTypeFor(dataFilePath, true), "utf-8", null);
	         
	         	if (str.toLowerCase().indexOf("<math") > 0) {
	         		mathml = 1;
	         	} else {
	         		mathml = 0;
	         	}
	         	
	         	if (str.toLowerCase().indexOf("<svg") > 0) {
	         		hasSvg = true;
	         	} else {
	         		hasSvg = false;
	         	}
	         	
	         	// The search text is flagged only for the first spine item.
	         	if (pageState2.spineIndex == 0 && pageState2.searchText.length() > 0 && str.indexOf(pageState2.searchText) > 0) {
	         		containsSearchText = true;
	     		} else {
	     			containsSearchText = false;
	     		}
	 		}
					
			if (mathml == -1) {     	
	        	resetView();
	    		String label22 = context.getString(R.string.book_list_msg_not_support_drm);
	        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	        	builder.setTitle(R.string.label_inform)
	        	.setMessage(label22)
	        	.setCancelable(false)
	        	.setPositiveButton(R.string.label_ok, new DialogDismissListener2(this)).show();	 
	        	
			} else {			
				// MathML chapters set reflowFlag, which makes a long press show a toast instead of
				// starting a selection. With keepPageState off the flag is always cleared.
				if (mathml == 1) {
					reflowFlag = true;
					
				} else {
					reflowFlag = false;	
				}
				if (!AppConfig.keepPageState) {
					reflowFlag = false;	
				}
				
				if (blankPending) {
	    			blankPending = false;
	    			loadBlankPage("");
	    		}
	
	    		// The page counts as not ready until loading finishes. loadState 1 marks the load
	    		// as started.
	    		isPageReady = false;
	    		loadState = 1;
			}
		}
	}	 
 	
 	private void loadPageInfo(String pagesAndText, String combinedText) {		
		RecordList list = new RecordList(pagesAndText);
		
		layoutState.title = list.getRow(0).getSize();
		layoutState.href = list.getRow(1).getItem(0);
		layoutState.index = list.getRow(2).getSize();
		layoutState.level = list.getRow(3).getItem(0);
		layoutState.text = combinedText;
 		
		// The layout counts as loaded only when the first row's title is non-empty.
		if (!layoutState.title.equals("")) {
			layoutState.loaded = "Y";
		}
		
		refreshPage();
 		
		if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.chapterSyncer != null) {
			webViewDelegate.syncChapter(this);
		}
		
		webViewDelegate.onChapterChanged(currentSpineIndex);
 	}
 	
    /**
     * Decodes the base64 image data of the item, stores it next to the chapter file
     * and posts the item with its new relative path.
     * @param item The image item to save.
     */
	private void saveImageFromData(ResourceItem item) {
		if (item.name.length() >= 25) {
			// skip the data URL prefix
			String dataString = item.name.substring(22);
   			byte[] data = Base64.decode(dataString, Base64.DEFAULT);
   			
   			if (data != null) {
   	        	final File file = new File(escapeText(bookFilePath));
   	        	
   	        	if (AppConfig2.syncEnabled && ReaderState.isNightMode && SyncRegistry.progressSyncer != null) {
   					SyncRegistry.progressSyncer.saveFile(pageState2.bookId, file.getName(), data);
   	        	} else {
   	        		FileUtil.writeProtectedFile(file.getParent(), file.getName(), data, pageState2.drmKey, pageState2.drmIv, pageState2.drmSalt);
   	        	}
   	        	
   	        	// Clears the data so the posted item carries only the new path.
   	        	item.name = "";
   	        	
   	        	File file2 = new File(bookFilePath);
   	        	
   	        	item.mimeType = "./" + file2.getName().substring(0, file2.getName().lastIndexOf(".")) + "/" + file.getName();
   				Message message = uiHandler.obtainMessage(313);
   				message.obj = item;
   				uiHandler.sendMessage(message);
   			}
   		}
	}
	
	/**
	 * Starts a text selection at the last touch position.
	 * @param view
	 */
	private void handleLongPress(View view) {
		if (!ReaderFlags.blocked &&
				!isSwipeDisabled &&
				!gestureState.busy) {
			// Chapters from spine index 10 on go through the delegate's access check first.
			if (currentSpineIndex >= 10) {
				webViewDelegate.checkAccess(1, currentSpineIndex, -1, null);
			}
			
			if (!isBusy) {
    			if (reflowFlag) {
    				Alerts.showToast(context, R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization);
    				
    			} else {
    				// The chapter page total is stored before the native long-press call starts
    				// the selection.
    				totalPages = getSpineTotalPage();
    				
    				if (!inputDisabled) {
    					jniCalrovioLongPressStarted(webView, lastTouchX, lastTouchY, htmlUnitWidth);
    				}
    			}
			}			
		}
	}
    
	/**
	 * Passes a single tap on the given anchor on to the delegate.
	 * @param targetFile
	 */
	private void handleTurnRequest(AnchorNode targetFile) {
		if (!gestureState.busy) {
			// Only single taps turn pages. The flag is set before the delegate call, and the tap
			// count is reset after 20.
			if (gestureState.getTapCount() == 1) {
				pageTurnPending = true;
				
				gestureState.scheduleTapReset(20);
    			webViewDelegate.handleTurn(targetFile, currentSpineIndex);	
			}
		}
	}
	
	/**
	 * Displays the popup menu for the selected text or the touched highlight.
	 * @param highlightItem
	 * @param location
	 * @param selectedText
	 * @param cfi
	 * @param byLongPress
	 */
	private void showSelectionPopup(AnnotationRecord highlightItem, Rect location,
			String selectedText, String cfi, boolean byLongPress) {
		// isReflowMode is set once the menu is shown, so no second menu opens until it is cleared.
		// An empty rectangle or empty text shows nothing.
		if (!isReflowMode) {
			if (location.right > location.left && !selectedText.equals("")) {
				highlightHandler2 = new PenMenu(context);
				highlightHandler2.setDismissCallback(this);
				
				selectionCallback = new SelectionActionListener(this, byLongPress, highlightItem, location, selectedText, cfi);
				highlightHandler2.setActionListener(selectionCallback);
				
				if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
					if (byLongPress) {
						ReaderState2.opfDir = highlightItem.getSpinePath();
						ReaderState2.contentPath = highlightItem.contentPath;
						
						if (highlightItem.kind == 0) {
							if (SyncRegistry.highlightSyncer != null) {
								isInvalidated = false;
								
				    			invalidate();
				    			ReaderState2.webView = this;
				    			ReflowMessageThread thread = new ReflowMessageThread(this, 1, location.left, location.top, highlightItem.offset,
				    					highlightItem.position, "");
				    			// Daemon threads do not keep the process alive on exit.
				    			thread.setDaemon(true);
				    			thread.start();
							}
						} else if (highlightItem.kind == 1) {
							if (SyncRegistry.tocSyncerAlt != null) {
								isInvalidated = false;
								
				    			invalidate();
				    			ReaderState2.webView = this;
				    			ReflowMessageThread thread = new ReflowMessageThread(this, 2, location.left, location.top, highlightItem.offset,
				    					highlightItem.position, highlightItem.note);
				    			thread.setDaemon(true);
				    			thread.start();
							}
						}
					} else {
						if (SyncRegistry.tocSyncer != null) {
							String text = pageText;
							int selectionStart = ReaderSession.getReaderInfo().info.selectionStart;
							
							// The page text is cut at the selection start only when that start
							// lies strictly inside it.
							if (selectionStart > 0) {
				    			if (selectionStart < text.length()) {
				            		text = text.substring(0, selectionStart);
				    	    	}
							}
							
							isInvalidated = false;
			    			invalidate();
			    			ReaderState2.webView = this;
			    			
			    			ReflowMessageThread thread = new ReflowMessageThread(this, 0, location.left, location.top, 0, text, "");
			    			thread.setDaemon(true);
			    			thread.start();
						}
					}
				} else {
					isReflowMode = true;
					
					// The start handle's height is passed so the menu can be placed clear of the
					// handle.
					int intrinsicHeight = leftPageImage.getDrawable().getIntrinsicHeight();
				
				    highlightHandler2.showAt(this, location, DeviceUtils.getScreenSize(context), intrinsicHeight, highlightItem.anchorOffset);
				}
			}
		}
	}
	
	public static boolean hasEnoughMemory(long width, long height, int multiple) {
		boolean hasMemory = true;
		
		// Adds the requested bytes, the current native heap and a reserve of at least 4 MiB or 10%
		// of the max heap. E.g. 1000 x 1000 x 4 = 4,000,000 bytes plus a 26,843,545 byte reserve
		// when the max heap is 256 MiB.
		long allocation = width * height * multiple + Debug.getNativeHeapAllocatedSize()
			+ (long) Math.max(4 * 1024 * 1024, Runtime.getRuntime().maxMemory() * 0.1);
		
		// Reaching the max heap exactly also counts as not enough.
		if (allocation >= Runtime.getRuntime().maxMemory()) {
			hasMemory = false;
		}
		
		return hasMemory;
	}
}
