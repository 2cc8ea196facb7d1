/*
 * Turns numeric reader notices into short toast messages. accept maps each code to a fixed text
 * through a switch, shows the text, and returns false for every code.
 */
package com.calrovio.epub.lib.example.handlers;

import android.content.Context;
import android.widget.Toast;

import com.calrovio.epub.lib.callbacks.PageFilter;

public class ToastMessageHandler implements PageFilter {
	
	private Context context = null;
	
	public ToastMessageHandler(Context context) {
		this.context = context;
	}
	
	@Override
	public boolean accept(int message) {
		String msg = "";
		// Codes run in steps of ten from 10 to 190. Any other value, such as 15 or 200, matches no
		// case and leaves msg empty.
		switch(message) {
		case 10:
			msg = "First Page.";
			break;
		case 20:
			msg = "Last Page.";
			break;
		case 30:
			msg = "First Image.";
			break;
		case 40:
			msg = "Last Image.";
			break;
		case 50:
			msg = "First Table.";
			break;
		case 60:
			msg = "Last Table.";
			break;
		case 70:
			msg = "Invalid telephone number.";
			break;
		case 80:
			msg = "Invalid URL.";
			break;
		case 90:
			msg = "Invalid email address.";
			break;
		case 100:
			// A \n in a message makes the toast show separate lines.
			msg = "CFI is not supported in facing pages mode,\nbut supported in single page mode and scroll mode.";
			break;
		case 110:
			msg = "Media Overlay is not yet supported in facing pages mode, but available in single page or scroll mode.";
			break;
		case 120:
			msg = "Do not support scroll feature for vertical RTL books.";
			break;
		case 130:
			msg = "Do not support scroll feature for vertical RTL books.\nSwitch to page view mode.";
			break;
		case 140:
			msg = "Dual page is not applied when device is set in portrait mode.";
			break;
		case 150:
			msg = "This book includes MathML contents.\nMathML optimization begins now to improve speed.\nThis will take from several to tens of minutes to complete.";
			break;
		case 160:
			msg = "Double page mode can be adopted once the mathematical equation conversion is done.\nPlease use single page or scroll mode until the conversion is completed.";
			break;
		case 170:
			msg = "Highlight, Memo, Bookmark, [aA] features will not work\nuntil the end of the optimization.";
			break;
		case 180 :
			msg = "Pagination completed.";
			break;
		case 190 :
			msg = "Copied to Clipboard.";
			break;
			
		}
		
		// An empty msg means the code was not mapped, so no toast appears rather than an empty
		// one.
		if (msg.length() > 0) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}

		return false;
	}

}
