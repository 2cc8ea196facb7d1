package com.calrovio.epub.lib.callbacks;

/**
 * 노트 관련 콜백 리스너
 */
public interface NoteCallback {
    /**
     * 노트 저장 완료 시 호출
     * @param pageIndex 페이지 인덱스
     * @param noteId 노트 ID
     * @param noteType 노트 유형
     */
    void onNoteSaved(int pageIndex, String noteId, String noteType);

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
