/*
 * Holds one record row and its comma-separated fields, split with the owning RecordList's
 * pairSeparator. The typed getters read a field by position and return an empty string or zero for
 * a position past the last field.
 */
package com.calrovio.epub.reader.opf;

import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Row {
	private String text;
	private int count;
	private String[] fields;
	final RecordList owner;
	
	public Row(RecordList parent, String text) {
		owner = parent;
		count = 0;
		this.text = text;
		Pattern pattern = Pattern.compile(owner.pairSeparator);
		Matcher matcher = pattern.matcher(text);
		int index = 0;
		int pairSeparatorCount = 0;
		while(matcher.find(index) == true){
			index = matcher.end();
			pairSeparatorCount++;
		}
		matcher.reset();
		// With no separator the whole text is the single field: "a,1" gives fields a and 1, but
		// "abc" gives just abc. getSize is therefore never below 1.
		if (pairSeparatorCount == 0){
			fields = new String[] {text};
		}else{
			count = pairSeparatorCount + 1;
			fields = text.split(owner.pairSeparator, count);
		}
	}
	public String getValue(){
		return this.text;
	}
	public String getPart(int index){
		return index >= this.fields.length ? "" : this.fields[index];	
	}
	
	public int getInt(int index){
		return index >= this.fields.length ? 0 : ReaderUtil.parseIntOrZero(this.fields[index]);		
	}
	
	public long getLong(int index){
		return index >= this.fields.length ? 0 : ReaderUtil.parseLongOrZero(this.fields[index]);		
	}
	
	public float getFloat(int index){
		return index >= this.fields.length ? 0f : ReaderUtil.parseFloatOrZero(this.fields[index]);		
	}

	/** Number of parts in the row. */
	public int getSize(){
		return this.fields.length;
	}
}
