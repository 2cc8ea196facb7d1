/*
 * Host-side book operations: opening a book in an Activity at a given width and height, getting or
 * choosing NavItemType lists by index, and fetching thumbnail and page Bitmaps by index.
 */
package com.calrovio.epub.lib.listeners;

import android.app.Activity;
import android.graphics.Bitmap;

import com.calrovio.epub.lib.types.NavItemType;

import java.util.ArrayList;

public interface BookHost {

    ArrayList getNavItems(NavItemType type);

    void openBook(Activity activity, int width, int height);

    void setNavItems(NavItemType type, int index);


    void selectPage(int page);

    void selectChapter(int chapter);

    void selectImage(int path);


    Bitmap getThumbnail(int index);

    Bitmap getPageImage(int index);
}
