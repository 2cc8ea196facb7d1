package com.calrovio.epub.reader.epub;

/**
 * TTS text segment type.
 * 
 * @see TtsText
 *
 */
enum SegmentType {
	// text is added to the current segment
	NORMAL(0), 
	// text is added, then the current segment ends
	CLOSER(1), 
	// ends the current segment; its text is ignored
	BREAKER(9); 

	public final int value;

	private SegmentType(int value) {
		this.value = value;
	}

	/**
	 * Unknown values map to NORMAL.
	 */
	public static SegmentType fromValue(int value) {
		for (SegmentType type : SegmentType.values()) {
			if (type.value == value) {
				return type;
			}
		}

		return SegmentType.NORMAL;
	}

	/**
	 * Throws NumberFormatException for non-numeric text, and parseSegments does not catch it.
	 */
	public static SegmentType fromString(String value) {
		return SegmentType.fromValue(Integer.parseInt(value));
	}
}
