/*
 * Lists the user's book collections, with create, rename, delete, search, three sort modes and
 * drag-to-reorder in an edit mode. refreshList refills the shared items list from bookRepository:
 * loadCollections, or searchCollections when the search bar is visible and holds a key. Many
 * actions post message 100 to handler, sometimes after a delay, instead of acting directly. Edit
 * mode lives in editing and selectedPosition, and the selected ResourceInfo is the one with
 * enabled set to true. Drag callbacks move entries within items, and confirmExit offers to save a
 * changed order before edit mode or the screen is left. The deleting and busy flags block the
 * dialogs and hold back exit, and the sort choice is stored in PreferenceStore and shown on the
 * three sort buttons.
 */
package com.calrovio.epub.reader.epub;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrovio.epub.reader.adapter.BookCollectionAdapter;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.DragListener;
import com.calrovio.epub.reader.custom.DragNDropListView;
import com.calrovio.epub.reader.custom.ListItemActionListener;
import com.calrovio.epub.reader.custom.SizeListener;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.ResultCode;
import com.calrovio.epub.reader.main.ReaderMainActivity;
import com.calrovio.epub.reader.model.ResourceInfo;

import java.util.ArrayList;

/**
 * Read and display local book collection list
 */
public class BookCollectionList extends ReaderMainActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        ListItemActionListener, DragListener, SizeListener {
    /**
     * ActionBar
     */
    private ActionBar actionBar;
    /**
     * Custom view of the action bar
     */
    private LinearLayout actionBarView;
    /**
     * Title string
     */
    private String collectionTitle;
    /**
     * Button for creating new collection
     */
    private ImageView newButton;
    /**
     * Button to enter edit mode
     */
    private ImageView editButton;
    /**
     * Button to quit edit mode
     */
    private ImageView doneButton;
    /**
     * List container
     */
    LinearLayout contentsLayout;
    /**
     * TextView to enter search key
     */
    private EditText searchText;
    /**
     * Clear search key
     */
    private ImageButton searchClearButton;
    /**
     * CollectionList
     */
    private DragNDropListView listView;
    /**
     * CollectionAdapter to display list of collections
     */
    private BookCollectionAdapter adapter;
    /**
     * Button to sort list by custom sorted order
     */
    Button sortCustomButton;
    /**
     * Button to sort list by name
     */
    Button sortNameButton;
    /**
     * Button to sort list by date
     */
    Button sortDateButton;
    /**
     * Button to start search key entering
     */
    private ImageView searchButton;
    /**
     * Holding search text related widgets
     */
    private LinearLayout searchLayout = null;
    /**
     * layout holding search text related widgets
     */
    RelativeLayout searchBoxLayout = null;
    /**
     * List of collections
     */
    ArrayList items = new ArrayList();
    /**
     * If it's in editing mode
     */
    boolean editing = false;
    /**
     * Selected index when it's in editing mode
     */
    private int selectedPosition = -1;
    /**
     * If a collection is currently being deleted
     */
    boolean deleting = false;
    /**
     * If the list is busy doing something with data
     */
    boolean busy = false;
    /**
     * Handler to modify UI after receiving message
     */
    final Handler handler = new BookCollectionHandler(this);
    /**
     * Listen to view pre-drawing action
     */
    ViewTreeObserver.OnPreDrawListener preDrawListener = new ButtonLayoutListener(this);

    /**
     * turn list into edit mode so that user can sort or delete content
     *
     * @param pos position where user wants to edit
     */
    private void enterEditMode(int pos) {
        // Only one row is enabled at a time. For example, with selectedPosition 2 and pos 5, item
        // 2 is disabled, item 5 is enabled and selectedPosition becomes 5. pos must be a valid
        // index into items.
        editing = true;
        editButton.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        // The -1 check skips the clearing step when nothing is selected, because items.get(-1)
        // would throw.
        if (selectedPosition > -1) {
            ((ResourceInfo) items.get(selectedPosition)).enabled = false;
        }
        selectedPosition = pos;
        ((ResourceInfo) items.get(pos)).enabled = true;
        adapter.notifyDataSetChanged();
        listView.setEditMode(true, pos);
    }

    /**
     * Refresh list if user modify any content in it
     *
     * @param location scroll the list back to the top if true
     */
    void refreshList(final boolean location) {
        // The key comes from the search field only while the search bar is visible, so a hidden
        // bar always loads the full list.
        String key = "";
        if (searchLayout.getVisibility() == View.VISIBLE) {
            key = searchText.getText().toString().trim();
        }
        // The repository fills the same list object the adapter was built on, so
        // notifyDataSetChanged is enough and no new adapter is needed.
        items.clear();
        if (key.isEmpty()) {
            bookRepository.loadCollections(this.items);
        } else {
            bookRepository.searchCollections(this.items, key);
        }

        // Old positions may not exist after a reload. selectedPosition is reset before either call
        // so that neither one touches a stale index: an empty list leaves edit mode, and any other
        // list restarts edit mode on row 0.
        if (items.isEmpty()) {
            if (editing) {
                selectedPosition = -1;
                exitEditMode();
            }
        } else {
            if (editing) {
                selectedPosition = -1;
                enterEditMode(0);
            }
        }
        adapter.notifyDataSetChanged();
        // Passing true scrolls the list back to its first row.
        if (location) {
            listView.setSelectionFromTop(0, 0);
        }
    }

    /**
     * delete selected collection
     *
     * @param pos position of the collection to delete
     */
    void deleteCollection(int pos) {
        // Everything here runs on the calling thread, so deleting is true and the progress dialog
        // is up only for the duration of this call.
        deleting = true;
        showProgressDialog(getString(R.string.book_collection_deleting_msg));
        // result stays FAIL if the entry is null, and the reload message is posted only on
        // SUCCESS, 70 ms later.
        ResultCode result = ResultCode.FAIL;
        final ResourceInfo item = (ResourceInfo) items.get(pos);
        if (item != null) {
            result = bookRepository.deleteCollection(item.id);
        }
        deleting = false;
        dismissDialogs();
        if (result == ResultCode.SUCCESS) {
            handler.sendEmptyMessageDelayed(100, 70);
        }
    }

    /**
     * ask user to confirm saving changes using a dialog
     *
     * @param exit finish this activity afterwards if true
     */
    void confirmExit(final boolean exit) {
        // When the order changed, the user chooses in a dialog, and both buttons get the same exit
        // flag. When it did not change, exit=true closes the screen and exit=false posts message
        // 100.
        if (listView.isReordered()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.book_collection_reorder_title))
                    .setMessage(getString(R.string.book_collection_reordered_msg))
                    .setPositiveButton(getString(R.string.label_yes),
                            new SaveExitDialogClickListener(this, exit))
                    .setNegativeButton(getString(R.string.label_no),
                            new ExitDialogClickListener(this, exit)).create()
                    .show();
        } else {
            if (exit) {
                finish();
                overridePendingTransition(0, R.anim.slide_out_right);
            } else {
                handler.sendEmptyMessage(100);
            }
        }
    }

    /**
     * initiate basic screen content
     */
    private void refreshContent() {
        actionBar = getActionBar();
        // The title joins the local-list label and the collections label with " : ".
        collectionTitle = getResources().getString(R.string.label_local_list)
                + " : "
                + getResources().getString(R.string.label_book_collections);
        actionBar.setTitle(collectionTitle);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setLogo(new ColorDrawable(getResources().getColor(
                R.color.transparent)));
        actionBar.setDisplayShowCustomEnabled(true);
        actionBarView = (LinearLayout) getLayoutInflater().inflate(
                R.layout.action_bar_book_collection_list, null);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL
                | Gravity.RIGHT);
        actionBar.setCustomView(actionBarView, params);

        newButton = (ImageView) findViewById(R.id.action_new_btn);
        newButton.setOnClickListener(this);

        editButton = (ImageView) findViewById(R.id.action_edit_btn);
        editButton.setOnClickListener(this);

        doneButton = (ImageView) findViewById(R.id.action_done_btn);
        doneButton.setOnClickListener(this);

        contentsLayout = (LinearLayout) findViewById(R.id.contents_layout);

        searchLayout = (LinearLayout) findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(this);
        searchBoxLayout = (RelativeLayout) findViewById(R.id.search_box_layout);

        searchText = (EditText) findViewById(R.id.search_text_edit_view);
        searchText
                .setOnEditorActionListener(new BookCollectionEditorListener(this));
        searchText.addTextChangedListener(new SearchTextWatcher(this));

        searchClearButton = (ImageButton) findViewById(R.id.search_text_clear_button);
        searchClearButton.setOnClickListener(this);

        listView = (DragNDropListView) findViewById(R.id.book_collection_listview);
        // The adapter wraps the items field itself, so refreshList, onDrop and onSizeChanged all
        // change what it shows.
        adapter = new BookCollectionAdapter(context, items);
        listView.setAdapter(adapter);
        // This activity receives item clicks, long clicks, drag events and drop events, so all
        // list interaction comes back to the methods below.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setListItemDragListener(this);
        listView.setListItemDropListener(this);
        // A divider height of 0 removes the space between rows.
        listView.setDividerHeight(0);

        sortCustomButton = (Button) findViewById(R.id.sort_by_custom_button);
        sortCustomButton.setOnClickListener(this);

        sortNameButton = (Button) findViewById(R.id.sort_by_name_button);
        sortNameButton.setOnClickListener(this);

        sortDateButton = (Button) findViewById(R.id.sort_by_date_button);
        sortDateButton.setOnClickListener(this);

        searchButton = (ImageView) findViewById(R.id.search_button);
        searchButton.setOnClickListener(this);
    }

    /**
     * update sorting buttons
     */
    private void updateSortState() {
        updateSortButtons();
    }

    /**
     * perform search if user complete entering search key in search text field
     */
    final void performSearch() {
        // The soft keyboard is hidden on every call; message 100 is posted only for a key that is
        // not blank, so a blank key leaves the list as it is.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        if (!searchText.getText().toString().trim().equals("")) {
            handler.sendEmptyMessage(100);
        }
    }

    /**
     * update sorting buttons (b/w ascending & descending order) after sorting is applied
     */
    final void updateSortButtons() {
        // criteria 1, 2 and 3 are custom, name and date, matching the values stored by the sort
        // methods below; any other value leaves the buttons untouched. The active button is marked
        // selected, and its label passes through the asc or desc format and Html.fromHtml. For
        // example, with criteria 2 and ascending order, the name label is shown with format_asc
        // applied and the other two are plain. Every label is padded with a space on each side.
        int criteria = PreferenceStore.getCollectionSortOpt(context);
        String format = "";
        if (PreferenceStore.getCollectionSortAsc(context)) {
            format = getString(R.string.format_asc);
        } else {
            format = getString(R.string.format_desc);
        }

        if (criteria == 1) {
            sortCustomButton.setSelected(true);
            sortCustomButton.setText(" "
                    + Html.fromHtml(String.format(format, getString(R.string.label_custom)))
                    + " ");
            sortNameButton.setSelected(false);
            sortNameButton.setText(" " + getString(R.string.label_name) + " ");
            sortDateButton.setSelected(false);
            sortDateButton.setText(" " + getString(R.string.label_date) + " ");
        } else if (criteria == 2) {
            sortCustomButton.setSelected(false);
            sortCustomButton.setText(" " + getString(R.string.label_custom)
                    + " ");
            sortNameButton.setSelected(true);
            sortNameButton.setText(" "
                    + Html.fromHtml(
                    String.format(format, getString(R.string.label_name))) + " ");
            sortDateButton.setSelected(false);
            sortDateButton.setText(" " + getString(R.string.label_date) + " ");
        } else if (criteria == 3) {
            sortCustomButton.setSelected(false);
            sortCustomButton.setText(" " + getString(R.string.label_custom)
                    + " ");
            sortNameButton.setSelected(false);
            sortNameButton.setText(" " + getString(R.string.label_name) + " ");
            sortDateButton.setSelected(true);
            sortDateButton
                    .setText(" "
                            + Html.fromHtml(
                            String.format(format, getString(R.string.label_date)))
                            + " ");
        }
    }

    /**
     * display dialog to create new collection
     */
    private void showCreateDialog() {
        // The request is ignored while a delete runs or the list is busy.
        if (!deleting && !busy) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflater
                    .inflate(R.layout.dialog_book_collection_name, null);
            TextView nameText = (TextView) v.findViewById(R.id.collection_name);
            final android.app.AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.book_collection_create_title))
                    .setView(v)
                    .setPositiveButton(getString(R.string.label_create), null)
                    .setNegativeButton(getString(R.string.label_cancel), null)
                    .create();

            dialog.setOnShowListener(new NameDialogShowListener(this, dialog,
                    nameText));
            dialog.setOnDismissListener(new ListDismissListener(this));
            dialog.show();
        }
    }

    /**
     * quit edit mode
     */
    private void exitEditMode() {
        // This undoes enterEditMode: the selected row is disabled, selectedPosition goes back to
        // -1, and the list leaves edit mode.
        editing = false;
        editButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.INVISIBLE);
        if (selectedPosition > -1) {
            ((ResourceInfo) items.get(selectedPosition)).enabled = false;
            selectedPosition = -1;
        }
        adapter.notifyDataSetChanged();
        listView.setEditMode(false, 0);
    }

    /**
     * sort current list by custom order
     */
    private void sortByCustom() {
        // Picking a new criterion keeps the current direction, and picking the active one flips
        // it. For example, with custom ascending active, a tap on custom gives custom descending;
        // a tap on name next gives name descending.
        if (PreferenceStore.getCollectionSortOpt(context) != 1) {
            PreferenceStore.setCollectionSortOpt(context, 1);
        } else {
            Boolean asc = PreferenceStore.getCollectionSortAsc(context);
            PreferenceStore.setCollectionSortAsc(context, asc == false);
        }
        updateSortButtons();

        // In edit mode the reload goes through confirmExit(false), so a changed order can be saved
        // first; otherwise message 100 is posted at once.
        if (editing) {
            confirmExit(false);
        } else {
            handler.sendEmptyMessage(100);
        }
    }

    /**
     * sort current list by name order
     */
    private void sortByName() {
        // Works the same way as sortByCustom, using criterion 2.
        if (PreferenceStore.getCollectionSortOpt(context) != 2) {
            PreferenceStore.setCollectionSortOpt(context,
                    2);
        } else {
            Boolean asc = PreferenceStore.getCollectionSortAsc(context);
            PreferenceStore.setCollectionSortAsc(context, asc == false);
        }
        updateSortButtons();

        if (editing) {
            confirmExit(false);
        } else {
            handler.sendEmptyMessage(100);
        }
    }

    /**
     * sort current list by date order
     */
    private void sortByDate() {
        // Works the same way as sortByCustom, using criterion 3.
        if (PreferenceStore.getCollectionSortOpt(context) != 3) {
            PreferenceStore.setCollectionSortOpt(context,
                    3);
        } else {
            Boolean asc = PreferenceStore.getCollectionSortAsc(context);
            PreferenceStore.setCollectionSortAsc(context, asc == false);
        }
        updateSortButtons();

        if (editing) {
            confirmExit(false);
        } else {
            handler.sendEmptyMessage(100);
        }
    }

    /**
     * toggle search layout when user click search button
     */
    private void toggleSearch() {
        // The field is emptied on every toggle, so reopening the bar starts with no key.
        searchText.setText("");
        if (searchLayout.getVisibility() == View.VISIBLE) {
            searchLayout.setVisibility(View.GONE);
        } else {
            searchLayout.setVisibility(View.VISIBLE);
            searchText.requestFocus();
        }
    }

    /**
     * close the list, waiting for a running deletion first
     */
    private void handleBackAction() {
        Intent intent = new Intent();
        // RESULT_OK is set before any branch is taken, so the caller gets it whichever way the
        // screen closes.
        setResult(Activity.RESULT_OK, intent);
        // While a delete runs and the list is not busy, ExitWaitThread is started to wait for the
        // delete. It is a daemon thread, so it does not keep the process alive. While busy, back
        // does nothing at all.
        if (deleting) {
            if (!busy) {
                Thread d = new ExitWaitThread(this);
                d.setDaemon(true);
                d.start();
            }
        } else {
            if (!busy) {
                // In edit mode, closing goes through confirmExit(true), so a reordered list can be
                // saved before finishing.
                if (editing) {
                    confirmExit(true);
                } else {
                    finish();
                    overridePendingTransition(0, R.anim.slide_out_right);
                }
            }
        }
    }

    /**
     * handle rename (0) or delete (1) action on an item
     *
     * @param pos    position of selected item
     * @param action action to be performed
     */
    @Override
    public void onItemAction(final int pos, final int action) {
        switch (action) {
            // Action 0 is rename and action 1 is delete; any other value is ignored. Both are
            // refused while deleting or busy.
            case 0:
                if (!deleting && !busy) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    View v = inflater.inflate(
                            R.layout.dialog_book_collection_name, null);
                    // The old name and id are captured before the dialog opens, and
                    // EditDialogShowListener works with these copies rather than with items.
                    final String oldName = ((ResourceInfo) items.get(pos)).name;
                    final String id = ((ResourceInfo) items.get(pos)).id;

                    EditText nameText = (EditText) v
                            .findViewById(R.id.collection_name);
                    nameText.setText(oldName);

                    final android.app.AlertDialog dialog = new AlertDialog.Builder(
                            this)
                            .setTitle(
                                    getString(R.string.book_collection_rename_title))
                            .setView(v)
                            .setPositiveButton(getString(R.string.label_ok),
                                    null)
                            .setNegativeButton(getString(R.string.label_cancel),
                                    null).create();
                    // Puts the cursor after the existing name so the user can type at its end.
                    nameText.setSelection(nameText.getText().length());
                    dialog.setOnShowListener(new EditDialogShowListener(this,
                            nameText, dialog, oldName, id));
                    dialog.setOnDismissListener(new RenameDialogDismissListener(
                            this));
                    // Asks for the soft keyboard to be shown with the dialog, so the user can type
                    // the new name right away.
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();
                }
                break;
            case 1:
                if (!deleting && !busy) {
                    // The type field of the entry is used as its book count. A collection that is
                    // not empty needs confirmation through BookCollectionClickListener; an empty
                    // one is deleted straight away.
                    int bookCount = ((ResourceInfo) items.get(pos)).type;
                    if (bookCount > 0) {
                        new AlertDialog.Builder(this)
                                .setTitle(
                                        getString(R.string.book_collection_deleting_msg))
                                .setMessage(
                                        getString(R.string.book_collection_not_empty_msg))
                                .setPositiveButton(
                                        getString(R.string.label_yes),
                                        new BookCollectionClickListener(
                                                this, pos))
                                .setNegativeButton(
                                        getString(R.string.label_no), null)
                                .create().show();
                    } else {
                        deleteCollection(pos);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * implement drop behavior on an item when it's being in edit mode
     *
     * @param dragView    view made visible again after the drop
     * @param dragIndex   index of the dragged item
     * @param startView   view hidden after the drop
     * @param startIndex  index the item is dropped at
     */
    @Override
    public void onDrop(final View dragView, final int dragIndex,
                       final View startView, final int startIndex) {
        // Remove-then-insert moves one entry. For example, [A,B,C,D] with dragIndex 1 and
        // startIndex 3 becomes [A,C,D] and then [A,C,D,B]; startIndex counts positions in the list
        // after the removal.
        ResourceInfo item = (ResourceInfo) items.get(dragIndex);
        items.remove(dragIndex);
        items.add(startIndex, item);
        listView.invalidateViews();
        dragView.setVisibility(View.VISIBLE);
        startView.setVisibility(View.INVISIBLE);
        // The selection follows the moved entry, so later edit actions apply to it.
        selectedPosition = startIndex;
    }

    /**
     * move an item to another position while it's being dragged in edit mode
     *
     * @param oldSize index the item is moved from
     * @param newSize index the item is moved to
     */
    @Override
    public void onSizeChanged(final int oldSize, final int newSize) {
        // Moves an entry the same way as onDrop, while the drag is still going, and keeps
        // selectedPosition on the moved entry.
        ResourceInfo item = (ResourceInfo) items.get(oldSize);
        items.remove(oldSize);
        items.add(newSize, item);
        selectedPosition = newSize;
        listView.invalidateViews();
    }

    /**
     * Refresh the list after returning from the shelf list
     *
     * @param requestCode request code to identify the state of a result
     * @param resultCode  result of launching the activity
     * @param intent      returned data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Request 100 is the shelf list opened from onItemClick. On RESULT_OK the stored
            // collection id is cleared and message 100 is posted after 500 ms.
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    PreferenceStore.setCollectionId(context, "");
                    handler.sendEmptyMessageDelayed(100, 500);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        handleBackAction();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.action_new_btn) {
            showCreateDialog();
        } else if (id == R.id.action_edit_btn) {
            // Edit mode needs at least one entry, and it starts on the first visible row.
            if (items.size() > 0) {
                int first = listView.getFirstVisiblePosition();
                enterEditMode(first);
            }
        } else if (id == R.id.action_done_btn) {
            // exitEditMode runs right after confirmExit, so edit mode has already ended while a
            // save dialog may still be showing.
            confirmExit(false);
            exitEditMode();
        } else if (id == R.id.search_layout) {
            performSearch();
        } else if (id == R.id.search_text_clear_button) {
            searchText.setText("");
        } else if (id == R.id.sort_by_custom_button) {
            sortByCustom();
        } else if (id == R.id.sort_by_name_button) {
            sortByName();
        } else if (id == R.id.sort_by_date_button) {
            sortByDate();
        } else if (id == R.id.search_button) {
            toggleSearch();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // PreDrawRegistrar is posted 50 ms after the configuration change, on a new Handler for
        // the current thread.
        new Handler().postDelayed(new PreDrawRegistrar(this), 50);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.epub_book_collection_list);
        refreshContent();
        // The sort buttons are labelled before the first load, which is requested with message 100
        // after 70 ms.
        updateSortState();
        contentsLayout.getViewTreeObserver().addOnPreDrawListener(
                preDrawListener);
        handler.sendEmptyMessageDelayed(100, 70);
    }

    @Override
    public void onItemClick(AdapterView list, View v, int index, long id) {
        // In edit mode a tap only moves the selection. Otherwise the collection id is stored in
        // PreferenceStore for the shelf list, which opens with request code 100.
        if (editing) {
            enterEditMode(index);
        } else {
            String collectionId = ((ResourceInfo) items.get(index)).id;
            PreferenceStore.setCollectionId(context, collectionId);
            Intent intent = new Intent(context,
                    BookCollectionShelfList.class);
            startActivityForResult(intent, 100);
            overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView list, View v, int index, long id) {
        // A long press toggles edit mode. Returning true consumes the event, so no plain click
        // follows it.
        if (editing) {
            confirmExit(false);
            exitEditMode();
        } else {
            enterEditMode(index);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        int mid = mi.getItemId();
        switch (mid) {
            case android.R.id.home:
                handleBackAction();
                return true;
            default:
                return super.onOptionsItemSelected(mi);
        }
    }

    @Override
    public void onStartDrag(View v) {
        // The current orientation is locked, still allowing the sensor to flip it, for the length
        // of the drag; onStopDrag removes the lock.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // The dragged row is hidden and marked selected until onStopDrag shows it again.
        v.setVisibility(View.INVISIBLE);
        v.setSelected(true);
    }

    @Override
    public void onStopDrag(View v) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        v.setVisibility(View.VISIBLE);
        v.setSelected(false);
    }
}
