package com.calrovio.epub.service.store;

import com.calrovio.epub.net.ExtraData;

/**
 * Shared extra for store calls; requestLogin and requestMyPage blank password after copying it.
 */
public class StoreRequestParams implements ExtraData {
    public String userId = "";
    public String password = "";
    public String deviceType = "";
    public String bookId = "";
    public String loginId = "";
    public Boolean rememberLogin = false;
}
