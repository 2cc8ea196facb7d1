/*
 * Static entry points that open a book for the host app and copy host values into the reader's
 * global configuration. Both open calls first check AppConfig2.libraryReady. openBook hands the
 * file to BookLauncher. openCallbackBook reads an in-memory EPUB through InternalEPubDataProvider
 * and imports it under a placeholder entry. The last open status lives in currentCurPage and is
 * read back through getLastResult, while applyThemeSettings and toBookInfo translate host objects
 * into ReaderState and AppConfig2 flags or a viewer BookInfo.
 */
package com.calrovio.epub.lib.state;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;

import com.calrovio.epub.lib.callbacks.ProgressCallback;
import com.calrovio.epub.lib.settings.PageStyle;
import com.calrovio.epub.lib.settings.PageViewClasses;
import com.calrovio.epub.lib.types.BookLayout;
import com.calrovio.epub.lib.types.ReadingDirection;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.BaseBookStore;
import com.calrovio.epub.reader.database.BookImporter;
import com.calrovio.epub.reader.database.BookListDao;
import com.calrovio.epub.reader.database.SqliteBookStore;
import com.calrovio.epub.reader.file.FontFileInfo;
import com.calrovio.epub.reader.launch.BookLauncher;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.InternalEPubDataProvider;

import java.util.ArrayList;

public class ReaderApi {
    public static boolean viewChanged = false;

    private static String currentVersion = "";

    /**
     * Status of the last open: 2 when the library isn't ready, otherwise the value
     * BookLauncher.openBook returned. openCallbackBook changes it only in the not-ready case.
     */
    private static int currentCurPage = 0;

    public static int getLastResult() {
        return currentCurPage;
    }

    /**
     * Returns the launcher's status, or 2 without opening anything when AppConfig2.libraryReady is
     * false. context must be an Activity, since it is cast to one before launching, and any other
     * Context throws ClassCastException.
     */
    public static int openBook(
            Context context,
            String filePath,
            String bookInfo,
            int bookmarkPage,
            int pageCount,
            String pathPrefix,
            Parcelable state
    ) {
        if ( !AppConfig2.libraryReady ) {
            currentCurPage = 2;
            return currentCurPage;
        }
        // A null or empty bookInfo keeps whatever annotation record ReaderGlobals.sharedReaderData
        // already held.
        if ( bookInfo != null && bookInfo.length() > 0 ) {
            ReaderGlobals.sharedReaderData = AnnotationCodec.parseAnnotationRecord(AnnotationCodec.noteKind, bookInfo);
        }
        BookLauncher launcher = new BookLauncher( context );
        currentCurPage = launcher.openBook( (Activity) context, filePath, bookmarkPage, pageCount, pathPrefix, state );

        return currentCurPage;
    }

    /**
     * Returns filePath after importing it as the placeholder book. It returns null when the
     * library isn't ready, when AppConfig2.resourceLoader is not EPUB_CALLBACK, or when openEpub
     * fails, and only the not-ready case updates getLastResult.
     */
    public static String openCallbackBook(
            Context context,
            String filePath,
            ProgressCallback callback,
            PageStyle pageStyle
    ) {
        if ( !AppConfig2.libraryReady ) {
            currentCurPage = 2;
            return null;
        }
        String result = null;
        // dummy epub file open
        if ( AppConfig2.resourceLoader == ResourceLoader.EPUB_CALLBACK ) {
            // 외부 읽기 시작
            boolean bInit = InternalEPubDataProvider.getInstance().openEpub( callback );
            if ( bInit ) {
                // the readers play the in-memory book's audio and video through the media server
                AppConfig2.mediaServerEnabled = true;
                // Order here: media flag, host page style, import, then close; close runs only
                // when openEpub succeeded.
                ReaderSession.applySettings( context, pageStyle );
                result = importDummyBook( context, filePath );
                InternalEPubDataProvider.getInstance().close();
            }
        }
        return result;
    }

    /**
     * A null argument resets both ReaderState flags to false and leaves the AppConfig2 screen
     * classes as they were. Otherwise each flag is true when any class in its group differs from a
     * fresh PageViewClasses: the three reflow classes drive isNightMode and the two fixed-layout
     * classes drive isBookmarkMode.
     */
    public static void applyThemeSettings( PageViewClasses viewClasses ) {
        if ( viewClasses == null ) {
            ReaderState.isNightMode = false;
            ReaderState.isBookmarkMode = false;
        } else {
            // 저장된 뷰 클래스와 다르면 변경으로 표시 (the program's own screens: a host that has
            // already put its screens in place keeps the flags on when its reader applies them again)
            PageViewClasses own = new PageViewClasses();
            if ( !own.reflowOnePage.equals( viewClasses.reflowOnePage ) ||
                    !own.reflowTwoPage.equals( viewClasses.reflowTwoPage ) ||
                    !own.reflowScroll.equals( viewClasses.reflowScroll ) ) {
                ReaderState.isNightMode = true;
            } else {
                ReaderState.isNightMode = false;
            }

            // A null incoming class counts as a change.
            if ( !own.fixedLayoutOnePage.equals( viewClasses.fixedLayoutOnePage ) ||
                    !own.fixedLayout.equals( viewClasses.fixedLayout ) ) {
                ReaderState.isBookmarkMode = true;
            } else {
                ReaderState.isBookmarkMode = false;
            }

            // The copy runs after the comparison and whatever its result, so null incoming classes
            // are stored too.
            AppConfig2.pageReaderActivity = viewClasses.reflowOnePage;
            AppConfig2.horizontalReaderActivity = viewClasses.reflowTwoPage;
            AppConfig2.scrollReaderActivity = viewClasses.reflowScroll;
            AppConfig2.movieReaderActivity = viewClasses.fixedLayoutOnePage;
            AppConfig2.audioReaderActivity = viewClasses.fixedLayout;

        }
    }

    /**
     * Copies metadata field by field (creator becomes author, coverImg becomes coverPath) and
     * builds spinePath from the book's directory plus its spine file name.
     */
    public static com.calrovio.epub.lib.settings.BookInfo toBookInfo(BookInfo bookInfo) {
        com.calrovio.epub.lib.settings.BookInfo viewer = new com.calrovio.epub.lib.settings.BookInfo();
        viewer.title = bookInfo.title;
        viewer.author = bookInfo.creator;
        viewer.subject = bookInfo.subject;
        viewer.rights = bookInfo.rights;
        viewer.date = bookInfo.date;
        viewer.description = bookInfo.description;
        viewer.coverPath = bookInfo.coverImg;

        String filename;
        // substring drops the first 16 characters, which is the marker only when the path starts
        // with it: "CalrovioDummy_Dir/books/a" becomes "books/a" before withTrailingSlash.
        if (bookInfo.filePath.indexOf("CalrovioDummy_Dir/") > -1) {
            filename = FileUtil.withTrailingSlash(bookInfo.filePath.substring("CalrovioDummy_Dir/".length()));
        } else {
            filename = FileUtil.withTrailingSlash(bookInfo.filePath);
        }

        // filename, as FileUtil.withTrailingSlash returns it, is joined straight to spineFile with
        // no separator added here.
        viewer.spinePath = filename + bookInfo.spineFile;

        // 1~3: reflow, 4~6: fixed layout
        if (bookInfo.epubFormat == 1) {
            // Example: epubFormat 5 gives FIXEDLAYOUT with RTL; 2 and 5 are right-to-left, 3 and 6
            // vertical right-to-left.
            viewer.layout    = BookLayout.REFLOW;
            viewer.direction = ReadingDirection.LTR;
        } else if (bookInfo.epubFormat == 2) {
            viewer.layout    = BookLayout.REFLOW;
            viewer.direction = ReadingDirection.RTL;
        } else if (bookInfo.epubFormat == 3) {
            viewer.layout    = BookLayout.REFLOW;
            viewer.direction = ReadingDirection.VERTICAL_RTL;
        } else if (bookInfo.epubFormat == 4) {
            viewer.layout    = BookLayout.FIXEDLAYOUT;
            viewer.direction = ReadingDirection.LTR;
        } else if (bookInfo.epubFormat == 5) {
            viewer.layout    = BookLayout.FIXEDLAYOUT;
            viewer.direction = ReadingDirection.RTL;
        } else if (bookInfo.epubFormat == 6) {
            viewer.layout    = BookLayout.FIXEDLAYOUT;
            viewer.direction = ReadingDirection.VERTICAL_RTL;
        }

        // Any layoutType outside 1 to 6 leaves layout and direction at their BookInfo defaults.
        return viewer;
    }

    /**
     * Registers the in-memory book under a fixed placeholder entry and returns dummyPath
     * unchanged.
     */
    private static String importDummyBook(Context context, String dummyPath) {

        BaseBookStore bookDao = null;
        // Fixed at 2, so the switch always picks BookListDao, and case 1 and default are not
        // reached.
        int databaseIdentifier = 2;
        switch( databaseIdentifier ){
            case 1:
                bookDao = new SqliteBookStore(context);
                break;
            case 2:
                bookDao = new BookListDao(context);
                break;
            default:
                break;
        }

        ArrayList<FontFileInfo> files = new ArrayList<FontFileInfo>();
        FontFileInfo fileInfo = new FontFileInfo();
        // name uses the same marker string that toBookInfo looks for in a book's filePath. Only
        // displayName carries the caller's path.
        fileInfo.name = "CalrovioDummy_Dir";
        fileInfo.path = "CalrovioDummy_Filename.epub";
        fileInfo.displayName = dummyPath;
        files.add( fileInfo );

        ArrayList<BookInfo> bookInfos = new ArrayList<BookInfo>();
        if ( bookDao.searchBooks(files, "N", "N", "Y", context, bookInfos).size() > 0 ) {
            // do nothing
        }

        // The importer gets files together with the bookInfos list that was passed to searchBooks.
        BookImporter importer = new BookImporter( context );
        importer.importBooks( files, bookInfos );
        return dummyPath;
    }

}
