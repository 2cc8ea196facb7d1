/*
 * Namespace URIs for OPF, Dublin Core, EPUB, NCX and SMIL, exposed through the uri field.
 */
package com.calrovio.epub.reader.opf;

enum Namespace {
	OPF("http://www.idpf.org/2007/opf"), DC("http://purl.org/dc/elements/1.1/"), EPUB(
			"http://www.idpf.org/2007/ops"), NCX(
			"http://www.daisy.org/z3986/2005/ncx/"), SMIL(
			"http://www.w3.org/ns/SMIL");
	public final String uri;

	Namespace(String uri) {
		this.uri = uri;
	}
}
