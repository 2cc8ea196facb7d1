/*
 * Describes one font family: its language id, names, download file name, and a path and size for
 * each of the regular, bold, italic and bold-italic styles. Files are added either by detecting
 * each file's style or with an explicit style. needsDownload treats the family as missing while no
 * style path is set, and getDownloadUrl builds the server location from the language code and
 * fileName.
 */
package com.calrovio.epub.reader.font;

import android.graphics.Typeface;

import com.calrovio.epub.reader.config.AppConfig2;

public final class FontFamily
{
	/**
	 * Starts a family at its language's lowest id; for example, KO gives langId 200100.
	 */
	public static FontFamily forLanguage (final FontLangType lang)
	{
		final FontFamily f = new FontFamily ();
		
		f.langId = lang.minId;
		f.originalName = lang.fontName;
		
		return f;
	}

	private void setPathForStyle (final String path, final long size, final int style)
	{
    	// Typeface.NORMAL and any unlisted style value land in the default slot.
    	switch (style)
    	{
    	case Typeface.BOLD:
    		boldPath = path;
    		boldSize = size;
            
    		break;

    	case Typeface.ITALIC:
    		italicPath = path;
    		italicSize = size;
            
    		break;

    	case Typeface.BOLD_ITALIC:
    		boldItalicPath = path;
    		boldItalicSize = size;
            
    		break;
    		
    	default:
    		defaultPath = path;
    		defaultSize = size;
            
    		break;
    	}
	}

    public String getFallbackFontFamily ()
    {
    	return fallbackFontFamily;
    }
	
    public void setFallbackFontFamily (final String family)
    {
    	// Null or empty input restores the initial value instead of storing nothing.
    	if ((family == null) || (family.isEmpty ()))
    	{
    		fallbackFontFamily = ",sans-serif";
    	}
    	else
    	{
    		fallbackFontFamily = family;
    	}
    }
	
	public boolean addFontFileDetectingStyle (final String path, final long size)
	{
		boolean ret = false;
		
    	// Rejects empty paths and non-positive sizes before trying to load the file.
    	if ((path != null) && (path.length () > 0) && (size > 0))
        {
    		Typeface typeface;
    		try
    		{
    			typeface = Typeface.createFromFile (path);
    		}
    		catch (Exception e)
    		{
    			// A file that fails to load returns false without touching any slot.
    			return ret;
    		}
    		
    		// Masking with BOLD_ITALIC keeps only the bold and italic bits, so the result selects
    		// one of the four slots.
    		setPathForStyle (path, size, typeface.getStyle () & Typeface.BOLD_ITALIC);
    		ret = true;
        }
    	
    	return ret;
	}
	
	public boolean addFontFile (final String path, final long size, final int style)
	{
		boolean ret = false;
		
    	if ((path != null) && (path.length () > 0) && (size > 0))
        {
    		// only checks that the file is a loadable font
    		try
    		{
    			Typeface.createFromFile (path);
    		}
    		catch (Exception e)
    		{
    			return ret;
    		}
    		
    		setPathForStyle (path, size, style);
    		ret = true;
        }
    	
    	return ret;
	}
	
	public boolean needsDownload ()	{
		// A DEFAULT source never needs a download; other sources need one until at least one style
		// path is filled.
		return ((source != LoadType.DEFAULT)
			&& ((defaultPath == null) || (defaultPath.isEmpty ()))
			&& ((boldPath == null) || (boldPath.isEmpty ()))
			&& ((italicPath == null) || (italicPath.isEmpty ()))
			&& ((boldItalicPath == null) || (boldItalicPath.isEmpty ())));
	}

	public String getDownloadUrl () {
		String ret = "";

		// Example: source DOWNLOAD, langId 200150 and fileName x.ttf give fontServerUrl +
		// "/ko/x.ttf"; an id outside every language range gives an empty string.
		if (source == LoadType.DOWNLOAD)
		{
			final FontLangType lang = FontLangType.fromId (langId);
			if (lang != FontLangType.UNKNOWN)
			{
				ret = AppConfig2.fontServerUrl + "/" + lang.code + "/" + fileName;
			}
		}

		return ret;
	}
	
	public int langId = 0;
	public String displayName = "";
	public String originalName = "";
	public String fileName = "";
	/**
	 * Filled with the downloaded file's absolute path during a download.
	 */
	public String localPath = "";
	private String fallbackFontFamily = ",sans-serif";
	
	public String defaultPath = "";
    public long defaultSize = 0;
    public String boldPath = "";
    public long boldSize = 0;
    public String italicPath = "";
    public long italicSize = 0;
    public String boldItalicPath = "";
    public long boldItalicSize = 0;

    public LoadType source = LoadType.DEFAULT;
}
