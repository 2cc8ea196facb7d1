package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.epub.setting.SettingKey;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;

/**
 * Applies one setting change to the reader state and to all three page web views, then redraws as
 * much as that setting needs.
 */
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
      // These flags pick which of the shared steps after the branches run; a branch that sets none
      // of them only clears the view state.
      boolean redrawBook = false;
      boolean reinitWebViews = false;
      boolean updateWebViewPages = false;    
      
      // Each branch writes the value to readerState and to all three views so they never disagree.
      if (this.setting == SettingKey.FONT_FAMILY) {
         page.bookInfo.fontFamily = this.value;
         page.leftWebView.settings.fontFamily = this.value;
         page.centerWebView.settings.fontFamily = this.value;
         page.pageViewThree.settings.fontFamily = this.value;
         
         reinitWebViews = true;
         redrawBook = true;
         updateWebViewPages = true;
      } 
      else if (this.setting == SettingKey.FONT_SIZE) {
         page.bookInfo.fontSize = this.value;
         page.leftWebView.settings.fontSize = this.value;
         page.centerWebView.settings.fontSize = this.value;
         page.pageViewThree.settings.fontSize = this.value;
         
         // Font size does not set updateWebViewPages, so the current view is refreshed at the end
         // instead.
         page.markSettingsChanged(0);
         reinitWebViews = true;
         redrawBook = true;
      } 
      else if (this.setting == SettingKey.LINE_HEIGHT) {
         page.bookInfo.lineHeight = this.value;
         page.leftWebView.settings.lineHeight = this.value;
         page.centerWebView.settings.lineHeight = this.value;
         page.pageViewThree.settings.lineHeight = this.value;

         reinitWebViews = true;
         redrawBook = true;
         updateWebViewPages = true;
      } 
      else if (this.setting == SettingKey.PARAGRAPH_ALIGN) {
         page.bookInfo.paragraphAlign = this.value;
         page.leftWebView.settings.paragraphAlign = this.value;
         page.centerWebView.settings.paragraphAlign = this.value;
         page.pageViewThree.settings.paragraphAlign = this.value;
         
         reinitWebViews = true;
         redrawBook = true;
         updateWebViewPages = true;
      } 
      else if (this.setting == SettingKey.THEME) {
         if (AppConfig.curlEffectEnabled && page.curlView != null) {
            final int color = DeviceUtils.getThemeColor(page.context, PreferenceStore.getBookBackground(page.context));
            page.curlView.setBackgroundColor(color);
         }
         reinitWebViews = true;
         redrawBook = true;
         updateWebViewPages = true;
      } 
      else if (this.setting == SettingKey.PAGE_VIEW_MODE) {
         // Page mode (3) and scroll mode (4) switch the whole reader and return before any redraw.
         // Any other value falls through with every flag false.
         if (this.value == 3) {
            page.dismissPopups();
            page.enablePageMode(true);
            return;            
         }
         else if (this.value == 4) {
            /* Scroll mode is not available for vertical right-to-left layouts. */
            if (page.bookInfo.layout == 3) {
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

      page.getCurrentWebView().clearViewState();
      
      if (reinitWebViews) {
         page.clearSearchResults();
      }

      // A view counts as loaded only when its html is non-empty; empty views get neither settings
      // nor a page index.
      boolean isLeftPageLoaded = page.leftWebView.html.length() > 0;
      boolean isCenterPageLoaded = page.centerWebView.html.length() > 0;
      boolean isRightPageLoaded = page.pageViewThree.html.length() > 0;
      
      if (redrawBook) {
         page.showDefaultDialog("");
         page.pendingChangeType = this.setting;

         // State is saved only when no entry exists for it yet.
         if (page.bookStore.countEntries(page.bookInfo) == 0) {
            page.bookStore.saveState(page.bookInfo, page.context);
         }

         page.refreshHighlights();
         
         if (isLeftPageLoaded) {
            page.leftWebView.needsReload = false;
            page.leftWebView.applySettings(page.bookInfo);
         }
         if (isCenterPageLoaded) {
            page.centerWebView.needsReload = false;
            page.centerWebView.applySettings(page.bookInfo);
         }
         if (isRightPageLoaded) {
            page.pageViewThree.needsReload = false;
            page.pageViewThree.applySettings(page.bookInfo);
         }

      }
      
      if (updateWebViewPages) {
         page.isDocumentReady = true;
         // Pages are set to the count before it is raised, e.g. loadedSpineCount 3 sets page 2 and
         // leaves the count at 4.
         int desiredIndex = page.loadedSpineCount - 1;

         if (isLeftPageLoaded) {
            page.leftWebView.setPage(desiredIndex);
         }
         
         if (isCenterPageLoaded) {
            page.centerWebView.setPage(desiredIndex);
         }
         
         if (isRightPageLoaded) {
            page.pageViewThree.setPage(desiredIndex);
         }
         page.loadedSpineCount++;
      } 
      else if (setting == SettingKey.FONT_SIZE) {
         page.getCurrentWebView().refreshView();
      }
   };
}
