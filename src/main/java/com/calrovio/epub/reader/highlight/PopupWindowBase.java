package com.calrovio.epub.reader.highlight;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public abstract class PopupWindowBase {
	
	/** 윈도우 매니저(WindowManager). */
	protected WindowManager windowManager;
	
	/** 메뉴 레이아웃의 배경(BackgroundDrawable). */
	protected Drawable background = null;

    /** PopupWindow 객체. */
    public PopupWindow popupWindow;
    
    /** Context 객체. */
    public Context context;

    /** 팝업에 표시될 View. */
    public View contentView;
    
	/**
	 * PopupWindowBase 생성자.<br>
	 * PopupWindow를 생성하고 프로퍼티를 설정한다.<br>
	 * <br>
	 * 
	 * @param context
	 *            Context 객체
	 */
    public PopupWindowBase(Context context) {
        this.context = context;
        popupWindow = new PopupWindow(context);
        // The interceptor dismisses the popup on ACTION_OUTSIDE. It receives that event only
        // because preparePopup sets the popup outside-touchable.
        popupWindow.setTouchInterceptor(new OutsideTouchInterceptor(this));
        
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * PopupWindowBase의 contentView를 설정한다.<br>
     * <br>
     * 
     * @param contentView
     *            View 객체
     */
    public void setContentView(View contentView) {
        this.contentView = contentView;
        popupWindow.setContentView(contentView);
    }
    
    public void setOnDismissListener(PopupWindow.OnDismissListener dismissListener) {
    	popupWindow.setOnDismissListener(dismissListener);
    }
    
    /**
     * PopupWindow를 표시하기 전에 호출된다.<br>
     * 서브 클래스에서 반드시 구현해야 한다.<br>
     * <br>
     */
    protected abstract void onPrepareShow();
    
	/**
	 * 팝업을 표출하기 전의 준비 작업을 한다.<br>
	 * <br>
	 */
	protected void preparePopup() {
        // setContentView (or setContentViewLayout) must run before the first show.
        if (contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        // Runs before the window properties below are applied, so a subclass may set background
        // here.
        onPrepareShow();
        
        // An empty BitmapDrawable is used when no background is set, because PopupWindow handles
        // outside touches only with a non-null background.
        if (background == null) {
        	popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources()));
        } else {
        	popupWindow.setBackgroundDrawable(background);
        }
        
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        // Lets touches outside the popup reach it as ACTION_OUTSIDE.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
    }

    /**
     * 리소스 ID를 사용해 콘텐츠 뷰를 설정한다.<br>
     * <br>
     * 
     * @param layoutResId
     *            콘텐츠 뷰에 사용될 레이아웃 리소스 ID
     */
    public void setContentViewLayout(int layoutResId) {
        LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(inflator.inflate(layoutResId, null));
    }

	/**
	 * popupWindow를 완전히 닫는다.<br> 
	 * <br>
	 */
	public void dismiss() {
		// Triggers any OnDismissListener set through setOnDismissListener.
		popupWindow.dismiss();
	}
}
