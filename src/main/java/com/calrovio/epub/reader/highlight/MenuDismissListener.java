package com.calrovio.epub.reader.highlight;

/**
 * 형광펜 메뉴 창 닫힘을 알리기 위한 리스너
 * 
 */
public interface MenuDismissListener {
	/**
	 * 팝업메뉴가 종료되었음을 알린다.
	 */
	public void onDismissed();
}
