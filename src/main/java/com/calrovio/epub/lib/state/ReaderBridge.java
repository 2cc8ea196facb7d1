/*
 * Static helpers that link the reader's list screens to its stores and to an optional sync target.
 * The intent builders put a spine index and page into string-keyed extras; the page is page plus
 * an offset when the entry's completion flag is "Y", and 0 otherwise. The list loaders clear the
 * caller's list, let a store fill it, and map each entry to a list record whose first field is its
 * position. The save and delete methods always write locally first. They then encode the record
 * for SyncRegistry.syncTarget only when AppConfig2.syncEnabled and ReaderState.isNightMode are
 * both set. The sync methods decode incoming records with the same kind constant used to encode
 * them, and insert them through AnnotationWriter.
 */
package com.calrovio.epub.lib.state;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.calrovio.epub.lib.settings.BookmarkRecord;
import com.calrovio.epub.lib.settings.HighlightRecord;
import com.calrovio.epub.lib.settings.ImageRecord;
import com.calrovio.epub.lib.settings.NoteRecord;
import com.calrovio.epub.lib.settings.RemoteNote;
import com.calrovio.epub.lib.settings.SearchRecord;
import com.calrovio.epub.lib.settings.SpanRecord;
import com.calrovio.epub.lib.settings.SyncBookmark;
import com.calrovio.epub.lib.settings.SyncHighlight;
import com.calrovio.epub.lib.settings.TextRecord;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.AnnotationWriter;
import com.calrovio.epub.reader.database.ImageTableLoader;
import com.calrovio.epub.reader.database.PenDao;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpinePageReader;
import com.calrovio.epub.reader.database.SqliteBookmarkStore;
import com.calrovio.epub.reader.database.TocDao;
import com.calrovio.epub.reader.epub.EPubViewerPopup;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.ImageTableEntry;
import com.calrovio.epub.reader.model.ResetState;
import com.calrovio.epub.reader.model.SpineItem;
import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

/**
 * Static helpers that build viewer intents and move annotation data
 * between the reader's stores and the list records.
 */
public class ReaderBridge {

    /**
     * Copies three fields of each page entry into three parallel lists, so that position i in
     * every list refers to the same entry, and passes selectedIndex as the position to open. A
     * null pageList or bookInfo throws before any intent is built.
     */
    public static Intent createViewerIntent(Context context, int selectedIndex,
                                             ArrayList<ImageTableEntry> pageList,
                                             BookInfo bookInfo) {
        ArrayList<String> originPaths = new ArrayList<String>();
        ArrayList<String> headers = new ArrayList<String>();
        ArrayList<String> tableNames = new ArrayList<String>();

        // One pass fills all three lists together, which keeps them the same length and in the
        // same order as pageList.
        for (int i = 0; i < pageList.size(); i++) {
            originPaths.add(pageList.get(i).imagePath);
            headers.add(pageList.get(i).headHtml);
            tableNames.add(pageList.get(i).tableHtml);
        }

        Intent intent = new Intent(context, EPubViewerPopup.class);
        intent.putExtra("intent_now_settings", bookInfo);
        intent.putExtra("intent_opf_dir", bookInfo.opfDir);
        // The single-entry path, head and table extras are sent as empty strings, while the list
        // extras below carry the values.
        intent.putExtra("intent_origin_path", "");
        intent.putExtra("intent_head", "");
        intent.putExtra("intent_table", "");
        intent.putStringArrayListExtra("intent_origin_path_list", originPaths);
        intent.putStringArrayListExtra("intent_head_list", headers);
        intent.putStringArrayListExtra("intent_table_list", tableNames);
        intent.putExtra("intent_table_position", selectedIndex);

        return intent;
    }

    /**
     * Jump intent for a pen entry. item.completeYn must not be null, since equals is called on it.
     */
    public static Intent createPenIntent(Context context, AnnotationRecord item) {
        Intent intent = new Intent();
        intent.putExtra("intent_toc_list_click", true);
        intent.putExtra("intent_now_spine_index", item.spineIndex);
        intent.putExtra("intent_now_pen_date", item.penDate);

        // A completed entry opens at its shifted page, for example page 12 with distancePage 3
        // gives 15; any other flag value opens page 0.
        if (item.completeYn.equals("Y")) {
            intent.putExtra("intent_now_page", item.page + item.distancePage);
        } else {
            intent.putExtra("intent_now_page", 0);
        }
        intent.putExtra("intent_deleted_pen_all_count", 0);
        // Records 4 as the last list button. The other builders write 1 for pages, 3 for bookmarks
        // and 5 for the pen list, and createTocIntent writes nothing.
        PreferenceStore.setTocLastButtonClick(context, 4);
        return intent;
    }

    /**
     * Passes item.page unchanged, with no offset and no completion check, and sends an empty
     * fragment id.
     */
    public static Intent createTocIntent(Context context, ImageTableEntry item) {
        Intent intent = new Intent();
        intent.putExtra("intent_toc_list_click", true);
        intent.putExtra("intent_now_spine_index", item.spineIndex);
        intent.putExtra("intent_now_fragment_id", "");
        intent.putExtra("intent_now_page", item.page);
        intent.putExtra("intent_deleted_pen_all_count", 0);
        return intent;
    }

    /**
     * Returns null when item.src is empty, so callers must check the result before starting it; a
     * null src throws.
     */
    public static Intent createPageIntent(Context context, TocEntry item) {
        Intent intent;

        if (item.src.length() == 0) {
            intent = null;
        } else {
            intent = new Intent();
            intent.putExtra("intent_toc_list_click", true);
            intent.putExtra("intent_now_spine_index", item.spineIndex);
            intent.putExtra("intent_now_fragment_id", item.fragmentId);

            // The raw src is added only for entries with no spine index (-1), so that the target
            // can still be located.
            if (item.spineIndex == -1) {
                intent.putExtra("intent_src", item.src);
            }

            // item.completed must not be null, since equals is called on it; for example page 20
            // with distance 5 gives 25.
            if (item.completed.equals("Y")) {
                intent.putExtra("intent_now_page", item.page + item.distance);
            } else {
                intent.putExtra("intent_now_page", 0);
            }
            intent.putExtra("intent_deleted_pen_all_count", 0);
            PreferenceStore.setTocLastButtonClick(context, 1);
        }
        return intent;
    }

    public static Intent createBookmarkIntent(Context context, BookmarkItem item) {
        Intent intent = new Intent();
        intent.putExtra("intent_toc_list_click", true);
        intent.putExtra("intent_now_spine_index", item.spineIndex);
        intent.putExtra("intent_now_book_mark_date", item.bookmarkDate);
        intent.putExtra("intent_now_fragment_id", "");

        // The bookmark page is passed with its offset, matching its list record in
        // loadBookmarks.
        if (item.completeYn.equals("Y")) {
            intent.putExtra("intent_now_page", item.page + item.distancePage);
        } else {
            intent.putExtra("intent_now_page", 0);
        }
        intent.putExtra("intent_deleted_pen_all_count", 0);
        // Stores 3 as the last list button, after the intent extras have been set.
        PreferenceStore.setTocLastButtonClick(context, 3);
        return intent;
    }

    /**
     * Returns null for an index outside 0..items.size()-1, and also when loading throws, because
     * any exception leaves result unchanged.
     */
    public static Bitmap renderPageBitmap(Context context, int index,
                                           ArrayList<ImageTableEntry> items,
                                           BookInfo settings, int requestId) {
        Bitmap result = null;
        if (index < 0 || index >= items.size()) return null;

        try {
            result = ReaderUtil.loadCoverBitmap(context, requestId, "",
                    settings.opfDir, items.get(index).imagePath, settings.epubFileName,
                    settings.drmId, settings.drmVersion, "default");
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns a new list of TocEntry filled by SpinePageReader. The wildcard type means callers
     * must pass it back to methods that cast it to TocEntry.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<?> loadChapterList(
            Context context, BookInfo settings) {
        ArrayList<TocEntry> chapters = new ArrayList<TocEntry>();
        SpinePageReader reader = new SpinePageReader(context);
        reader.loadPageList(chapters, settings);
        return chapters;
    }

    /**
     * Fills the given list from the TOC store and builds one list record per entry,
     * marking the entry at the returned position as selected.
     */
    public static ArrayList<ImageRecord> loadSearchResults(
            Context context, String keyword, ArrayList<?> chapters,
            BookInfo settings, int lastPage) {

        @SuppressWarnings("unchecked")
        ArrayList<TocEntry> chapterList = (ArrayList<TocEntry>) chapters;
        // The caller's list is reused: it is emptied so that afterwards it holds only what the
        // store adds, in the same order as the returned records.
        chapterList.clear();

        TocDao tocDao = new TocDao(context);
        int currentChapterIdx = tocDao.findCurrentTocIndex(chapterList, settings, lastPage, -1, keyword);
        // The store's index counts from the end of the list; for example, with 10 entries and
        // index 2 the record at 7 is marked. Any index outside 0..size-1 maps outside that range
        // too, so no record is marked.
        int currentPageIdx = chapterList.size() - 1 - currentChapterIdx;

        ArrayList<ImageRecord> results = new ArrayList<ImageRecord>();
        for (int i = 0; i < chapterList.size(); i++) {
            ImageRecord record = new ImageRecord();
            record.index = i;
            record.height = chapterList.get(i).depth;
            // The record's width holds the shifted page, for example page 20 plus distance 5 gives
            // 25.
            record.width = chapterList.get(i).page + chapterList.get(i).distance;
            record.path = chapterList.get(i).text;

            if (i == currentPageIdx) {
                record.cropped = true;
            }
            results.add(record);
        }
        return results;
    }

    /**
     * Loads image table entries of type 1 and builds their list records.
     */
    public static ArrayList<NoteRecord> loadTocItems(
            Context context, ArrayList<?> notes, BookInfo settings) {

        @SuppressWarnings("unchecked")
        ArrayList<ImageTableEntry> tocList = (ArrayList<ImageTableEntry>) notes;
        tocList.clear();

        ImageTableLoader loader = new ImageTableLoader(context);
        // Type 1 selects the entries for this list; loadTextItems loads type 2 with the same
        // loader.
        loader.loadEntries(tocList, settings, 1);

        ArrayList<NoteRecord> items = new ArrayList<NoteRecord>();
        for (int i = 0; i < tocList.size(); i++) {
            NoteRecord record = new NoteRecord();
            record.startOffset = i;
            record.startText = tocList.get(i).caption;
            // endOffset holds the entry's page plus its pageOffset, while startOffset keeps the
            // position in the list.
            record.endOffset = tocList.get(i).page + tocList.get(i).pageOffset;
            record.endText = tocList.get(i).tocText;

            items.add(record);
        }
        return items;
    }

    /**
     * Load bookmarks for the bookmark list.
     */
    public static ArrayList<BookmarkRecord> loadBookmarks(
            Context context, ArrayList<?> marks, BookInfo settings) {

        @SuppressWarnings("unchecked")
        ArrayList<BookmarkItem> bookmarkList = (ArrayList<BookmarkItem>) marks;
        bookmarkList.clear();

        SqliteBookmarkStore bookmarkDao = new SqliteBookmarkStore(context);
        // The loop reads whatever addBook leaves in bookmarkList, so the records follow the
        // store's order.
        bookmarkDao.addBook(bookmarkList, settings);

        ArrayList<BookmarkRecord> items = new ArrayList<BookmarkRecord>();
        for (int i = 0; i < bookmarkList.size(); i++) {
            BookmarkRecord record = new BookmarkRecord();
            record.startOffset = i;
            record.startText = bookmarkList.get(i).tocText;
            record.endOffset = bookmarkList.get(i).page + bookmarkList.get(i).distancePage;
            record.endText = bookmarkList.get(i).bookmarkDate;
            record.label = bookmarkList.get(i).bookmarkText;

            items.add(record);
        }
        return items;
    }

    /**
     * Loads underline pen records and builds their list records.
     */
    public static ArrayList<HighlightRecord> loadSearchResults(
            Context context, ArrayList<?> highlights, BookInfo settings) {

        @SuppressWarnings("unchecked")
        ArrayList<AnnotationRecord> penList = (ArrayList<AnnotationRecord>) highlights;
        penList.clear();

        PenDao penDao = new PenDao(context);
        // The loop reads whatever removeBooks leaves in penList after the clear above.
        penDao.removeBooks(penList, settings);

        ArrayList<HighlightRecord> items = new ArrayList<HighlightRecord>();
        for (int i = 0; i < penList.size(); i++) {
            HighlightRecord item = new HighlightRecord();
            item.startOffset = i;
            item.label = penList.get(i).selectionText;
            item.endOffset = penList.get(i).page + penList.get(i).distancePage;
            item.endText = penList.get(i).penDate;
            item.memo = penList.get(i).memoText;
            // startText carries the pen uuid, while label and memo carry the selected text and
            // memo text.
            item.startText = penList.get(i).uuid;

            items.add(item);
        }
        return items;
    }

    /**
     * Builds list records for the spine items, marking the entry before lastPage as selected.
     */
    public static ArrayList<SpanRecord> loadSpineItems(
            Context context, ArrayList<?> items, BookInfo settings, int lastPage) {
        // Unlike the other loaders, the list is used as given and is not cleared or filled here.
        ArrayList<SpineItem> list = (ArrayList<SpineItem>) items;

        ArrayList<SpanRecord> result = new ArrayList<SpanRecord>();
        for (int i = 0; i < list.size(); i++) {
            SpanRecord item = new SpanRecord();
            item.start = i;
            item.title = list.get(i).title;
            // lastPage is treated as 1-based: lastPage 3 marks index 2, and a lastPage of 0 or
            // less marks no record.
            if (i == lastPage - 1) {
                item.visible = true;
            }
            result.add(item);
        }
        return result;
    }

    /**
     * Fills the given list with the spine pages and builds one list record per entry.
     */
    public static ArrayList<ImageRecord> loadPageList(
            Context context, ArrayList<?> chapters, BookInfo settings, int lastPage) {

        @SuppressWarnings("unchecked")
        ArrayList<TocEntry> spineList = (ArrayList<TocEntry>) chapters;
        spineList.clear();

        SpinePageReader chapterReader = new SpinePageReader(context);
        int currentChapterIdx = chapterReader.findPageIndex(spineList, settings, lastPage, -1);
        // Same reverse mapping as in loadSearchResults: with 8 entries and index 0, the last
        // record (7) is marked.
        int currentPageIdx = spineList.size() - 1 - currentChapterIdx;

        ArrayList<ImageRecord> results = new ArrayList<ImageRecord>();
        for (int i = 0; i < spineList.size(); i++) {
            ImageRecord record = new ImageRecord();
            record.index = i;
            record.height = spineList.get(i).depth;
            // The 0-based spine index is shown 1-based, so spine 0 becomes 1.
            record.width = spineList.get(i).spineIndex + 1;
            record.path = spineList.get(i).text;

            if (i == currentPageIdx) {
                record.cropped = true;
            }
            results.add(record);
        }
        return results;
    }

    /**
     * Loads highlight pen records and builds their list records.
     */
    public static ArrayList<SearchRecord> loadPenItems(
            Context context, ArrayList<?> annotations, BookInfo settings) {

        @SuppressWarnings("unchecked")
        ArrayList<AnnotationRecord> penList = (ArrayList<AnnotationRecord>) annotations;
        penList.clear();

        PenDao penDao = new PenDao(context);
        // The loop reads whatever replaceBooks leaves in penList after the clear above.
        penDao.replaceBooks(penList, settings);

        ArrayList<SearchRecord> items = new ArrayList<SearchRecord>();
        for (int i = 0; i < penList.size(); i++) {
            SearchRecord item = new SearchRecord();
            item.start = i;
            item.query = penList.get(i).selectionText;
            item.end = penList.get(i).page + penList.get(i).distancePage;
            item.endText = penList.get(i).penDate;
            item.replacement = penList.get(i).memoText;
            // matchCount carries the pen's highlightStyle rather than a count.
            item.matchCount = penList.get(i).highlightStyle;
            item.startText = penList.get(i).uuid;

            items.add(item);
        }
        return items;
    }

    /**
     * Open a pen from the pen list.
     */
    public static Intent createPenPageIntent(Context context, AnnotationRecord record) {
        Intent intent = new Intent();
        intent.putExtra("intent_toc_list_click", true);
        intent.putExtra("intent_now_spine_index", record.spineIndex);
        intent.putExtra("intent_now_pen_date", record.penDate);

        if (record.completeYn.equals("Y")) {
            intent.putExtra("intent_now_page", record.page + record.distancePage);
        } else {
            intent.putExtra("intent_now_page", 0);
        }
        intent.putExtra("intent_deleted_pen_all_count", 0);
        // Stores 5 as the last list button; createPenIntent builds the same extras but stores 4.
        PreferenceStore.setTocLastButtonClick(context, 5);
        return intent;
    }

    /**
     * Stores the pen record locally and, when enabled, passes it on to the sync target.
     */
    public static void saveHighlight(Context context, AnnotationRecord record) {
        // The local save runs even when sync is off. The remote copy is encoded with
        // underlineKind, which syncHighlights uses again to decode it.
        PenDao penDao = new PenDao(context);
        penDao.save(record);

        if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
            if (SyncRegistry.syncTarget != null) {
                String encoded = AnnotationCodec.formatAnnotationRecord(
                        AnnotationCodec.underlineKind, record.spineIndex, record.anchorNodeId, record.anchorOffset,
                        record.focusNodeId, record.focusOffset, record.extraData);
                SyncHighlight remoteNote = new SyncHighlight(
                        encoded, record.penDate, record.uuid, record.selectionText, record.memoText);

                SyncRegistry.syncTarget.replaceHighlightObserver(remoteNote);
            }
        }
    }

    /**
     * Loads image table entries of type 2 and builds their list records.
     */
    public static ArrayList<TextRecord> loadTextItems(
            Context context, ArrayList<?> entries, BookInfo settings) {

        @SuppressWarnings("unchecked")
        ArrayList<ImageTableEntry> entryList = (ArrayList<ImageTableEntry>) entries;
        entryList.clear();

        new ImageTableLoader(context).loadEntries(entryList, settings, 2);

        ArrayList<TextRecord> items = new ArrayList<TextRecord>();
        for (int i = 0; i < entryList.size(); i++) {
            TextRecord item = new TextRecord();
            item.start = i;
            item.text = entryList.get(i).caption;
            item.end = entryList.get(i).page + entryList.get(i).pageOffset;
            item.label = entryList.get(i).tocText;
            item.endText = entryList.get(i).tableHtml;

            items.add(item);
        }
        return items;
    }

    /**
     * Stores the pen record locally and, when enabled, passes it on to the sync target.
     */
    public static void savePen(Context context, AnnotationRecord record) {
        // Saves locally, then encodes with highlightKind, which matches syncBookmarks, and adds
        // the formatted highlight style as a sixth SyncBookmark field.
        PenDao penDao = new PenDao(context);
        penDao.save(record);

        if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
            if (SyncRegistry.syncTarget != null) {
                String encoded = AnnotationCodec.formatAnnotationRecord(
                        AnnotationCodec.highlightKind, record.spineIndex, record.anchorNodeId, record.anchorOffset,
                        record.focusNodeId, record.focusOffset, record.extraData);
                SyncBookmark remoteNote = new SyncBookmark(
                        encoded, record.penDate, record.uuid, record.selectionText, record.memoText,
                        AnnotationCodec.formatHighlightStyle(record.highlightStyle));

                SyncRegistry.syncTarget.replaceBookmarkObserver(remoteNote);
            }
        }
    }

    /**
     * Deletes a bookmark locally and, when enabled, passes it on to the sync target.
     */
    public static void deleteBookmark(Context context, BookmarkItem record) {
        // refreshBooks takes a list, so the single record is wrapped in a one-element list.
        SqliteBookmarkStore bookmarkDao = new SqliteBookmarkStore(context);

        ArrayList<BookmarkItem> bookmarkList = new ArrayList<BookmarkItem>();
        bookmarkList.add(record);
        bookmarkDao.refreshBooks(bookmarkList);

        if (AppConfig2.syncEnabled && ReaderState.isNightMode) {
            if (SyncRegistry.syncTarget != null) {
                // Encoded with strikeKind, which syncNotes uses to decode it, and col2 is sent as
                // the extra data.
                String encoded = AnnotationCodec.formatAnnotationRecord(
                        AnnotationCodec.strikeKind, record.spineIndex, record.anchorNodeId, record.anchorOffset,
                        record.focusNodeId, record.focusOffset, record.col2);

                // Bookmarks go out as a RemoteNote through removeNoteObserver and, unlike the pen records,
                // carry no uuid.
                RemoteNote remoteNote = new RemoteNote(
                        encoded, record.bookmarkDate, record.tocText, record.bookmarkText);

                SyncRegistry.syncTarget.removeNoteObserver(remoteNote);
            }
        }
    }

    /**
     * Writes synced underline records into the local store.
     */
    public static void syncHighlights(Context context, BookInfo settings, ArrayList<SyncHighlight> items) {
        // Each item is decoded with underlineKind, matching saveHighlight. The color and second
        // date arguments are empty strings, and rn.date is passed both as the pen date and as the
        // last date. An empty list writes nothing.
        int size = items.size();
        for (int i = 0; i < size; i++) {
            SyncHighlight rn = items.get(i);

            ResetState decoded = AnnotationCodec.parseAnnotationRecord(
                    AnnotationCodec.underlineKind, rn.key);

            // The incoming uuid goes through normalizeHighlightStyle before it is stored.
            String fixedUuid = AnnotationCodec.normalizeHighlightStyle(
                    rn.uuid);

            new AnnotationWriter(context).insertPen(
                    settings.companyId, settings.loginId, settings.bookId,
                    decoded.spineIndex, rn.date, rn.text, rn.memo,
                    "", "", decoded.startPath,
                    decoded.startOffset, decoded.endPath,
                    decoded.endOffset, rn.date, fixedUuid, decoded.anchor);
        }
    }

    /**
     * Writes synced highlight records into the local store.
     */
    public static void syncBookmarks(Context context, BookInfo settings, ArrayList<SyncBookmark> items) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            SyncBookmark rn = items.get(i);

            ResetState decoded = AnnotationCodec.parseAnnotationRecord(
                    AnnotationCodec.highlightKind, rn.key);

            String fixedUuid = AnnotationCodec.normalizeHighlightStyle(
                    rn.uuid);

            // Unlike syncHighlights, the item's color and date fill the two arguments left empty
            // there; the key is decoded with highlightKind, matching savePen.
            new AnnotationWriter(context).insertPen(
                    settings.companyId, settings.loginId, settings.bookId,
                    decoded.spineIndex, rn.date, rn.text, rn.memo,
                    rn.color, rn.date, decoded.startPath,
                    decoded.startOffset, decoded.endPath,
                    decoded.endOffset, rn.date, fixedUuid, decoded.anchor);
        }
    }

    /**
     * Writes synced bookmark records into the local store.
     */
    public static void syncNotes(Context context, BookInfo settings, ArrayList<RemoteNote> items) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            RemoteNote rn = items.get(i);

            // Decoded with strikeKind, matching the encoding in deleteBookmark, and stored with
            // insertBookmark rather than insertPen.
            ResetState decoded = AnnotationCodec.parseAnnotationRecord(
                    AnnotationCodec.strikeKind, rn.key);

            new AnnotationWriter(context).insertBookmark(
                    settings.companyId, settings.loginId, settings.bookId,
                    decoded.spineIndex, rn.date, rn.text, rn.memo,
                    decoded.startPath, decoded.startOffset, decoded.endPath,
                    decoded.endOffset, rn.date, decoded.anchor);
        }
    }

    /**
     * Marks the first entry whose src matches, and its list record, as selected.
     */
    public static void markSelectedPage(String fragmentId,
                                         ArrayList<TocEntry> chapters,
                                         ArrayList<?> thumbnails) {
        // An empty fragmentId changes nothing. The id is compared with each entry's src, not with
        // its fragmentId, and only the first match is marked.
        if (fragmentId.length() > 0) {
            int itemCount = chapters.size();
            for (int i = 0; i < itemCount; i++) {
                TocEntry tocEntry = chapters.get(i);

                if (fragmentId.equals(tocEntry.src)) {
                    // thumbnails must hold ImageRecord in the same order as chapters, and be at
                    // least as long, because the matching index is reused directly.
                    ArrayList<ImageRecord> thumbList = (ArrayList<ImageRecord>) thumbnails;
                    ImageRecord imageRecord = thumbList.get(i);

                    imageRecord.cropped = true;
                    tocEntry.selected = true;
                    break;
                }
            }
        }
    }
}
