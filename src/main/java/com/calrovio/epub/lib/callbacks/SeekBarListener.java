package com.calrovio.epub.lib.callbacks;

import android.widget.SeekBar;

/**
 * 시크바 리스너
 */
public interface SeekBarListener {
    /**
     * 시크바 드래그 시작 시 호출
     * @param seekBar 시크바 객체
     */
    void onSeekStart(SeekBar seekBar);

    /**
     * 시크바 진행률 변경 시 호출
     * @param seekBar 시크바 객체
     * @param progress 진행률 값
     * @param fromUser 사용자 조작 여부
     */
    void onSeekChanged(SeekBar seekBar, int progress, boolean fromUser);

    /**
     * 시크바 라벨 텍스트 표시
     * @param label 라벨 텍스트
     * @param displayText 표시 텍스트
     */
    void onSeekLabel(String label, String displayText);

    /**
     * 시크바 상세 정보 설정
     */
    void onSeekDetail(String label, int offset, int lineIndex, int totalLines,
                      int pageIndex, String dateText, int year, int month);

    /**
     * 시크바 드래그 종료 시 호출
     * @param seekBar 시크바 객체
     */
    void onSeekStop(SeekBar seekBar);
}
