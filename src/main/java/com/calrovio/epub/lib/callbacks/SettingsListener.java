package com.calrovio.epub.lib.callbacks;

/**
 * 설정 변경 리스너
 */
public interface SettingsListener {
    /**
     * 개별 설정 변경 시 호출
     * @param changed 변경 여부
     * @param oldValue 이전값
     * @param newValue 새 값
     */
    void onSettingChanged(boolean changed, int oldValue, int newValue);

    /**
     * 전체 페이지 설정 변경 시 호출
     * @param fontChanged 글꼴 변경 여부
     * @param marginChanged 여백 변경 여부
     * @param lineHeightChanged 줄간격 변경 여부
     * @param pageModeChanged 페이지모드 변경 여부
     * @param specialFlag 특수 플래그
     * @param stateId 상태 ID
     */
    void onAllSettingsChanged(boolean fontChanged, boolean marginChanged, boolean lineHeightChanged,
                              boolean pageModeChanged, boolean specialFlag, int stateId);
}
