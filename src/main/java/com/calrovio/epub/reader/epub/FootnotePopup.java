package com.calrovio.epub.reader.epub;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.bridge.ConfigHolder;
import com.calrovio.epub.reader.highlight.PopupWindowBase;
import com.calrovio.epub.reader.main.WebviewFootnoteMain;
import com.calrovio.epub.reader.model.AnchorNode;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.opf.RecordList;
import com.calrovio.epub.reader.util.DeviceUtils;

/**
 * Shows a footnote in a web view beside its referent link. The popup is created invisible;
 * FootnotePopupUpdater sizes, moves and reveals it after each showPopup.
 */
public class FootnotePopup extends PopupWindowBase implements OnClickListener, OnDismissListener {
	// Footnote-related
	private FootnoteDismissListener listener;
	/**
	 * Set only by the close button, so onDismiss can tell a user close from any other dismissal.
	 */
	private boolean dismissedByUser = false;
	/**
	 * Reported to the dismiss listener; stays -1 until show is called.
	 */
	private int footnoteIndex = -1;
	
	private Context footnoteContext = null;
	private View anchorView = null; // view for anchoring a pop-up dialog to
	
	private AnchorNode footnote = null;
	private float scale = 0f;
	View popupView;
	LinearLayout contentLayout;
    private TextView titleView;
    
    // Footnote text reported to the dismiss listener
    public String footnoteText = "";

    /**
     * A file link tapped inside the footnote, set by the web view client before load().
     */
    public String url = "";
	
    private WebviewFootnoteMain webView;
    private ImageView closeButton;
    private LayoutInflater inflater;
	
    /**
     * Inflates the footnote layout; the popup stays invisible until it is positioned.
     */
    public FootnotePopup(Context context) {
        super(context);
        
        inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflatePopupLayout(R.layout.epub_context_footnote_popup);
        initViews();
        // Hidden so the popup is never seen at its provisional spot before the updater repositions
        // it.
        popupView.setVisibility(View.INVISIBLE);
    }
	
    
    /**
     * Clears footnoteText so a previous footnote's text is not reported for this one. an.title
     * must be non-null because it is trimmed.
     */
    private void showFootnote(AnchorNode an, int index, BookInfo book, String fileRootPath,  String chapterRootBasePath, String filePath) {
		footnoteText = "";

		titleView.setText(an.title.trim());
		footnoteIndex = index;
		webView.loadFootnote(book, fileRootPath, chapterRootBasePath, filePath, this, footnoteContext);
	}
	private void initViews() {
    	contentLayout = (LinearLayout)popupView.findViewById(R.id.ll_contents);
    	LinearLayout ll = (LinearLayout)popupView.findViewById(R.id.footnote_header);
    	ll.setBackgroundDrawable(ConfigHolder.getConfig().getFootnoteHeaderBackground());
    	ll = (LinearLayout)popupView.findViewById(R.id.footnote_body);
    	ll.setBackgroundDrawable(ConfigHolder.getConfig().getFootnoteBodyBackground());


		titleView = (TextView)popupView.findViewById(R.id.footnote_title);
		titleView.setTextColor(ConfigHolder.getConfig().getFootnoteTitleColor());


		webView = (WebviewFootnoteMain)popupView.findViewById(R.id.footnote_webview);
		closeButton = (ImageView)popupView.findViewById(R.id.footnote_close);
		closeButton.setBackgroundDrawable(ConfigHolder.getConfig().getFootnoteCloseBackground());
		closeButton.setOnClickListener(this);
		
		// Set in raw pixels so density is applied only once; density 2.0 gives 42 px.
		int textSize = (int) (21 * DeviceUtils.getDensity((Context)this.context));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    	
        // have the footnote popup be 80% width of screen; height will be dynamic, up to 80% of screen height
        Point screenSize = DeviceUtils.getScreenSize((Context)this.context);
        // Only the width is fixed here, e.g. a 1080 px screen gives 864 px; the updater sets the
        // height later.
        int popupWidth = (int) (screenSize.x * .8f);
        
        
        LayoutParams layoutParams = (LayoutParams)contentLayout.getLayoutParams();
        layoutParams.width = popupWidth;
        contentLayout.setLayoutParams(layoutParams);
        
    }
	
	
	/**
	 * After delayMillis, sizes the popup again to the content height of the loaded footnote (posted
	 * on a handler: the footnote's view is not attached until the popup shows).
	 */
	public void scheduleRelayout(int delayMillis) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (webView.getContentHeight() != 0) {
					adjustForScroll(webView.getContentHeight());
				}
			}
		}, delayMillis);
	}

	/**
	 * Shows the tapped file link in the footnote view.
	 */
	public void load() {
		webView.loadUrl(url);
	}

	private void closeFootnote() {
		dismissedByUser = true;
		this.dismiss();
	}
	
	
	/**
     * Inflates the given layout and sets it as the content view of the popup.
     * 
     * @param id resource id of the layout
     */
    public void inflatePopupLayout(int id) {
        // Inflated without a parent, so the root's XML layout params are dropped and wrap-content
        // params are set explicitly.
        popupView = (ViewGroup) inflater.inflate(id, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupView.setLayoutParams(params);
        setContentView(popupView);
    }
	
	
	/**
	 * Set footnote vars and load the footnote into the web view
	 * 
	 * @param referentView  footnote referent link/image View 
	 * @param index index of the footnote
	 * @param an AnchorNode dataset for this footnote
	 * @param scale
	 * @param book
	 * @param fileRootPath
	 * @param chapterRootBasePath
	 * @param filePath
	 * @param c
	 */
    public void show(View referentView, int index, AnchorNode an, float scale, BookInfo book, String fileRootPath, String chapterRootBasePath,  String filePath, Context c) {
    	// showPopup and the updater read anchorView, footnote and scale, so show must run before
    	// either of them.
    	anchorView = referentView;
    	footnoteIndex = index;
    	footnote = an;
    	this.scale = scale;
    	footnoteContext = c;
    	showFootnote(an, index, book, fileRootPath, chapterRootBasePath, filePath);
    }
    
    
    /** 
     * Passes a reference to a dismiss listener, which is notified 
     * when this popup window is closed
     * @param listener dismiss listener
     */
    public void setDismissListener(FootnoteDismissListener listener) {
        // The popup registers itself as the window's dismiss listener only here; without this call
        // onDismiss never fires.
        this.setOnDismissListener(this);
        this.listener = listener; 
    }
    
    
    /**
     * @return whether the popup window is currently showing
     */
    public boolean isShowing() {
        return popupWindow.isShowing();
    }
    
    
    @Override
    protected void onPrepareShow() {
    }
    
    
    /**
     * Converts a content height in web view units to pixels and adds the web view's offset within
     * the content layout, padded by 1.6. Example: yPosition 300, scale 1.5 and an offset of 50 px
     * give 450 + 80 = 530.
     */
    public void adjustForScroll(int yPosition) {
    	int[] contentViewPos = new int[2];
        contentLayout.getLocationOnScreen(contentViewPos);
        
    	int[] webViewPos = new int[2];
        webView.getLocationOnScreen(webViewPos);
        
        float heightByScalePlusPadding = (webViewPos[1] - contentViewPos[1]) * 1.6f;
        
        yPosition = (int) (yPosition * webView.getScale() + heightByScalePlusPadding); 
        this.showPopup(yPosition);
    }
    
    
    /**
     * Shows the popup window on the screen.
     * @param yPosition (int) content height used for the popup height
     */
    public void showPopup(int yPosition) {
    	preparePopup();
    	
        // Convert the anchor view location into onscreen location (L, T)
    	int[] anchorViewOnscreenPos = new int[2];
    	anchorView.getLocationOnScreen(anchorViewOnscreenPos);
        
        
        // get size of screen, in pixels
        Point screenSize = DeviceUtils.getScreenSize((Context)this.context);
        int screenWidth = screenSize.x;
        int screenHeight = screenSize.y;
        
        
        // calculate web view coordinates for the current page 
    	RecordList recordList = new RecordList(footnote.position);
        float displayScale = DeviceUtils.pxToDp(scale, this.context);
        
        // in px
        int webViewLeft = (int) (DeviceUtils.dpToPx(recordList.getRow(0).getPart(0), this.context) * displayScale);
        int webViewRight = (int) (DeviceUtils.dpToPx(recordList.getRow(0).getPart(1), this.context) * displayScale);
        int webViewTop = (int) (DeviceUtils.dpToPx(recordList.getRow(0).getPart(2), this.context) * displayScale);
        int webViewBottom = (int) (DeviceUtils.dpToPx(recordList.getRow(0).getPart(3), this.context) * displayScale);
        
        // keep the coordinates within the screen
        if(webViewLeft < 0) {
        	webViewLeft = 0;
        }
        if(webViewLeft > screenWidth) {
        	webViewLeft = screenWidth;
        }
        
        if(webViewRight < 0) {
        	webViewRight = 0;
        }
        if(webViewRight > screenWidth) {
        	webViewRight = screenWidth;
        }
        
        if(webViewTop < 0) {
        	webViewTop = 0;
        }
        if(webViewTop > screenHeight) {
        	webViewTop = screenHeight;
        }
        
        if(webViewBottom < 0) {
        	webViewBottom = 0;
        }
        if(webViewBottom > screenHeight) {
        	webViewBottom = screenHeight;
        }
        
        
        // calculate coordinates of popup
        int popupLeft = webViewLeft + anchorViewOnscreenPos[0]; 
        int popupRight = webViewRight + anchorViewOnscreenPos[0];
        int popupY = anchorViewOnscreenPos[1] + webViewTop;
        
        // calculate where the bottom of the popup would be, to inform if the top of the popup needs to be shifted upward
        int popupBottom = webViewBottom + anchorViewOnscreenPos[1];
        
        int animationStyle = R.style.Animations_PopDownMenu_Center;
        popupWindow.setAnimationStyle(animationStyle);
        
        // Shown first at the referent's right edge with its current size; the updater may move it.
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, popupRight, popupY);
        
        // set height and position once the popup has been laid out
        new Handler().postDelayed(new FootnotePopupUpdater(this, yPosition, screenHeight, screenWidth, popupRight, popupLeft, popupY, popupBottom), 70L );
    
	}
    
    
    @Override
	public void onClick(View v) {
    	switch (v.getId()) {
    	
    	case R.id.footnote_close:
    		closeFootnote();
    		break;
    	}
	}


	@Override
	public void onDismiss() {
    	// footnoteText is whatever was assigned to the public field by the time of dismissal.
    	if (listener != null) {
    		listener.onDismissed(dismissedByUser, footnoteIndex, this.footnoteText);
    	}
	}
}
