package com.calrovio.epub.opds.view;

/**
 * An OPDS catalog task that does nothing.
 */
class EmptyTask implements Runnable {

	final OpdsCatalogList catalogList;

	/**
	 * Constructor that keeps a reference to the OPDS catalog list activity as the parent.
	 *
	 * @param catalogList The OPDS catalog list activity.
	 */
    EmptyTask(final OpdsCatalogList catalogList) {
        this.catalogList = catalogList;
    }

	/**
	 * Runs nothing; the catalog list reference is kept but never read here.
	 */
	@Override
	public void run() {
		// Do nothing.
	}
}
