package com.calrovio.epub.lib.callbacks;

/**
 * 노트 관련 콜백 리스너
 */
public interface NoteCallback {
    /**
     * A page failed to load in a web view.
     * @param errorCode the web view's error code
     * @param description the error text
     * @param failingUrl the address that failed
     */
    void onReceivedError(int errorCode, String description, String failingUrl);

    /**
     * 노트 삭제 시 호출
     */
    void onNoteDeleted(String noteId);

    /**
     * 범위 안에 노트가 있는지 확인
     * @param start 시작 위치
     * @param end 끝 위치
     */
    boolean isNoteInRange(int start, int end);
}
