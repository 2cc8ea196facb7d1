/*
 * Hooks a ReflowController into the base single-page reflow reader activity. The controller is
 * created in onCreate and receives lifecycle, click, key and result callbacks after the base class
 * runs.
 */
package com.calrovio.epub.lib.example.epub;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.calrovio.epub.reader.epub.ReflowBookOnePage;

/**
 * Provides an APP level implementation of reflow book one page reader
 */
public class ReflowOnePageEx extends ReflowBookOnePage {

    ReflowController controller = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        controller.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back reaches the base class only when the controller allows it;
        // ReflowController.canGoBack returns true.
        if (controller.canGoBack()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        controller.onClick(view);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        controller.handleConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        controller = new ReflowController();
        controller.attachActivity(this);
        super.onCreate(savedInstanceState);
        controller.initialize(savedInstanceState, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        controller.handleDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The controller's return value is discarded.
        controller.handleKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        controller.handlePause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.handleResume();
    }
}
