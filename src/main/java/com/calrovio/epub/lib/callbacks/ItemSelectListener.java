package com.calrovio.epub.lib.callbacks;

import com.calrovio.epub.lib.types.PageSide;

/**
 * 아이템 선택 리스너
 */
public interface ItemSelectListener {
    /**
     * 아이템 선택 시 호출
     * @param isHit 선택 성공 여부
     * @param side 좌/우 페이지
     */
    void onItemSelected(boolean isHit, PageSide side);
}
