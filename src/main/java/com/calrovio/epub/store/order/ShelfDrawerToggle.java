/*
 * Drawer toggle for the shelf's home menu that reloads shelf content and the menu adapter before
 * the drawer shows, either when the user starts dragging it or when the home button is pressed
 * while it is closed.
 */
package com.calrovio.epub.store.order;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;

class ShelfDrawerToggle extends ActionBarDrawerToggle {
	final BookShelfMain shelf;

	ShelfDrawerToggle(BookShelfMain ss, Activity mActivity, 
			DrawerLayout mDrawerLayout, int imgDrawerBtn,
			int string_open, int string_close) {
		super(mActivity,mDrawerLayout,imgDrawerBtn,string_open,  string_close);
		shelf = ss;
	}

        @Override
        public void onDrawerStateChanged(int newState) {
        	// Only STATE_DRAGGING triggers the refresh; settling and idle states do not.
        	if (newState ==DrawerLayout.STATE_DRAGGING) {
        		shelf.refreshContent();
        		shelf.homeMenuAdapter.notifyDataSetChanged();
        	}
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
        	// Also refreshes on the home button when the drawer is closed, before the
        	// superclass toggles the drawer.
        	if(!shelf.drawerLayout.isDrawerOpen(shelf.homeMenuList)) {
        		shelf.refreshContent();
        		shelf.homeMenuAdapter.notifyDataSetChanged();
        	}
        	return super.onOptionsItemSelected(item);
        }
        
}
