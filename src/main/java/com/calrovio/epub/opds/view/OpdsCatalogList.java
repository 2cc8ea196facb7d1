/*
 * Lists the user's saved OPDS catalogs and lets them be opened, added, edited, deleted and
 * reordered. The catalogs list is handed to CatalogAdapter. refreshList reloads it from
 * bookRepository, while the selection, drag and resize callbacks change it in place and then
 * notify the adapter or invalidate the list view. Edit mode, entered by a long press or the edit
 * button, marks one item as selected and swaps the edit and done buttons; leaving it checks
 * whether the list was reordered. Message 100 is sent to handler after creation, after a
 * successful delete and after the viewer returns OK, and the deleting and working flags block
 * dialogs and delay exit.
 */
package com.calrovio.epub.opds.view;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrovio.epub.reader.adapter.CatalogAdapter;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.DragListener;
import com.calrovio.epub.reader.custom.DragNDropListView;
import com.calrovio.epub.reader.custom.ListItemActionListener;
import com.calrovio.epub.reader.custom.SizeListener;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.ResultCode;
import com.calrovio.epub.reader.main.ReaderMainActivity;
import com.calrovio.epub.reader.model.CatalogItem;

import java.util.ArrayList;

public class OpdsCatalogList extends ReaderMainActivity implements
		OnClickListener, OnItemClickListener, OnItemLongClickListener,
		ListItemActionListener, DragListener, SizeListener {
	/**
	 * Raw list of CatalogItem objects, read with casts throughout.
	 */
	ArrayList catalogs = new ArrayList();
	boolean editMode = false;
	/**
	 * Index of the item whose selected flag is set, or -1 for none; whenever it is not -1 it must
	 * be a valid index into catalogs.
	 */
	private int selectedPosition = -1;

	private ActionBar actionBar;
	private LinearLayout actionBarView;
	private String title;

	private ImageView addButton;
	private ImageView editButton;
	private ImageView doneButton;

	private LinearLayout contentsLayout;

	private DragNDropListView listView;
	private CatalogAdapter adapter;

	/**
	 * deleting is true only inside deleteCatalog; while either flag is set, add, edit and delete
	 * are skipped and exit waits or does nothing.
	 */
	boolean deleting = false;
	boolean working = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.epub_opds_catalog_list);

		refreshContent();
		// Message 100 is sent 70 ms later rather than handled inline, so onCreate returns first.
		handler.sendEmptyMessageDelayed(100, 70);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The fresh Handler is created on the main thread and so posts EmptyTask to the main
		// looper, 50 ms after the change.
		new Handler().postDelayed(new EmptyTask(this), 50);
	}

	private void refreshContent() {
		actionBar = getActionBar();
		title = getResources().getString(R.string.label_buy_list) + " : " + getResources().getString(R.string.label_catalogs);
		actionBar.setTitle(title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setLogo(new ColorDrawable(getResources().getColor(
				R.color.transparent)));

		actionBar.setDisplayShowCustomEnabled(true);
		// The add, edit and done buttons live in this custom action bar view, placed at the right
		// and centred vertically; the activity's findViewById below reaches them because the view
		// is part of the window.
		actionBarView = (LinearLayout) getLayoutInflater().inflate(
				R.layout.action_bar_opds_catalog_list, null);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT
						| Gravity.CENTER_VERTICAL);
		actionBar.setCustomView(actionBarView, layout);

		addButton = (ImageView) findViewById(R.id.action_add_btn);
		addButton.setOnClickListener(this);
		editButton = (ImageView) findViewById(R.id.action_edit_btn);
		editButton.setOnClickListener(this);
		doneButton = (ImageView) findViewById(R.id.action_done_btn);
		doneButton.setOnClickListener(this);

		contentsLayout = (LinearLayout) findViewById(R.id.contents_layout);
		listView = (DragNDropListView) findViewById(R.id.opds_catalog_listview);

		adapter = new CatalogAdapter(context, catalogs);
		listView.setAdapter(adapter);
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setListItemDragListener(this);
		listView.setListItemDropListener(this);
		listView.setDividerHeight(0);
	}

	final void refreshList() {
		// Reloads from the repository into the same list. In edit mode the selection is reset to
		// -1 first, because an old index may no longer exist and selectItem must not clear a flag
		// through it. An empty list ends edit mode, a non-empty one restarts it on the first item,
		// and the list scrolls back to the top either way.
		catalogs.clear();
		bookRepository.loadCatalogs(catalogs);
		if (catalogs.isEmpty()) {
			if (editMode) {
				selectedPosition = -1;
				exitEditMode();
			}
		} else if (editMode) {
			selectedPosition = -1;
			selectItem(0);
		}

		adapter.notifyDataSetChanged();
		listView.setSelectionFromTop(0, 0);
	}

	/**
	 * Enters edit mode on one item: the previous item's flag is cleared, the new one is set, and
	 * the list view is told which position it is editing. position must be a valid index.
	 */
	private void selectItem(int position) {
		editMode = true;
		editButton.setVisibility(View.INVISIBLE);
		doneButton.setVisibility(View.VISIBLE);

		if (selectedPosition > -1)
			((CatalogItem) catalogs.get(selectedPosition)).selected = false;
		selectedPosition = position;
		((CatalogItem) catalogs.get(position)).selected = true;
		adapter.notifyDataSetChanged();
		listView.setEditMode(true, position);
	}

	/**
	 * Leaves edit mode, clears the current item's flag if there is one, and resets the list view's
	 * edit position to 0.
	 */
	private void exitEditMode() {
		editMode = false;
		editButton.setVisibility(View.VISIBLE);
		doneButton.setVisibility(View.INVISIBLE);
		if (selectedPosition > -1) {
			((CatalogItem) catalogs.get(selectedPosition)).selected = false;
			selectedPosition = -1;
		}
		adapter.notifyDataSetChanged();
		listView.setEditMode(false, 0);
	}

	private void showAddDialog() {
		// No dialog opens while a delete or other work is in progress.
		if (!deleting && !working) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View textEntryView = inflater.inflate(
					R.layout.dialog_opds_catalog_edit, null);

			final TextView name = (TextView) textEntryView
					.findViewById(R.id.catalog_name);
			final TextView url = (TextView) textEntryView
					.findViewById(R.id.catalog_url);

			final AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.opds_catalog_add_title))
					.setView(textEntryView)
					.setPositiveButton(getString(R.string.label_add), null)
					.setNegativeButton(getString(R.string.label_cancel), null)
					.create();

			// The positive button is given no listener here; the show listener receives the dialog
			// and both fields instead.
			dialog.setOnShowListener(new NewCatalogDialogListener(this, dialog,
					name, url));
			dialog.setOnDismissListener(new OpdsDismissListener(this));

			dialog.show();
		}
	}

	/**
	 * Removes the catalog at position on the calling thread, with a progress dialog shown around
	 * the call. A null item counts as failure, and message 100 is sent 70 ms later only on
	 * SUCCESS.
	 */
	private void deleteCatalog(int position) {
		deleting = true;
		showProgressDialog(getString(R.string.opds_catalog_deleting_msg));

		CatalogItem item = (CatalogItem) catalogs.get(position);
		ResultCode code = ResultCode.FAIL;
		if (item != null)
			code = bookRepository.removeCatalog(item.catalogId);

		deleting = false;
		dismissDialogs();
		if (code == ResultCode.SUCCESS)
			handler.sendEmptyMessageDelayed(100, 70);
	}

	private void handleExit() {
		// RESULT_OK is set before any branch, so it is already in place whenever finish runs.
		setResult(Activity.RESULT_OK, new Intent());

		// During a delete, exit is handed to a daemon FinishWaitThread instead of finishing now;
		// while working is set nothing happens; in edit mode a reorder may need confirming first.
		if (deleting) {
			if (!working) {
				FinishWaitThread waitThread = new FinishWaitThread(this);
				waitThread.setDaemon(true);
				waitThread.start();
			}
		} else if (!working) {
			if (editMode) {
				finishOrConfirm(true);
			} else {
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			}
		}
	}

	/**
	 * If the list view reports a reorder, a yes/no dialog asks about it and ExitDeleteListener or
	 * ExitConfirmListener takes over, carrying exit. Otherwise, exit true closes the screen and
	 * false sends message 100 at once. The dialog does not block, so callers that then call
	 * exitEditMode leave edit mode before the answer arrives.
	 */
	void finishOrConfirm(final boolean exit) {
		if (listView.isReordered()) {
			new AlertDialog.Builder(OpdsCatalogList.this)
					.setTitle(getString(R.string.opds_catalog_reorder_title))
					.setMessage(getString(R.string.opds_catalog_reordered_msg))
					.setPositiveButton(getString(R.string.label_yes),
							new ExitDeleteListener(this, exit))
					.setNegativeButton(getString(R.string.label_no),
							new ExitConfirmListener(this, exit)).create().show();
		} else {
			if (exit) {
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			} else {
				handler.sendEmptyMessage(100);
			}
		}
	}

	@Override
	public void onItemAction(int position, int action) {
		LayoutInflater inflater;
		switch (action) {
		// Action 0 edits the item and 1 deletes it; other values are ignored.
		case 0:
			if (!deleting && !working) {
				inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View textEntryView = inflater.inflate(
						R.layout.dialog_opds_catalog_edit, null);

				// The old values and the id are captured for the show listener, which gets them
				// along with the two fields.
				final String oldUrl = ((CatalogItem) catalogs.get(position)).url;
				String oldName = ((CatalogItem) catalogs.get(position)).name;
				final String id = ((CatalogItem) catalogs.get(position)).catalogId;

				final EditText name = (EditText) textEntryView
						.findViewById(R.id.catalog_name);
				final EditText url = (EditText) textEntryView
						.findViewById(R.id.catalog_url);

				name.setText(oldName);
				url.setText(oldUrl);

				final AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.opds_catalog_edit_title))
						.setView(textEntryView)
						.setPositiveButton(getString(R.string.label_ok), null)
						.setNegativeButton(getString(R.string.label_cancel),
								null).create();

				// Places the cursor at the end of each prefilled field.
				name.setSelection(name.getText().length());
				url.setSelection(url.getText().length());

				dialog.setOnShowListener(new EditDialogListener(this, name,
						url, dialog, oldName, oldUrl, id));
				dialog.setOnDismissListener(new EditDismissListener(this));
				// Asks for the soft keyboard to be shown whenever the dialog window gains focus.
				dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				dialog.show();
			}
			break;
		case 1:
			if (!deleting && !working) {
				deleteCatalog(position);
			}
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position,
			long id) {
		// A long press toggles edit mode; returning true consumes the press, so no item click
		// follows it.
		if (editMode) {
			finishOrConfirm(false);
			exitEditMode();
		} else {
			selectItem(position);
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		if (editMode) {
			selectItem(position);
		} else {
			// Outside edit mode, a tap stores the catalog id in preferences and opens
			// OpdsCatalogViewer with request code 100, which onActivityResult handles.
			String catalogId = ((CatalogItem) catalogs.get(position)).catalogId;
			PreferenceStore.setCatalogId(context, catalogId);
			Intent myIntent = new Intent(context, OpdsCatalogViewer.class);
			startActivityForResult(myIntent, 100);
			overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 100:
			// On OK the stored collection id is cleared and message 100 is sent after 500 ms;
			// other results leave the list as it is.
			if (resultCode == Activity.RESULT_OK) {
				PreferenceStore.setCollectionId(context, "");
				handler.sendEmptyMessageDelayed(100, 500);
			}
			break;
		}
	}

	// listener for drag-drop
	@Override
	public void onStartDrag(View item) {
		// Locks the current orientation while still allowing its sensor-based flip, so the screen
		// cannot switch between portrait and landscape mid-drag; onStopDrag lifts the lock.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		item.setVisibility(View.INVISIBLE);
		item.setSelected(true);
	}

	@Override
	public void onStopDrag(View item) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		item.setVisibility(View.VISIBLE);
		item.setSelected(false);
	}

	@Override
	public void onDrop(View collapsedView, int from, View expandedView, int to) {
		// Moves the item by removing it and then inserting it at to. For [A, B, C] with from 0 and
		// to 2, removing A gives [B, C] and inserting at 2 gives [B, C, A]. selectedPosition
		// follows the moved item.
		CatalogItem item = (CatalogItem) catalogs.get(from);
		catalogs.remove(from);
		catalogs.add(to, item);
		listView.invalidateViews();
		collapsedView.setVisibility(View.VISIBLE);
		expandedView.setVisibility(View.INVISIBLE);
		selectedPosition = to;
	}

	@Override
	public void onSizeChanged(int from, int to) {
		// Same move as onDrop, without swapping the views' visibility.
		CatalogItem item = (CatalogItem) catalogs.get(from);
		catalogs.remove(from);
		catalogs.add(to, item);
		selectedPosition = to;
		listView.invalidateViews();
	}

	@Override
	public void onBackPressed() {
		handleExit();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.action_add_btn)
			showAddDialog();
		else if (v.getId() == R.id.action_edit_btn) {
			// Edit mode starts on the first visible row, and only when there is at least one
			// catalog.
			if (catalogs.size() > 0)
				selectItem(listView.getFirstVisiblePosition());
		} else if (v.getId() == R.id.action_done_btn) {
			finishOrConfirm(false);
			exitEditMode();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			handleExit();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Target of every message 100 sent in this class; being a field initializer, it exists before
	 * onCreate runs.
	 */
	final Handler handler = new MessageHandler(this);

}
