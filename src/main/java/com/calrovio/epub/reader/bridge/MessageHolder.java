/*
 * Translates app string-resource ids into numeric message codes and passes them to one static
 * PageFilter listener. The listener receives a code instead of text. toMessageCode is the single
 * mapping that both hasMessage and showMessage use, so the two always agree on which ids are
 * known. The listener must be set before showMessage receives a mapped id.
 */
package com.calrovio.epub.reader.bridge;

import com.calrovio.epub.lib.callbacks.PageFilter;
import com.calrovio.epub.reader.app.R;

public class MessageHolder {
  private static PageFilter listener = null;

  public static PageFilter getListener() {
    return listener;
  }

  public static void setListener(PageFilter listener) {
    MessageHolder.listener = listener;
  }

  /**
   * Returns true only for the ids listed in toMessageCode, since those are the only ones mapped to
   * a positive code.
   */
  public static boolean hasMessage(int msgId) {
    return toMessageCode(msgId) > 0;
  }

  public static void showMessage(int msgId) {
    int messageCode = toMessageCode(msgId);
    // Unmapped ids get -1 and are silently dropped, so the listener never sees a non-positive
    // code.
    if (messageCode > 0) {
      getListener().accept(messageCode);
    }
  }

  /**
   * Compares against R.string ids, which are runtime resource constants, so this uses an if/else
   * chain instead of a switch. The codes are multiples of 10 from 10 to 190. For example,
   * msg_page_first maps to 10 and msg_page_last to 20, and any other id maps to -1.
   */
  private static int toMessageCode(int msgId) {
    if (msgId == R.string.msg_page_last) {
      return 20;
    } else if (msgId == R.string.msg_page_first) {
      return 10;
    } else if (msgId == R.string.msg_image_last) {
      return 40;
    } else if (msgId == R.string.msg_image_first) {
      return 30;
    } else if (msgId == R.string.msg_table_last) {
      return 60;
    } else if (msgId == R.string.msg_table_first) {
      return 50;
    } else if (msgId == R.string.msg_invalid_tel_retry) {
      return 70;
    } else if (msgId == R.string.msg_invalid_url_retry) {
      return 80;
    } else if (msgId == R.string.msg_invalid_email_retry) {
      return 90;
    } else if (msgId == R.string.msg_cfi_does_not_supported_in_double_page_mode) {
      return 100;
    } else if (msgId == R.string.msg_media_overlay_not_support_double_page_mode) {
      return 110;
    } else if (msgId == R.string.msg_do_not_support_scroll_feature_for_vertial_RTL_books) {
      return 120;
    } else if (msgId == R.string.msg_do_not_support_scroll_feature_for_vertial_RTL_books__switch_to_page_view_mode) {
      return 130;
    } else if (msgId == R.string.msg_double_page_mode_not_applied_in_portrait_device_mode) {
      return 140;
    } else if (msgId == R.string.msg_pagination_with_mathml) {
      return 150;
    } else if (msgId == R.string.msg_double_page_mode_can_use_after_mathml_conversion) {
      return 160;
    } else if (msgId == R.string.msg_highlight_memo_bookmark_can_use_after_mathml_optimization) {
      return 170;
    } else if (msgId == R.string.msg_pagination_completed) {
      return 180;
    } else if (msgId == R.string.reflowbook_onepage_copy_to_clipboard_msg) {
      return 190;
    }
    return -1;
  }
}
