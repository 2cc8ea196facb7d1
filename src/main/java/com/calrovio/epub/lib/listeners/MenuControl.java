/*
 * Menu control: show, hide or toggle it, set auto-hide, take seek progress and turn pages.
 */
package com.calrovio.epub.lib.listeners;

public interface MenuControl {

    void setAutoHide(boolean value);

    void onSeekProgress(int value);

    void showMenu();

    void hide();


    void nextPage();

    void previousPage();


    void toggleMenu();

}
