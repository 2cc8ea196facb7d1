/*
 * Result outcomes: a success, a generic failure, and name or emptiness errors.
 */
package com.calrovio.epub.reader.database;

public enum ResultCode {
    SUCCESS,
    FAIL,
    ERR_INVALID_NAME,
    ERR_DUPLICATED_NAME,
    ERR_NOT_EMPTY;
}
