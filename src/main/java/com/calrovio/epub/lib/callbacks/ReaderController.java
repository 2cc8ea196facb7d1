package com.calrovio.epub.lib.callbacks;

import com.calrovio.epub.lib.settings.LabelPair;

/**
 * 리더 컨트롤러 리스너
 */
public interface ReaderController {
	/**
	 * 리더 컨트롤러 리스너 연결
	 * @param listener 컨트롤러 리스너 정보
	 */
	void attachListener(LabelPair listener);

	/**
	 * 리더 컨트롤러 시작
	 */
	void onStart();

	/**
	 * 리더 컨트롤러 중지
	 */
	void onStop();
}
