package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;

class SettingApplyTask implements Runnable {
   private final SettingKey setting;
   private final int value;   
   private final ReflowBookOnePage page;
      
   SettingApplyTask(ReflowBookOnePage page, SettingKey setting, int value) {
      this.page = page;
      this.setting = setting;
      this.value = value;
   }

   @Override
   public void run() {
      // redrawBook reloads highlights and position lists, reinitWebViews clears search results and
      // updateWebViewPages reloads CSS; all start false, so a setting not matched below, or
      // PAGE_VIEW_MODE with a value other than 3 or 4, only refreshes the current view.
      boolean redrawBook = false;
      boolean reinitWebViews = false;
      boolean updateWebViewPages = false;    
      
      if (this.setting == SettingKey.FONT_FAMILY) {
         page.bookInfo.fontType = this.value;
         page.leftWebView.pageState2.fontType = this.value;
         page.centerWebView.pageState2.fontType = this.value;
         page.pageViewThree.pageState2.fontType = this.value;
         
         reinitWebViews = true;
         redrawBook = true;
         updateWebViewPages = true;
      } 
      else if (this.setting == SettingKey.FONT_SIZE) {
         page.bookInfo.fontSize = this.value;
         page.leftWebView.pageState2.fontSize = this.value;
         page.centerWebView.pageState2.fontSize = this.value;
         page.pageViewThree.pageState2.fontSize = this.value;
         
         // Only font size calls markSettingsChanged(0), and it leaves updateWebViewPages false, so
         // it ends with sendDelayedUpdate instead of loadCss.
         page.markSettingsChanged(0);
         reinitWebViews = true;
         redrawBook = true;
      } 
      else if (this.setting == SettingKey.LINE_HEIGHT) {
         page.bookInfo.lineHeight = this.value;
         page.leftWebView.pageState2.lineHeight = this.value;
         page.centerWebView.pageState2.lineHeight = this.value;
         page.pageViewThree.pageState2.lineHeight = this.value;

         reinitWebViews = true;
         redrawBook = true;
         updateWebViewPages = true;
      } 
      else if (this.setting == SettingKey.PARAGRAPH_ALIGN) {
         page.bookInfo.textAlign = this.value;
         page.leftWebView.pageState2.textAlign = this.value;
         page.centerWebView.pageState2.textAlign = this.value;
         page.pageViewThree.pageState2.textAlign = this.value;
         
         reinitWebViews = true;
         redrawBook = true;
         updateWebViewPages = true;
      } 
      else if (this.setting == SettingKey.THEME) {
         // The curl view is recolored to the theme color only when the curl effect is on and the
         // view exists; the web views are updated through the flags.
         if (AppConfig.curlEffectEnabled && page.curlView != null) {
            final int color = DeviceUtils.getThemeColor(page.context, PreferenceStore.getBookBackground(page.context));
            page.curlView.setBackgroundColor(color);
         }
         reinitWebViews = true;
         redrawBook = true;
         updateWebViewPages = true;
      } 
      else if (this.setting == SettingKey.PAGE_VIEW_MODE) {
         // Value 3 switches to page mode and 4 to scroll mode, each returning before any refresh
         // or reload below.
         if (this.value == 3) {
            page.dismissPopups();
            page.enablePageMode(true);
            return;            
         }
         else if (this.value == 4) {
            /* Scroll mode is not available for vertical right-to-left layouts. */
            if (page.bookInfo.epubFormat == 3) {
               Alerts.showToast(page.context, R.string.msg_do_not_support_scroll_feature_for_vertial_RTL_books);
               return;
            }
            else {
               page.dismissPopups();
               page.enableScrollMode(true);  
               return;
            }
         }
      }

      page.getCurrentWebView().refreshPage();
      
      if (reinitWebViews) {
         page.clearSearchResults();
      }

      // A web view counts as loaded when its bookFilePath is non-empty, so bookFilePath must not
      // be null; only loaded views get position lists and CSS reloaded.
      boolean isLeftPageLoaded = page.leftWebView.bookFilePath.length() > 0;
      boolean isCenterPageLoaded = page.centerWebView.bookFilePath.length() > 0;
      boolean isRightPageLoaded = page.pageViewThree.bookFilePath.length() > 0;
      
      if (redrawBook) {
         page.showDefaultDialog("");
         // pendingChangeType records which setting triggered the redraw, set while the default
         // dialog is showing.
         page.pendingChangeType = this.setting;

         if (page.bookStore.countSpineItems(page.bookInfo) == 0) {
            page.bookStore.prepareBook(page.bookInfo, page.context);
         }

         page.refreshHighlights();
         
         if (isLeftPageLoaded) {
            page.leftWebView.bodyFontSizeChanged = false;
            page.leftWebView.loadPositionList(page.bookInfo);
         }
         if (isCenterPageLoaded) {
            page.centerWebView.bodyFontSizeChanged = false;
            page.centerWebView.loadPositionList(page.bookInfo);
         }
         if (isRightPageLoaded) {
            page.pageViewThree.bodyFontSizeChanged = false;
            page.pageViewThree.loadPositionList(page.bookInfo);
         }

      }
      
      if (updateWebViewPages) {
         page.isDocumentReady = true;
         // Each CSS reload uses the count before it is incremented. Example: loadedSpineCount 5
         // loads CSS with index 4 on every loaded view, then becomes 6.
         int desiredIndex = page.loadedSpineCount - 1;

         if (isLeftPageLoaded) {
            page.leftWebView.loadCss(desiredIndex);
         }
         
         if (isCenterPageLoaded) {
            page.centerWebView.loadCss(desiredIndex);
         }
         
         if (isRightPageLoaded) {
            page.pageViewThree.loadCss(desiredIndex);
         }
         page.loadedSpineCount++;
      } 
      else if (setting == SettingKey.FONT_SIZE) {
         page.getCurrentWebView().sendDelayedUpdate();
      }
   };
}
