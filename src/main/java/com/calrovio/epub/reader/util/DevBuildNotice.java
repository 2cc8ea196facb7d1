/*
 * Shows development-build markers: a long-text alert, and a small red centered text view placed
 * first in a given container. Both appear only when AppConfig2.devBuild is set and the caller
 * passes build type 0; any other combination does nothing.
 */
package com.calrovio.epub.reader.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.calrovio.epub.reader.config.AppConfig2;

public class DevBuildNotice {
    public static void showDevBuildDialog(int buildType,final Context context)
    {
        if(isDevBuild(buildType))
        {
            Alerts.showLongText(context,"This build is for development purposes only.\n\nAcme Inc. (support@acme.example)");
        }
    }

    public static void addDevWatermark(int buildType,Context context,ViewGroup parentContainer)
    {
        if(isDevBuild(buildType))
        {
        	TextView tv = new TextView(context);
            tv.setTextSize(10);
            tv.setTextColor(Color.RED);
        	tv.setText("[For development purposes only]");
        	tv.setGravity(Gravity.CENTER);
        	tv.setLayoutParams(new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        	// Index 0 puts the watermark before the container's existing children.
        	parentContainer.addView(tv,0);
        }
    }

    private static boolean isDevBuild(int buildType)
    {
    	return AppConfig2.devBuild && buildType == 0;
    }
}
