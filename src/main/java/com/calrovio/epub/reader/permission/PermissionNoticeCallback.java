package com.calrovio.epub.reader.permission;

/**
 * Notice a result of
 * {@link com.calrovio.epub.reader.permission.PermissionNoticeDialog#showNotice(Context, PermissionNoticeCallback)}
 */
public interface PermissionNoticeCallback {
    /**
     * agree is true only when the OK button was tapped. Back, cancel and any other view report
     * false.
     */
    void onResult(boolean agree);
}
