/*
 * An empty package-private class with only a no-argument constructor and no state.
 */
package com.calrovio.epub.reader.file;

class EmptyHolder
{
	EmptyHolder()
	{
	}
}
