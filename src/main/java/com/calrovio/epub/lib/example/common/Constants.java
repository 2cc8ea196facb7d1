/*
 * Holds the shared tag that LogEventListener writes its debug log lines under.
 */
package com.calrovio.epub.lib.example.common;

public class Constants {

	public static String tag = "CalrovioLib";
}
