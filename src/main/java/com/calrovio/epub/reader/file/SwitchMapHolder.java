/*
 * Builds two static tables that turn FileEntryType and FileState ordinals into small case numbers,
 * such as CHILD_DIR to 1 and UNABLE to 3. Each table is sized by its enum's value count, and any
 * slot not assigned stays 0, as FILE does. Each store sits in its own try block, so a
 * NoSuchFieldError for one constant leaves only that slot at 0.
 */
package com.calrovio.epub.reader.file;

import com.calrovio.epub.reader.constant.FileState;

class SwitchMapHolder
{
	static final int[] $SwitchMap$com$calrovio$epub$reader$file$FileEntryType = new int[FileEntryType.values().length];
	static final int[] $SwitchMap$com$calrovio$epub$reader$state$FileState;

	static
	{
		try
		{
			$SwitchMap$com$calrovio$epub$reader$file$FileEntryType[FileEntryType.CHILD_DIR.ordinal()] = 1;
		}
		catch (NoSuchFieldError error)
		{
		}

		try
		{
			$SwitchMap$com$calrovio$epub$reader$file$FileEntryType[FileEntryType.PARENT_DIR.ordinal()] = 2;
		}
		catch (NoSuchFieldError error)
		{
		}

		$SwitchMap$com$calrovio$epub$reader$state$FileState = new int[FileState.values().length];

		try
		{
			$SwitchMap$com$calrovio$epub$reader$state$FileState[FileState.ABLE.ordinal()] = 1;
		}
		catch (NoSuchFieldError error)
		{
		}

		try
		{
			$SwitchMap$com$calrovio$epub$reader$state$FileState[FileState.DONE.ordinal()] = 2;
		}
		catch (NoSuchFieldError error)
		{
		}

		try
		{
			$SwitchMap$com$calrovio$epub$reader$state$FileState[FileState.UNABLE.ordinal()] = 3;
		}
		catch (NoSuchFieldError error)
		{
		}
	}
}
