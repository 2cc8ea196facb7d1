package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calrovio.epub.lib.types.ImageLoadMode;
import com.calrovio.epub.lib.settings.SelectionStyle;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.bridge.ConfigHolder;

/**
 * 선택영역 핸들을 표시하는 클래스.<br>
 * <br>
 * 
 */
public class SelectionHandleOverlay {
    
	/** 마지막으로 생성된 인스턴스 */
	public static SelectionHandleOverlay instance = null;
    
    /** 생성자에서 초기화해야 하는 프로퍼티 */
	private Context context = null;
	
	private FrameLayout parentLayout = null;
	private ImageView startHandleImage = null;
	private ImageView endHandleImage = null;
    
    /**
     * 핸들을 표시할 때 사용되는 프레임 레이아웃
     */
    private FrameLayout startHandleLayout = null;
    
    /**
     * 핸들을 표시할 때 사용되는 프레임 레이아웃
     */
    private FrameLayout endHandleLayout = null;
    
    /**
     * 핸들 이미지 스타일
     */
    private SelectionStyle handleImages = null;
    
       
    /**
     * startHandle의 현재 위치를 저장하는 변수.
     */
    private int startLeftMargin = Integer.MIN_VALUE;
    private int startTopMargin = Integer.MIN_VALUE;
    
    private int endLeftMargin = Integer.MIN_VALUE;
    private int endTopMargin = Integer.MIN_VALUE;
	
    
    public SelectionHandleOverlay(Context context, FrameLayout parentLayout, int styleId) {
    	// All fields are set up only when theme images are enabled, night mode is on and the theme
    	// loads images as bitmaps. Otherwise they stay null, and hideHandles and the show methods
    	// rely on this branch having run.
    	if (handleImages == null && AppConfig2.syncEnabled && ReaderState.isNightMode
    			&& ConfigHolder.getConfig() != null
    			&& ConfigHolder.getConfig().getImageLoadMode() == ImageLoadMode.BITMAP) {
	    	this.context = context;
	    	this.parentLayout = parentLayout;
	    	// instance refers only to overlays that passed the condition above.
	    	instance = this;
	    	
	    	//styleId에 따라 핸들 이미지 스타일을 고른다.
	    	if (styleId == 3) {
	    		handleImages = ConfigHolder.getConfig().getBottomPanel();
	    	} else if (styleId == 2) {
	    		handleImages = ConfigHolder.getConfig().getRightPanel();
	    	} else {
	    		handleImages = ConfigHolder.getConfig().getLeftPanel();
	    	}
	    	startHandleImage = new ImageView(this.context);
	    	endHandleImage = new ImageView(this.context);
	    	// The start handle shows the normal frame and the end handle the selected frame.
	    	startHandleImage.setImageBitmap(handleImages.normalFrame.bitmap);
	    	endHandleImage.setImageBitmap(handleImages.selectedFrame.bitmap);
	    	
	    	startHandleLayout = new FrameLayout(this.context);
	    	endHandleLayout = new FrameLayout(this.context);
	    	
	    	//핸들 레이아웃에 핸들 이미지를 붙인다.
	    	startHandleLayout.addView(startHandleImage);
	    	endHandleLayout.addView(endHandleImage);
	    	
	    	//기본적으로는 표시하지 않는다.
	    	startHandleLayout.setVisibility(View.INVISIBLE);
	    	endHandleLayout.setVisibility(View.INVISIBLE);
	    
	    	// The handles must be added before placeHandle. That method casts getLayoutParams to
	    	// FrameLayout.LayoutParams, which exist only after addView to a FrameLayout.
	    	this.parentLayout.addView(startHandleLayout);
	    	this.parentLayout.addView(endHandleLayout);
	    	
	    	//레이아웃을 WrapContent로 설정.
	    	this.placeHandle(startHandleLayout, Integer.MAX_VALUE, Integer.MAX_VALUE, true);
	    	this.placeHandle(endHandleLayout, Integer.MAX_VALUE, Integer.MAX_VALUE, false);
    	}
    }
    
    /**
     * 지정된 왼쪽, 윗쪽 마진 값으로 핸들을 배치한다.
     * @param handleLayout 핸들이 포함된 레이아웃
     * @param leftMargin 왼쪽 마진
     * @param topMargin 윗쪽 마진
     */
    private void placeHandle(FrameLayout handleLayout, int leftMargin, int topMargin, boolean isStartHandle) {
		// Each handle keeps its own cached margins. setLayoutParams, and the relayout it causes,
		// happen only when a margin actually changes.
		if (isStartHandle && (startLeftMargin != leftMargin || startTopMargin != topMargin) || 
    			!isStartHandle && (endLeftMargin != leftMargin || endTopMargin != topMargin)) {
    
    		//해당하는 핸들의 위치 값이 이전 값과 다를 경우에만 이동한다.
    		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)handleLayout.getLayoutParams();
    		
    		lp.leftMargin = leftMargin;
    		lp.topMargin = topMargin;
    		lp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
    		lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
    		
    		//레이아웃의 변화를 적용.
    		handleLayout.setLayoutParams(lp);
    		
    		//새로운 값을 저장.
    		if (isStartHandle) {
    			startLeftMargin = leftMargin;
    			startTopMargin = topMargin; 
    		} else {
    			endLeftMargin = leftMargin;
    			endTopMargin = topMargin;
    		}
    	}
    }
    
    /**
     * 두 핸들을 모두 감춘다.
     */
    public void hideHandles() {    	    	
    	startHandleLayout.setVisibility(View.INVISIBLE);
    	endHandleLayout.setVisibility(View.INVISIBLE);
    	
    	//레이아웃을 WrapContent로 설정.(이미지 크기에 따라)
    	this.placeHandle(startHandleLayout, Integer.MAX_VALUE, Integer.MAX_VALUE, true);
    	this.placeHandle(endHandleLayout, Integer.MAX_VALUE, Integer.MAX_VALUE, false);
    	//레이아웃의 위치만 지정하고 표시하지는 않는다. 
    }
    
    public void showStartHandle(int handleX, int handleY, int offsetX, int offsetY) {
    	this.placeHandle(startHandleLayout, handleX + offsetX, handleY + offsetY, true);
    	// Brings the handle above any other child of the parent layout before it becomes visible.
    	parentLayout.bringChildToFront(startHandleLayout);
        if (startHandleLayout.getVisibility() != View.VISIBLE) {
        	startHandleLayout.setVisibility(View.VISIBLE);
        }
    }
    
    public SelectionStyle getHandleImages() {
    	return handleImages;
    }
    
    public void showEndHandle(int handleX, int handleY, int offsetX, int offsetY) {
    	this.placeHandle(endHandleLayout, handleX + offsetX, handleY + offsetY, false);
    	parentLayout.bringChildToFront(endHandleLayout);
        if (endHandleLayout.getVisibility() != View.VISIBLE) {
        	endHandleLayout.setVisibility(View.VISIBLE);
        }        
    }
}
