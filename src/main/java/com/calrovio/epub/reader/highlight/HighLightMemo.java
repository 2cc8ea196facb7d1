package com.calrovio.epub.reader.highlight;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.KeyBoardListenerWidget;
import com.calrovio.epub.reader.custom.PopupCallbacks;

/**
 * 하이라이트에 메모를 입력 및 수정하는 팝업
 *
 */
public class HighLightMemo extends Activity
implements View.OnClickListener, PopupCallbacks {

	/**
	 * 애니메이션 종류
	 */
	private int animType = 0;

	/**
	 * 메모 팝업의 위치 종류
	 */
	private int memoPosType = 0;

	/**
	 * 상태바의 높이
	 */
	private int statusBarHeight = 0;

	/**
	 * WebView 화면의 하단 픽셀
	 */
	private int webviewBottomPos = 0;

	/**
	 * 선택영역의 최상단 픽셀값
	 */
	private int screenTop = 0;

	/**
	 * 선택영역의 최하단 픽셀값
	 */
	private int screenBottom = 0;

	/**
	 * 메모의 초기 텍스트
	 */
	private String initialText = "";

	/**
	 * 메모를 구분할 기본키 값
	 */
	private String penPk = "";

	/**
	 * 본메모인지 새메모인지 구분
	 */
	private boolean newMemo = false;

	/**
	 * WebView 가 존재하는 탭의 index
	 */
	private int webviewIndex = 10;

	/**
	 * 메모 화면 전체의 높이
	 */
	private int memoHeight = 0;

	/**
	 * 메모 화면의 연산에 따라 설정되어진 상단 여백. 재설정할때 리셋을 위해 변수 필요. 
	 */
	private int adjustedHeightPixel = 0;
	
	
	/**
	 * Whether onResume() has already scheduled the initial memo placement.
	 */
	private boolean resumeHandled = false;

	/**
	 * 전체 레이아웃
	 */
	private LinearLayout layoutElemMemo = null;
	
	/**
	 * 메모 레이아웃의 높이를 조정하여 메모 팝업의 위치를 조정한다
	 */
	private LinearLayout layoutElemMemoTopAdjust = null;
	
	/**
	 * 메뉴 및 메모의 높이 합을 구하기 위한 레이아웃
	 */
	private LinearLayout layoutElemMemoHeight = null;
	
	/**
	 * 키보드 감지하는 커스텀 위젯
	 */
	private KeyBoardListenerWidget keyBoardListenWidget = null;
	
	/**
	 * 메모 변경을 위한 입력 상자
	 */
	private EditText editTextMemo = null;
	
	/**
	 * 메모를 저장하기 위한 버튼
	 */
	private Button buttonSave = null;
	
	/**
	 * 메모를 삭제하기 위한 버튼
	 */
	private Button buttonDelete = null;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A configuration change closes the popup without calling setResult, so the caller
		// receives RESULT_CANCELED.
		super.onConfigurationChanged(newConfig);
		
		closeMemo();
	}
	
    /* (non-Javadoc)
     * @see com.calrovio.epub.reader.custom.PopupCallbacks#onItemSelected(int)
     */
    @Override
    public void onItemSelected(int position) {
    	// 메모 하단이 전달된 위치에 맞도록 상단 여백 조정
	    
	    if(memoHeight + adjustedHeightPixel > position) {
			// Both branches set the spacer to position - memoHeight, which puts the memo's bottom
			// edge at position. With memoHeight 300 and position 700, the spacer becomes 400.
			// adjustedHeightPixel is left untouched so onHide can restore it.
			LinearLayout.LayoutParams lp1 = 
			(LinearLayout.LayoutParams) layoutElemMemoTopAdjust.getLayoutParams();
	    	
	    	lp1.height = 
	    		adjustedHeightPixel - (memoHeight + adjustedHeightPixel - position);
	    	
	    	layoutElemMemoTopAdjust.setLayoutParams(lp1);
	    } else if(memoHeight + adjustedHeightPixel < position) {
			LinearLayout.LayoutParams lp1 = 
			(LinearLayout.LayoutParams) layoutElemMemoTopAdjust.getLayoutParams();
	    	
	    	lp1.height = position - (memoHeight + adjustedHeightPixel) + adjustedHeightPixel;
	    	layoutElemMemoTopAdjust.setLayoutParams(lp1);
	    }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.highlight_highlight_memo);
		
		// Order matters: populateViews needs both the intent values and the bound views.
		this.readIntentExtras();
		this.bindViews();
		this.populateViews();
	}
	
	/**
	 * 화면을 최종적으로 구성한다. 
	 */
	private void populateViews() {
		// 새메모 일때는 삭제 버튼 숨김
		if(newMemo) {
			buttonDelete.setVisibility(View.GONE);
		}

		// 메모 초기값을 입력
		editTextMemo.setText(initialText);
		
		// 새메모 일때는 텍스트 전체 선택
		if(newMemo) {
			editTextMemo.selectAll();
		}
		
		// 노티바 피할 여유 공간 포함하도록 설정
    	keyBoardListenWidget.statusBarHeight = statusBarHeight;
	}

	/**
	 * 인텐트로 전달된 값들을 읽어와 변수들에 할당한다
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();

		// Missing extras fall back to animType 2, memoPosType 2 (placement above the selection)
		// and webview index 10. initialText and penPk stay null when absent.
		animType = intent.getIntExtra("intent_anim_gubun", 2);
		memoPosType = intent.getIntExtra("intent_memo_pos_gubun", 2);
		statusBarHeight = intent.getIntExtra("intent_status_bar_height", 0);
		webviewBottomPos = intent.getIntExtra("intent_webview_bottom_pos", 0);
		screenTop = intent.getIntExtra("intent_screen_top", 0);
		screenBottom = intent.getIntExtra("intent_screen_bottom", 0);
		newMemo = intent.getBooleanExtra("intent_new_memo", false);
		initialText = intent.getStringExtra("intent_memo_text");
		penPk = intent.getStringExtra("intent_pen_pk");
		webviewIndex = intent.getIntExtra("intent_my_webview_index", 10);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	    // Only the first resume schedules the initial placement, so returning to the popup later
	    // keeps its current position.
	    if(!resumeHandled) {
    	    resumeHandled = true;
			
			// 메모 팝업의 최초 시작위치 결정
            Handler h = new Handler();
            h.postDelayed(new MemoResumeRunnable(this), 70);
	    }
	}
	
	/**
	 * 왼쪽,오른쪽 볼륨키 누름 막기
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 왼쪽,오른쪽 볼륨키 누름 막기
		switch(keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			// Volume keys are consumed so they cannot change the volume while the memo is open.
			return true;
		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 구성된 전체 화면에 필요한 추가적인 작업
	 */
	private void bindViews() {
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		layoutElemMemo = (LinearLayout) findViewById(R.id.layout_memo);
		layoutElemMemo.setOnClickListener(this);

		layoutElemMemoTopAdjust = (LinearLayout) findViewById(R.id.memo_top_adjust);
		
		layoutElemMemoHeight = (LinearLayout) findViewById(R.id.memo_height_layout);
		
		keyBoardListenWidget = (KeyBoardListenerWidget) findViewById(R.id.keyboard_listen);
		keyBoardListenWidget.setOnKeyboardListener(this);
		
		editTextMemo = (EditText) findViewById(R.id.memo_text);
		editTextMemo.setOnEditorActionListener(new MemoEditorActionListener(this));
		

		buttonSave = (Button) findViewById(R.id.memo_save);
		buttonSave.setOnClickListener(this);
		
		buttonDelete = (Button) findViewById(R.id.memo_delete);
		buttonDelete.setOnClickListener(this);
	}
	
	/**
	 * 메모 레이아웃의 높이를 재설정해서 메모창 위치를 원하는 곳으로 이동
	 */
	final void adjustLayoutHeight() {
		// 상태바 높이
		int menuBarHeight = statusBarHeight;
		
		// 메모 전체 높이를 구한다
		LinearLayout.LayoutParams lp2 = 
			(LinearLayout.LayoutParams) layoutElemMemoHeight.getLayoutParams();
		
		// This is the declared layout height, not a measured one. memo_height_layout must
		// therefore have a fixed pixel height for the arithmetic below.
		memoHeight = lp2.height;
		
		// 메모 탑 어젝스트 영역 크기 수정
		LinearLayout.LayoutParams lp1 = 
		(LinearLayout.LayoutParams) layoutElemMemoTopAdjust.getLayoutParams();
		
		// Subtracting the status bar height converts screen pixels into offsets within this
		// window. With screenTop 600, a 50 px status bar and memoHeight 300, the spacer is 250 and
		// the memo sits directly above the selection.
		int temptop = screenTop - menuBarHeight - memoHeight;

		// 드래그한 위에 붙이기
		if(memoPosType == 2) {
			// 윗쪽으로 올려다 주기
			lp1.height = temptop;
			
			adjustedHeightPixel = temptop;
		} else { // 아랫쪽으로 내려다 주기
			// 새로운 위치 계산
			temptop = (screenBottom - menuBarHeight);
			
			adjustedHeightPixel = temptop;
			
			// 선택영역 위에 메모가 들어갈 공간이 있으면 위쪽에 붙이기
			if(adjustedHeightPixel - (screenBottom - screenTop) >= memoHeight) {
				adjustedHeightPixel = screenTop - menuBarHeight - memoHeight;
				
				lp1.height = adjustedHeightPixel; 
			} else {
				// 하단 위치에서 남은 영역이 메모의 높이보다 클때는 기존 위치 그대로 유지
				if((webviewBottomPos - screenBottom) >= memoHeight) {
					lp1.height = temptop; 
				} else { // 아니면 바닥에 붙이기
				    // 자동으로 닿지 않도록 약간 높이가 높게 수정
					temptop = (webviewBottomPos - menuBarHeight) - memoHeight - (memoHeight / 10);
					
					adjustedHeightPixel = temptop;
					
					lp1.height = temptop; 
				}
			}
		}
		
		// In every branch, adjustedHeightPixel now equals the spacer height, which onHide and
		// onItemSelected rely on.
		layoutElemMemoTopAdjust.setLayoutParams(lp1);
		
		// 잠시 후 다음 처리를 실행한다
        Handler h = new Handler();
        h.postDelayed(new MemoLayoutRunnable(this), 30);
	}

	/**
	 * 키보드 토글한다
	 */
	final void toggleKeyboard() {
		// A new memo forces the keyboard up; an existing memo starts with it hidden.
		if(newMemo) {
		    // 키보드 강제로 입력
		    InputMethodManager input;
		    input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		    input.showSoftInput(editTextMemo, 
			    InputMethodManager.SHOW_FORCED);
		} else {
			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(editTextMemo.getWindowToken(), 0);
		}
	}

	@Override
	public void onBackPressed() {
	    sendDismissResult();
	}

	/**
	 * 백버튼, 메모 외곽선 누를때 결과
	 */
	private void sendDismissResult() {
		Intent data = new Intent();
		// Result codes: 1 dismiss, 2 new memo saved, 3 existing memo edited, 4 deleted. Every
		// result carries the webview index so the caller can route it.
		data.putExtra("intent_memo_popup_result", 1);
		data.putExtra("intent_my_webview_index", webviewIndex);

		setResult(Activity.RESULT_OK, data);
	    closeMemo();
	}

	/**
	 * 메모 저장하기를 누를때 결과
	 */
	final void sendSaveResult() {
		// 메모 내용 저장
		Intent data = new Intent();

		if(newMemo) {
			// 새로운 메모 저장
			data.putExtra("intent_memo_popup_result", 2);
			data.putExtra("intent_my_webview_index", webviewIndex);
			data.putExtra("intent_new_memo_text", 
					editTextMemo.getText().toString());
		} else {
			// 기존 메모 수정
			data.putExtra("intent_memo_popup_result", 3);
			data.putExtra("intent_my_webview_index", webviewIndex);
			data.putExtra("intent_pen_pk", penPk);
			data.putExtra("intent_new_memo_text", 
					editTextMemo.getText().toString());
		}

		setResult(Activity.RESULT_OK, data);
		closeMemo();
	}
	
	/**
	 * 메모 삭제하기를 누를때 결과
	 */
	private void sendDeleteResult() {
		// 메모 삭제하기
		Intent data = new Intent();
		data.putExtra("intent_memo_popup_result", 4);
		data.putExtra("intent_my_webview_index", webviewIndex);
		data.putExtra("intent_pen_pk", penPk);

		setResult(Activity.RESULT_OK, data);
		closeMemo();
	}
	
	/**
	 * 메모창을 닫는다
	 */
	private void closeMemo() {
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(editTextMemo.getWindowToken(), 0);			
		
		// overridePendingTransition only applies when called right after finish(), so the
		// animation call must stay after it.
		finish();

		playCloseAnimation(animType);
	}

	/* (non-Javadoc)
	 * @see com.calrovio.epub.reader.custom.PopupCallbacks#onHide()
	 */
    @Override
    public void onHide() {
		// 키보드가 숨겨지면 메모 레이아웃을 원래 위치로 즉시 복원
		LinearLayout.LayoutParams lp1 = 
		(LinearLayout.LayoutParams) layoutElemMemoTopAdjust.getLayoutParams();

		lp1.height = adjustedHeightPixel;
		layoutElemMemoTopAdjust.setLayoutParams(lp1);
    }

	/**
	 * 선택된 애니메이션에 따라 닫기 애니메이션을 적용한다
	 * @param aninum 애니메이션 종류
	 */
	private void playCloseAnimation(int aninum) {
		switch(aninum) {
		// animType 1 shrinks toward the bottom. Every other value, including the default 2,
		// shrinks toward the top.
		case 1:
			overridePendingTransition(R.anim.shrink_from_bottom, R.anim.shrink_from_bottom); 

			break;
		default:
			overridePendingTransition(R.anim.shrink_from_top, R.anim.shrink_from_top); 

			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Tapping layout_memo dismisses the popup the same way the back key does.
		if(id == R.id.layout_memo) {
			sendDismissResult();
		} else if(id == R.id.memo_save) {
			sendSaveResult();
		} else if(id == R.id.memo_delete) {
			sendDeleteResult();
		}
	}
}
