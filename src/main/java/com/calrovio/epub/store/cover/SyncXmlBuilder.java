/*
 * Builds a book-sync XML document as text in one shared buffer. Call appendHeader once, then
 * appendSync once per entry, then finish to close the syncs and booksyncs elements. Skipping or
 * reordering these calls leaves tags unbalanced. Only bookid and the ten data values are wrapped
 * in CDATA; every other argument is inserted as given.
 */
package com.calrovio.epub.store.cover;

public class SyncXmlBuilder {
	/**
	 * Accumulates across all calls on this instance; nothing resets it.
	 */
	private StringBuffer xml = new StringBuffer();
	
	/**
	 * Returns the live buffer rather than a copy, so later append calls still change what the
	 * caller holds.
	 */
	public StringBuffer getXml() {
		return xml;
	}
		
	/**
	 * Opens booksyncs and syncs and leaves them open; finish closes them.
	 */
	public void appendHeader(String xUid, String xDvId) {
		this.xml.append("<booksyncs>\n");
		this.xml.append("<authinfo>\n");
		this.xml.append("<id>" + xUid + "</id>\n");
		this.xml.append("<deviceid>" + xDvId + "</deviceid>\n");
		this.xml.append("</authinfo>\n");
		this.xml.append("<syncs>\n");
	}
	
	/**
	 * Always writes exactly ten data elements, in argument order. A null argument is written as
	 * the text "null" by string concatenation.
	 */
	public void appendSync(String xBookId, String xCreateDt, String xSourceDt, String xKind, String xGubn, String xDatas1, String xDatas2, String xDatas3, String xDatas4, String xDatas5, String xDatas6, String xDatas7, String xDatas8, String xDatas9, String xDatas10) {
		this.xml.append("<sync>\n");
		this.xml.append("<key_info>\n");
		this.xml.append("<bookid><![CDATA[" + xBookId + "]]></bookid>\n");
		this.xml.append("<createdt>" + xCreateDt + "</createdt>\n");
		this.xml.append("<sourcedt>" + xSourceDt + "</sourcedt>\n");
		this.xml.append("<kind>" + xKind + "</kind>\n");
		this.xml.append("<gubn>" + xGubn + "</gubn>\n");
		this.xml.append("</key_info>\n");
		this.xml.append("<datas>\n");
		this.xml.append("<data><![CDATA[" + xDatas1 + "]]></data>\n");
		this.xml.append("<data><![CDATA[" + xDatas2 + "]]></data>\n");
		this.xml.append("<data><![CDATA[" + xDatas3 + "]]></data>\n");
		this.xml.append("<data><![CDATA[" + xDatas4 + "]]></data>\n");
		this.xml.append("<data><![CDATA[" + xDatas5 + "]]></data>\n");
		this.xml.append("<data><![CDATA[" + xDatas6 + "]]></data>\n");
		this.xml.append("<data><![CDATA[" + xDatas7 + "]]></data>\n");
		this.xml.append("<data><![CDATA[" + xDatas8 + "]]></data>\n");
		this.xml.append("<data><![CDATA[" + xDatas9 + "]]></data>\n");
		this.xml.append("<data><![CDATA[" + xDatas10 + "]]></data>\n");
		this.xml.append("</datas>\n");
		this.xml.append("</sync>\n");
	}

	public void finish() {
		this.xml.append("</syncs>\n");
		this.xml.append("</booksyncs>");
	}	
}
