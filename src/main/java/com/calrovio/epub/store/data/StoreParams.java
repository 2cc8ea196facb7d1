/*
 * A holder with no logic. Each request object owns its own instance and reads it only when its
 * body is built.
 */
package com.calrovio.epub.store.data;

/**
 * The fields StoreApi fills on a store request. Which datum each field carries depends on the
 * request: each request class names its fields on the wire in buildBody.
 */
public class StoreParams {
    public String userId = "";
    public String password = "";
    public String deviceType = "";
    public String deviceName = "";
    public boolean fullSync = true;
}
