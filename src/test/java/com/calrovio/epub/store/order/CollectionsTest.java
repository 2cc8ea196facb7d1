/*
 * Drives the shelf's collection screens end to end under Robolectric by tapping real views and
 * reading what their adapters hold. Robolectric only records the activities a screen starts, so
 * openCollections and openCollection pull each recorded intent and build the next screen from it
 * by hand. A test therefore goes shelf, collection list, then one collection's books, in that
 * order. Dialogs are reached through ShadowDialog.getLatestDialog, so each dialog is read right
 * after the tap that shows it and before another can open. Every tap is followed by a
 * ShelfTestSupport.settle call before the next read, with longer calls after adding or removing
 * books.
 */
package com.calrovio.epub.store.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.DragNDropListView;
import com.calrovio.epub.reader.epub.BookCollectionList;
import com.calrovio.epub.reader.epub.BookCollectionShelfList;
import com.calrovio.epub.reader.epub.ReflowBookOnePage;
import com.calrovio.epub.reader.model.ResourceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Book collections, reached from the shelf's "Collections" tile: creating, renaming and deleting
 * collections, keeping a dragged order, adding and removing books, and opening a book.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CollectionsTest {

    /**
     * The one title that add mode offers in these runs; tests expect it both in add mode and in
     * the collection once added.
     */
    private static final String SAMPLE = "Two Fables of Aesop";

    @Test
    public void createRenameAndDeleteACollection() {
        BookCollectionList list = openCollections(ShelfTestSupport.startShelf().get());
        create(list, "Fables");
        assertTrue(names(list).contains("Fables"));

        // edit mode on the row, then its rename button
        int row = names(list).indexOf("Fables");
        list.findViewById(R.id.action_edit_btn).performClick();
        shadowOf(listView(list)).performItemClick(row);
        ShelfTestSupport.settle(100);
        // rowView scrolls the row into view first, because only laid-out rows have a child view to
        // find the button in.
        rowView(list, row).findViewById(R.id.collection_rename_btn).performClick();
        ShelfTestSupport.settle(100);
        // The rename dialog is the latest dialog shown and is an AlertDialog; its text field has
        // the same id the create dialog uses.
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.collection_name)).setText("Old Fables");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShelfTestSupport.settle(300);
        assertTrue(names(list).contains("Old Fables"));
        // Rename replaces the entry rather than adding one, so the old name must be gone.
        assertFalse(names(list).contains("Fables"));

        // an empty collection is deleted without asking
        row = names(list).indexOf("Old Fables");
        list.findViewById(R.id.action_edit_btn).performClick();
        shadowOf(listView(list)).performItemClick(row);
        ShelfTestSupport.settle(100);
        rowView(list, row).findViewById(R.id.collection_delete_btn).performClick();
        ShelfTestSupport.settle(300);
        assertFalse(names(list).contains("Old Fables"));
    }

    @Test
    public void doneInAddAndInRemoveModeEndsWithTheListShownAndTheModeLeft() {
        BookCollectionList list = openCollections(ShelfTestSupport.startShelf().get());
        create(list, "Fables");
        BookCollectionShelfList books = openCollection(list, "Fables");
        assertTrue(titles(books).isEmpty());

        books.findViewById(R.id.action_add_btn).performClick();
        ShelfTestSupport.settle(300);
        // Add mode shows SAMPLE as the only book to pick from.
        assertEquals(Arrays.asList(SAMPLE), titles(books));
        books.findViewById(R.id.action_select_all_btn).performClick();
        books.findViewById(R.id.action_add_done_btn).performClick();
        // The longer settle lets the add work finish; progressShown then checks that its progress
        // dialog has closed, and the add button being visible again shows that add mode was left.
        ShelfTestSupport.settle(1000);
        assertFalse(progressShown());
        assertEquals(View.VISIBLE, books.findViewById(R.id.action_add_btn).getVisibility());
        assertEquals(Arrays.asList(SAMPLE), titles(books));

        books.findViewById(R.id.action_remove_btn).performClick();
        ShelfTestSupport.settle(300);
        books.findViewById(R.id.action_select_all_btn).performClick();
        books.findViewById(R.id.action_remove_done_btn).performClick();
        ShelfTestSupport.settle(1000);
        assertFalse(progressShown());
        assertEquals(View.VISIBLE, books.findViewById(R.id.action_remove_btn).getVisibility());
        // Removing every selected book leaves the collection empty again once the list reloads.
        assertTrue(titles(books).isEmpty());
    }

    @Test
    public void aDragKeptUnderEitherCustomSortReloadsInTheDraggedOrder() {
        BookCollectionList list = openCollections(ShelfTestSupport.startShelf().get());
        create(list, "Alpha");
        create(list, "Beta");
        create(list, "Gamma");
        // Three passes cover the custom sort in one direction, then the other, then the first
        // again, and each pass starts from the order the previous pass saved.
        for (int taps = 0; taps < 3; taps++) {
            // the first tap picks the custom sort, each further tap turns its direction
            list.findViewById(R.id.sort_by_custom_button).performClick();
            ShelfTestSupport.settle(300);
            // The expected order is copied from the list before the drag, whatever the current
            // sort put first.
            List<String> dragged = new ArrayList<String>(names(list));
            // Scrolling to the top keeps rows 0 and 1 laid out for the tap and the drag.
            listView(list).setSelection(0);
            ShelfTestSupport.settle(100);
            list.findViewById(R.id.action_edit_btn).performClick();
            shadowOf(listView(list)).performItemClick(1);
            ShelfTestSupport.settle(100);
            ShelfTestSupport.drag(listView(list), 1, 0);
            // The same move is applied to the copy: if the list showed A, B, C, the expected order
            // becomes B, A, C.
            dragged.add(0, dragged.remove(1));
            assertEquals(dragged, names(list));

            // Done asks for confirmation; its positive button keeps the dragged order, which must
            // still hold after the list reloads.
            list.findViewById(R.id.action_done_btn).performClick();
            ShelfTestSupport.settle(100);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShelfTestSupport.settle(300);
            assertEquals(dragged, names(list));
        }
    }

    @Test
    public void openingABookOfACollectionOpensItInTheReader() {
        BookShelfMain shelf = ShelfTestSupport.startShelf().get();
        // the first run's permission notice, agreed to
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        BookCollectionList list = openCollections(shelf);
        create(list, "Fables");
        BookCollectionShelfList books = openCollection(list, "Fables");
        books.findViewById(R.id.action_add_btn).performClick();
        ShelfTestSupport.settle(300);
        books.findViewById(R.id.action_select_all_btn).performClick();
        books.findViewById(R.id.action_add_done_btn).performClick();
        ShelfTestSupport.settle(1000);

        // the owner check passes and the launcher opens the one-page reader
        ListView rows = books.findViewById(R.id.book_collection_shelf_listview);
        shadowOf(rows).performItemClick(0);
        assertEquals(ReflowBookOnePage.class.getName(), shadowOf(books).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the shelf's "Collections" tile; the collection list it starts, loaded. */
    private static BookCollectionList openCollections(BookShelfMain shelf) {
        ListView tiles = shelf.findViewById(R.id.book_shelf_listview);
        // Tile 0 is the Collections tile; the shelf starts the list for a result, and Robolectric
        // only records that intent.
        shadowOf(tiles).performItemClick(0);
        ShadowActivity.IntentForResult started = shadowOf(shelf).getNextStartedActivityForResult();
        assertEquals(BookCollectionList.class.getName(), started.intent.getComponent().getClassName());
        // setup runs the lifecycle up to resumed, so the list has loaded its rows once the settle
        // is done.
        BookCollectionList list = Robolectric.buildActivity(BookCollectionList.class, started.intent).setup().get();
        ShelfTestSupport.settle(300);
        return list;
    }

    private static BookCollectionShelfList openCollection(BookCollectionList list, String name) {
        // The name must already be in the list; the row is tapped at its adapter position.
        shadowOf(listView(list)).performItemClick(names(list).indexOf(name));
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BookCollectionShelfList.class.getName(), started.intent.getComponent().getClassName());
        BookCollectionShelfList books = Robolectric.buildActivity(BookCollectionShelfList.class, started.intent).setup().get();
        ShelfTestSupport.settle(500);
        return books;
    }

    private static void create(BookCollectionList list, String name) {
        list.findViewById(R.id.action_new_btn).performClick();
        ShelfTestSupport.settle(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.collection_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShelfTestSupport.settle(300);
    }

    private static DragNDropListView listView(BookCollectionList list) {
        return list.findViewById(R.id.book_collection_listview);
    }

    private static View rowView(BookCollectionList list, int index) {
        DragNDropListView view = listView(list);
        view.setSelection(index);
        ShelfTestSupport.settle(100);
        // ListView children cover only the visible rows: with first visible position 3, index 5 is
        // child 2.
        View row = view.getChildAt(index - view.getFirstVisiblePosition());
        assertNotNull(row);
        return row;
    }

    private static List<String> names(BookCollectionList list) {
        // Names come in adapter order, which is the order the screen shows, so tests can compare
        // orders directly.
        ListAdapter adapter = listView(list).getAdapter();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((ResourceInfo) adapter.getItem(i)).name);
        }
        return names;
    }

    /** The titles the collection's book list shows (an empty collection shows none). */
    private static List<String> titles(BookCollectionShelfList books) {
        return ShelfTestSupport.shown(books.findViewById(R.id.book_collection_shelf_listview), R.id.title);
    }

    private static boolean progressShown() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // The create and rename dialogs are AlertDialogs, so any other dialog still showing is
        // taken as the progress dialog; when no dialog was ever shown, the answer is false.
        return latest != null && latest.isShowing() && !(latest instanceof AlertDialog);
    }
}
