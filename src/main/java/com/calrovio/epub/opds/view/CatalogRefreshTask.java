package com.calrovio.epub.opds.view;

import com.calrovio.epub.service.session.SessionData;

/**
 * Computes the layout metrics before requesting data. With no current catalog, it falls back to
 * the root catalog's URL.
 */
class CatalogRefreshTask implements Runnable {
	final OpdsCatalogViewer viewer;

	CatalogRefreshTask(OpdsCatalogViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void run() {
		// Calculate the grid size
		viewer.refreshContent();

		// Refresh the fragment content
		SessionData session = new SessionData();
		if (viewer.currentCatalog != null) {
			session.userName = viewer.currentCatalog.id;
		} else {
			session.userName = viewer.rootCatalog.url;
		}
		viewer.enqueueDownload(session);
	}
}
