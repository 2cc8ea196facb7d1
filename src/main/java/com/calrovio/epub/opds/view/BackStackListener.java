package com.calrovio.epub.opds.view;

import android.app.FragmentManager;

import com.calrovio.opds.feed.FeedLink;
import com.calrovio.opds.types.RelType;

/**
 * The back stack change listener that keeps the catalog stack of the viewer in step with the fragment back stack.
 */
class BackStackListener implements FragmentManager.OnBackStackChangedListener {

	/** The viewer. */
	final OpdsCatalogViewer viewer;

	/**
	 * Constructs this object with the viewer.
	 *
	 * @param viewer The viewer.
	 */
	BackStackListener(final OpdsCatalogViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void onBackStackChanged() {
		final int backStackCount = viewer.fragmentManager.getBackStackEntryCount();
		final int catalogCount = viewer.catalogStack.size();

		// An empty back stack drops all catalogs, then either opens the pending start catalog or
		// finishes the viewer.
		if (backStackCount <= 0) {
			if (catalogCount > 0) {
				viewer.catalogStack.clear();
				viewer.currentCatalog = null;
			}

			if (viewer.startPending &&  null != viewer.pendingCatalog) {
				viewer.showCatalogFragment(viewer.pendingCatalog, RelType.START);
				// The pending catalog is used once; clearing it makes the next empty back stack
				// finish the viewer.
				viewer.startPending = false;
				viewer.catalogStack.add(viewer.pendingCatalog);
				viewer.currentCatalog = viewer.pendingCatalog;
				viewer.pendingCatalog = null;
				viewer.updateTitle();
				viewer.updateStartButton();
			} else {
				viewer.finishWithResult();
			}
		} else if (backStackCount < catalogCount) {
			// Only the top entry is popped per change. For example, 3 catalogs and 2 entries leave
			// index 1 as current.
			viewer.catalogStack.remove(catalogCount - 1);
			viewer.currentCatalog = (FeedLink) viewer.catalogStack.get(catalogCount - 1 - 1);
			viewer.updateTitle();
			viewer.updateStartButton();
		}
	}
}
