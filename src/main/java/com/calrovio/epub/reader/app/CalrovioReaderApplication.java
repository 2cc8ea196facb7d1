/*
 * Application subclass that publishes itself as a static singleton in onCreate. It then builds the
 * AppInitializer data store and an AndroidResourceProvider, and registers the provider with
 * ConfigHolder.
 */
package com.calrovio.epub.reader.app;

import android.app.Application;

import com.calrovio.epub.reader.launch.AppInitializer;
import com.calrovio.epub.reader.bridge.AndroidResourceProvider;
import com.calrovio.epub.reader.bridge.ConfigHolder;

public class CalrovioReaderApplication extends Application {
    static private CalrovioReaderApplication instance;

    private AppInitializer dataStore = null;
    private AndroidResourceProvider cacheManager = null;

    public static CalrovioReaderApplication getInstance() {
        return instance;
    }

    public AppInitializer getDataStore() {
        return dataStore;
    }

    protected void initComponents() {
        dataStore = new AppInitializer(this);
        cacheManager = new AndroidResourceProvider(getApplicationContext());

        ConfigHolder.setConfig(cacheManager);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // getInstance returns null until this assignment; getDataStore returns null until
        // initComponents finishes.
        instance = this;
        instance.initComponents();
    }

}
