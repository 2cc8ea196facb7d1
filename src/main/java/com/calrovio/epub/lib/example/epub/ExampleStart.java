/*
 * Starts the reader for one book file: it registers five example page-view classes with ReaderApi,
 * then, if the launching intent carries a path, opens that file through BookStreamer with a fixed
 * page style and asks for a page. The activity sets no view of its own and finishes once any
 * started activity returns a result.
 */
package com.calrovio.epub.lib.example.epub;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calrovio.epub.lib.example.storage.RandomAccessFileSource;
import com.calrovio.epub.lib.settings.PageStyle;
import com.calrovio.epub.lib.settings.PageViewClasses;
import com.calrovio.epub.lib.settings.SavedState;
import com.calrovio.epub.lib.state.ReaderApi;
import com.calrovio.epub.lib.stream.BookStreamer;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.TextAlign;
import com.calrovio.epub.lib.types.ThemeColor;

import java.io.File;

/**
 * The example app's start: the embedding app's part and no more. It makes the example's five
 * reader screens the ones the library opens (as ReaderConfig hands them over), then opens the book
 * file named in its intent (the intent's data, a file path) through BookStreamer with the file as
 * the book's source, as the shelf's openBookInReader does. It closes when the reader returns.
 */
public class ExampleStart extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PageViewClasses classes = new PageViewClasses();
        classes.reflowOnePage = ReflowOnePageEx.class;
        classes.reflowTwoPage = ReflowTwoPageEx.class;
        classes.reflowScroll = ReflowScrollPageEx.class;
        classes.fixedLayoutOnePage = FixedLayoutOnePageEx.class;
        classes.fixedLayout = FixedLayoutTwoPageEx.class;
        // Applied before the intent is checked, so the classes are registered even when no book is
        // opened.
        ReaderApi.applyThemeSettings(classes);

        Uri uri = getIntent().getData();
        // A missing intent URI or path opens nothing and closes the screen at once.
        if (uri == null || uri.getPath() == null) {
            finish();
            return;
        }
        String path = uri.getPath();
        PageStyle pageStyle = new PageStyle();
        pageStyle.fontIndex = -1;
        pageStyle.marginIndex = 1;
        pageStyle.lineIndex = -1;
        pageStyle.textAlign = TextAlign.ORIGINAL;
        pageStyle.pageMode = PageMode.SINGLE;
        pageStyle.theme = ThemeColor.WHITE;
        SavedState savedState = new SavedState();
        savedState.lastHref = path;

        // The book's display name is the file's last path segment, e.g. /sdcard/a/book.epub gives
        // book.epub; the content is read through a RandomAccessFileSource on the full path.
        BookStreamer.open(this, new File(path).getName(), new RandomAccessFileSource(path), pageStyle);
        BookStreamer.readPage(this, "", savedState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result closes this screen, whatever its request and result codes.
        finish();
    }
}
