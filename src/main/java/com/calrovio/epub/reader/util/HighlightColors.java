/*
 * Maps a highlight code to a value from the reader configuration or to a color resource. The
 * black-theme variant is used when PreferenceStore reports book background 2. Codes 0–5 are the
 * six colors, 100 is the underline and 200 the strikethrough, matching the fixed values
 * AnnotationCodec.parseHighlightStyle returns for those bands. Any other code returns -1.
 */
package com.calrovio.epub.reader.util;

import android.content.Context;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.bridge.ConfigHolder;

public class HighlightColors {
	/**
	 * Codes 0–5 are passed unchanged as the index into getBlackThemeColorValue or getColorValue;
	 * e.g. code 3 with background 2 returns getBlackThemeColorValue(3). Codes 6–99, or in-band
	 * codes other than exactly 100 or 200 (such as 150), return -1.
	 */
	public static int getHighlightValue(Context context,int colorOrStyle){
		int value = -1;
		
		if(PreferenceStore.getBookBackground(context)==2){
			if(colorOrStyle==0){
				value = ConfigHolder.getConfig().getBlackThemeColorValue(0);				
			}else if(colorOrStyle==1){
				value = ConfigHolder.getConfig().getBlackThemeColorValue(1);
			}else if(colorOrStyle==2){
				value = ConfigHolder.getConfig().getBlackThemeColorValue(2);				
			}else if(colorOrStyle==3){
				value = ConfigHolder.getConfig().getBlackThemeColorValue(3);				
			}else if(colorOrStyle==4){
				value = ConfigHolder.getConfig().getBlackThemeColorValue(4);				
			}else if(colorOrStyle==5){
				value = ConfigHolder.getConfig().getBlackThemeColorValue(5);				
			}else if(colorOrStyle==100){
				value = ConfigHolder.getConfig().getBlackThemeUnderlineValue();
			}else if(colorOrStyle==200){
				value = ConfigHolder.getConfig().getBlackThemeStrikethroughValue();
			}
			
		}else{
			if(colorOrStyle==0){
				value = ConfigHolder.getConfig().getColorValue(0);				
			}else if(colorOrStyle==1){
				value = ConfigHolder.getConfig().getColorValue(1);
			}else if(colorOrStyle==2){
				value = ConfigHolder.getConfig().getColorValue(2);				
			}else if(colorOrStyle==3){
				value = ConfigHolder.getConfig().getColorValue(3);				
			}else if(colorOrStyle==4){
				value = ConfigHolder.getConfig().getColorValue(4);				
			}else if(colorOrStyle==5){
				value = ConfigHolder.getConfig().getColorValue(5);				
			}else if(colorOrStyle==100){
				value = ConfigHolder.getConfig().getUnderlineValue();
			}else if(colorOrStyle==200){
				value = ConfigHolder.getConfig().getStrikethroughValue();
			}
		}
		
		return value;		
	}
	
	/**
	 * Codes 0–5 map to resources named yellow, green, blue, pink, orange and violet in that order,
	 * so code 4 is orange. The result is a resolved color int from Resources.getColor. The -1
	 * returned for unknown codes is also the int value of opaque white.
	 */
	public static int getHighlightColor(Context context,int colorOrStyle){
		int color = -1;
		
		// The background preference is read on every call, so a theme change applies at the next
		// lookup.
		if(PreferenceStore.getBookBackground(context)==2){
			if(colorOrStyle==0){
				color = context.getResources().getColor(R.color.highlight_color_yellow_black_theme_for_color_selector_menu);
			}else if(colorOrStyle==1){
				color = context.getResources().getColor(R.color.highlight_color_green_black_theme_for_color_selector_menu);
			}else if(colorOrStyle==2){
				color = context.getResources().getColor(R.color.highlight_color_blue_black_theme_for_color_selector_menu);
			}else if(colorOrStyle==3){
				color = context.getResources().getColor(R.color.highlight_color_pink_black_theme_for_color_selector_menu);
			}else if(colorOrStyle==4){
				color = context.getResources().getColor(R.color.highlight_color_orange_black_theme_for_color_selector_menu);
			}else if(colorOrStyle==5){
				color = context.getResources().getColor(R.color.highlight_color_violet_black_theme_for_color_selector_menu);
			}else if(colorOrStyle==100){
				color = context.getResources().getColor(R.color.highlight_color_underline1_black_theme);
			}else if(colorOrStyle==200){
				color = context.getResources().getColor(R.color.highlight_color_strikethrough_black_theme);
			}
			
		}else{
			if(colorOrStyle==0){
				color = context.getResources().getColor(R.color.highlight_color_yellow_for_color_selector_menu);
			}else if(colorOrStyle==1){
				color = context.getResources().getColor(R.color.highlight_color_green_for_color_selector_menu);
			}else if(colorOrStyle==2){
				color = context.getResources().getColor(R.color.highlight_color_blue_for_color_selector_menu);
			}else if(colorOrStyle==3){
				color = context.getResources().getColor(R.color.highlight_color_pink_for_color_selector_menu);
			}else if(colorOrStyle==4){
				color = context.getResources().getColor(R.color.highlight_color_orange_for_color_selector_menu);
			}else if(colorOrStyle==5){
				color = context.getResources().getColor(R.color.highlight_color_violet_for_color_selector_menu);
			}else if(colorOrStyle==100){
				color = context.getResources().getColor(R.color.highlight_color_underline1);
			}else if(colorOrStyle==200){
				color = context.getResources().getColor(R.color.highlight_color_strikethrough);
			}
		}
		
		return color;
	}
}
