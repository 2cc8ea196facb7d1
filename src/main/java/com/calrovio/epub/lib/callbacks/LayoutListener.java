package com.calrovio.epub.lib.callbacks;

import com.calrovio.epub.lib.settings.BookInfo;

/**
 * 레이아웃 변경 리스너
 */
public interface LayoutListener {
    /**
     * 레이아웃 변경 시 호출
     * @param readerState 변경 된 리더 상태
     */
    void onLayoutChanged(BookInfo readerState);

    /**
     * 레이아웃 새로고침
     */
    void refreshLayout();
}
