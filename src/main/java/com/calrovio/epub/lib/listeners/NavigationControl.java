/*
 * Navigation by href, by page plus path, or by index, and a refresh.
 */
package com.calrovio.epub.lib.listeners;

public interface NavigationControl {


    void navigateToHref(String path);

    void navigateTo(int page, String path);


    void selectIndex(int page);

    void refreshNavigation();

}
