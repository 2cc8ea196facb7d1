package com.calrovio.epub.reader.epub;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.util.UiUtils;
import com.calrovio.epub.reader.widget.ViewModeMenuListener;

/**
 * Passes view-mode menu callbacks straight to the page; it holds no state of its own.
 */
class TtsControlAdapter implements ViewModeMenuListener {
    private final ReflowBookScrollPage page;

    TtsControlAdapter(ReflowBookScrollPage page) {
        this.page = page;
    }
    
    @Override
    public void onRefreshViewState() {
        page.refreshViewState();
    }

    @Override
    public void onPageCurlSelected(Boolean needProgress) {
        // needProgress is a boxed Boolean and is passed through unchanged.
        page.applyPageCurl(needProgress);
    }

    @Override
    public void onRefreshLayoutState() {
        page.refreshLayoutState();
    }

    @Override
    public void onScrollSelected(Boolean needProgress) {
        page.applyScroll(needProgress);
    }

    @Override
    public void onRefreshDisplayState() {
        page.refreshDisplayState();
    }

    @Override
    public void onUnsupportedSelected() {
        // Unsupported modes only show a message; the current mode is not changed.
        String msg = page.context.getString(R.string.msg_not_supported_in_this_version);
        UiUtils.showMessage(page.context, msg);
    }
    
    @Override
    public void onDismissRequested() {
        page.dismissAdjustMenu();
    }
}
