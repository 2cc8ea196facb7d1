package com.calrovio.epub.lib.callbacks;

import com.calrovio.epub.lib.settings.RemoteNote;
import com.calrovio.epub.lib.settings.SyncBookmark;
import com.calrovio.epub.lib.settings.SyncHighlight;

/**
 * 옵저버 레지스트리 리스너
 */
public interface ObserverRegistry {
    /**
     * 북마크 옵저버 추가
     */
    void addBookmarkObserver(SyncBookmark observer);

    /**
     * 하이라이트 옵저버 추가
     */
    void addHighlightObserver(SyncHighlight observer);

    /**
     * 노트 옵저버 추가
     */
    void addNoteObserver(RemoteNote observer);

    /**
     * 북마크 옵저버 교체
     */
    void replaceBookmarkObserver(SyncBookmark observer);

    /**
     * 하이라이트 옵저버 교체
     */
    void replaceHighlightObserver(SyncHighlight observer);

    /**
     * 북마크 옵저버 제거
     */
    void removeBookmarkObserver(SyncBookmark observer);

    /**
     * 하이라이트 옵저버 제거
     */
    void removeHighlightObserver(SyncHighlight observer);

    /**
     * 노트 옵저버 제거
     */
    void removeNoteObserver(RemoteNote observer);

    /**
     * 옵저버에 변경 알림
     * @param changeType 변경 유형 문자열
     */
    void notifyObservers(String changeType);
}
