/*
 * Splits text into rows on semicolons, after turning = into commas and removing braces. Each Row
 * it hands out splits its row further on commas, and getRow caches the last Row it built for
 * reuse.
 */
package com.calrovio.epub.reader.opf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordList {
	private Row current;
	private String[] parts;
	private int count = 0;
	private int index = 0;
	private String separator = ";";
	String pairSeparator = ",";

	public RecordList() {
	}

	public RecordList(String text) {
		//관계없는 문자 치환
		text = text.replace("=", pairSeparator);
		text = text.replace("{", "");
		text = text.replace("}", "");
		//separator 카운팅
		Pattern pattern = Pattern.compile(separator);
		Matcher matcher = pattern.matcher(text);
		int index = 0;
		int separatorCount = 0;
		while(matcher.find(index) == true){
			index = matcher.end();
			separatorCount++;
		}
		matcher.reset();
		
		// Text without a semicolon leaves count at 0 and parts unset. For example, "{a=1;b=2;}"
		// becomes "a,1;b,2;", giving count 3 and getSize 2; the trailing empty part is not
		// counted.
		if (separatorCount != 0) {
			count = separatorCount + 1;
			parts = text.split(separator, count);
		}
	}

	public int getSize() {
		if (count == 0) {
			return 0;
		} else {
			return count - 1;
		}
	}

	public Row getRow(int index) {
		//set current 
		if (current == null) {
			this.index = index;
			current = new Row(this, parts[index]);
		} else {
			if (this.index != index) {
				this.index = index;
				current = new Row(this, parts[index]);
			}
		}
		return current;
	}
}
