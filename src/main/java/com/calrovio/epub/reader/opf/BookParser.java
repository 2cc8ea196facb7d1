/*
 * Builds a BookInfo for an unpacked EPUB. parseBook reads META-INF/container.xml to find the
 * package document path. parseBookMetadata then reads that document and fills in the title,
 * identifiers, DRM version, layout codes, cover image and table-of-contents file name. The layout
 * step reads the spine's page-progression-direction through the two spread-code helpers and may
 * scan the other META-INF files through hasFixedLayoutOption. A missing or unparseable file makes
 * a step return an empty result instead of throwing, so a book without a readable container yields
 * a blank BookInfo.
 */
package com.calrovio.epub.reader.opf;

import android.content.Context;

import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.InternalEPubDataProvider;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BookParser {
	/**
	 * Android context passed to every FileUtil read made by this parser.
	 */
	private Context context = null;

	public BookParser(Context context) {
		this.context = context;
	}

	// 5 for right-to-left page progression, otherwise 4
	private int computeSpreadCode(XmlDoc parser, Document document,
			String bookDir, String drm, String identifier) {
		int result = 4;
		boolean rightToLeft = false;
		NodeList elements = document.getElementsByTagNameNS("*", "spine");
		if (elements != null) {
			if (elements.getLength() >= 1) {
				Node firstNode = elements.item(0);
				String direction = parser.getAttr(firstNode, null,
						"page-progression-direction");
				// Only the first spine element is read, and the comparison is exact and
				// case-sensitive, so any value other than rtl keeps the result at 4.
				if (direction.equals("rtl")) {
					rightToLeft = true;
				}
			}
		}
		if (rightToLeft) {
			return 5;
		}
		return result;
	}

	// 1 by default, 2 for right-to-left, 3 for right-to-left vertical writing
	private int computeSpreadCodeFixed(XmlDoc parser, Document document,
			String bookDir, String drm, String identifier, String drmVersion) {
		int result = 1;
		boolean rightToLeft = false;
		boolean vertical = false;
		NodeList elements = document.getElementsByTagNameNS("*", "spine");
		if (elements != null) {
			if (elements.getLength() >= 1) {
				Node firstNode = elements.item(0);
				String direction = parser.getAttr(firstNode, null,
						"page-progression-direction");
				if (direction.equals("rtl")) {
					rightToLeft = true;
					// Vertical writing is checked only once the direction is rtl, so a
					// left-to-right book never reaches code 3. The test itself is
					// FileUtil.isVerticalWriting, reached through fileExistsIn.
					if (fileExistsIn(bookDir, drm, identifier, drmVersion)) {
						vertical = true;
					}
				}
			}
		}
		if (rightToLeft) {
			if (vertical) {
				result = 3;
			} else {
				result = 2;
			}
		}
		return result;
	}

	/**
	 * Reads the package document at opfPath into a fresh BookInfo. opfPath must contain a slash,
	 * because it is split at the last one: "/books/x/OEBPS/content.opf" gives opfDir
	 * "/books/x/OEBPS" and opfName "content.opf". When the text is empty or does not parse, only
	 * those two fields are set.
	 */
	private BookInfo parseBookMetadata(String opfPath, String bookDir,
			String drm) {
		BookInfo book = new BookInfo();
		String dirPath = opfPath.substring(0, opfPath.lastIndexOf("/"));
		String fileName = opfPath.substring(opfPath.lastIndexOf("/") + 1,
				opfPath.length());
		book.opfDir = dirPath;
		book.opfName = fileName;
		// The package document is read with empty drm, version and identifier arguments.
		String xml = FileUtil.readTextFile(dirPath, fileName, "", "", "",
				context);
		if (!xml.equals("")) {
			XmlDoc parser = new XmlDoc(xml);
			Document document = parser.getDocument();
			if (document != null) {
				NodeList elements = document.getElementsByTagNameNS("*",
						"metadata");
				if ((elements != null) && (elements.getLength() > 0)) {
					Element metadata = (Element) elements.item(0);
					if (metadata != null) {
						book.title = parser.getElementText(metadata, "title");
						book.identifierIsbn = parser.findChildText(metadata,
								"identifier", Namespace.OPF.uri, "scheme",
								"ISBN");
						book.subject = parser.getElementText(metadata, "subject");
						book.creator = parser
								.getElementText(metadata, "creator");
						book.contributor = parser.getElementText(metadata,
								"contributor");
						book.publisher = parser.getElementText(metadata,
								"publisher");
						book.language = parser
								.getElementText(metadata, "language");
						book.identifier = parser.getElementText(metadata,
								"identifier");
						// identifier and bookId both take the text of the first identifier
						// element. The ISBN lookup above instead picks the identifier whose
						// opf:scheme attribute is ISBN.
						book.bookId = parser.getElementText(metadata,
								"identifier");
						book.drmVersion = parser.getElementText(metadata,
								"drm_version");
						// A blank drm_version becomes "0" when the decrypted drm argument contains
						// the marker text, and "-1" otherwise. A non-blank value is kept in both
						// cases.
						if(DrmUtil.decryptText(drm).indexOf("calrovio_DRM")!=-1){
							if (book.drmVersion.equals("")) {
								book.drmVersion = "0";
							}
						} else {
							if (book.drmVersion.equals("")) {
								book.drmVersion = "-1";
							}
						}
						// for epub2
						String coverId = parser.findAttrValue(metadata, "meta",
								null, "name", "cover", null, "content");
						book.coverId = coverId;

						int pageSpread;
						int spreadCode;

						// for epub3
						String coverMetaText = parser.findChildText(metadata,
								"meta", null, "property",
								"rendition:layout");
						// Two branches set epubFormat. If the layout is not pre-paginated and no
						// META-INF option file asks for fixed layout, computeSpreadCodeFixed
						// supplies codes 1 to 3 and the spread is one page. Otherwise
						// computeSpreadCode supplies 4 or 5, and pageSpread and orientation come
						// from the rendition metadata.
						if (!coverMetaText.trim().equals("pre-paginated")
										&& !hasFixedLayoutOption(bookDir, drm, book.identifier)) {
							spreadCode = computeSpreadCodeFixed(parser,
									document, dirPath, drm, book.identifier,
									book.drmVersion);
							pageSpread = 1;
						} else {
							String spreadMetaText = parser.findChildText(
									metadata, "meta", null, "property",
									"rendition:spread");
							// Only rendition:spread none, in any letter case, gives one page; any
							// other value, including an empty one, gives 2.
							boolean singlePage = (spreadMetaText.trim()
									.toLowerCase().equals("none"));
							pageSpread = singlePage ? 1 : 2;

							String orientationMetaText = parser.findChildText(
									metadata, "meta", null, "property",
									"rendition:orientation");
							// landscape maps to 2 and portrait to 1; any other value leaves
							// screenOrientation as BookInfo initialised it.
							if (orientationMetaText.trim().toLowerCase()
									.equals("landscape")) {
								book.screenOrientation = 2;
							} else if (orientationMetaText.trim().toLowerCase()
									.equals("portrait")) {
								book.screenOrientation = 1;
							}
							spreadCode = computeSpreadCode(parser, document,
									dirPath, drm, book.identifier);
						}
						book.epubFormat = spreadCode;
						book.pageSpread = pageSpread;
					}
				}

				elements = document.getElementsByTagNameNS("*", "manifest");
				if (elements != null) {
					if (elements.getLength() > 0) {
						Element manifest = (Element) elements.item(0);
						if (manifest != null) {
							// for epub2 (set by metadata with: <meta
							// content="cover-image" name="cover"/>)
							if (book.coverId.equals("")) {
								book.coverId = "cover-image";
							}
							String value = parser.findAttrValue(manifest,
									"item", null, "id", book.coverId, null, "href");
							if (value.equals("")) {
								// for epub3
								value = parser.findAttrValue(manifest, "item",
										null, "properties", "cover-image",
										null, "href");
							}
							book.coverImg = value;

							// The table of contents is looked up in this order: the EPUB 3 nav
							// item, an item of NCX media type, the item named by the spine's toc
							// attribute, items with id ncx or toc, and finally a match on the href
							// text. The first non-empty href wins; if all fail the result stays
							// empty.
							value = parser.findAttrValue(manifest, "item",
									null, "properties", "nav", null, "href");
							if (value.equals("")) {
								value = parser
										.findAttrValue(
												manifest,
												"item",
												null,
												"media-type",
												"application/x-dtbncx+xml",
												null, "href");
							}
							if (value.equals("")) {
								Element firstNode = (Element) document
										.getElementsByTagNameNS("*", "spine")
										.item(0);
								String tocId = parser.getAttr(firstNode, null,
										"toc");
								if (!tocId.equals("")) {
									value = parser.findAttrValue(manifest,
											"item", null, "id", tocId, null,
											"href");
								}
							}
							if (value.equals("")) {
								value = parser.findAttrValue(manifest, "item",
										null, "id", "ncx", null, "href");
							}
							if (value.equals("")) {
								value = parser.findAttrValue(manifest, "item",
										null, "id", "toc", null, "href");
							}
							if (value.equals("")) {
								value = parser.findAttrContaining(manifest,
										"item", null, "href", ".ncx", "toc.");
							}
							// tocName keeps the href exactly as written in the manifest, relative
							// to the package document.
							book.tocName = value;
						}
					}
				}
			}
		}
		return book;
	}

	private boolean fileExistsIn(String bookDir, String drm, String identifier,
			String drmVersion) {
		return FileUtil.isVerticalWriting(bookDir, drm, identifier, drmVersion,
				context);
	}

	/**
	 * Returns the full-path of the first rootfile in META-INF/container.xml. It returns "" when
	 * that file is empty, does not parse or lists no rootfile. The path is relative to bookDir,
	 * which parseBook prepends.
	 */
	private String findOpfPath(String bookDir, String drm) {
		String result = "";
		String xml = FileUtil.readTextFile(bookDir + "/META-INF", "container.xml", "",
				"", "", context);
		if (xml.equals("")) {
			return "";
		}
		XmlDoc parser = new XmlDoc(xml);
		Document document = parser.getDocument();
		if (document == null) {
			return "";
		}
		NodeList elements = document
				.getElementsByTagNameNS("*", "rootfile");
		if (elements == null) {
			return "";
		}
		if (elements.getLength() < 1) {
			return "";
		}
		Element node = (Element) elements.item(0);
		if (node != null) {
			result = parser.getAttr(node, null, "full-path");
			String mediaType = parser.getAttr(node, null, "media-type");
		}
		return result;
	}

	/**
	 * True when some META-INF file other than container.xml has a first platform element whose
	 * option named fixed-layout has the text true. The scan stops at the first match.
	 */
	private boolean hasFixedLayoutOption(String bookDir, String drm,
			String identifier) {
		boolean result = false;

		String fileList[];
		String rootDir = bookDir + "/META-INF";
		// With the default loader the files are listed from the book directory on disk. Otherwise
		// the internal data provider lists the META-INF entries and their prefix is cut off, so
		// both branches yield bare file names.
		if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT) {
			File rootFiles[] = (new File(rootDir)).listFiles();
			
			// The listing is walked twice: the first pass counts non-directory entries to size the
			// array and the second fills it, so subdirectories never reach the read loop.
			int fileCount = 0;
			for (File file : rootFiles) {
				if (file.isDirectory()) {
					continue;
				}
				fileCount++;
			}

			fileList = new String[fileCount];
			
			int fileIndex = 0;
			for (File file : rootFiles) {
				if (file.isDirectory()) {
					continue;
				}
				fileList[fileIndex] = file.getName();
				fileIndex++;
			}
		} else {
			fileList = InternalEPubDataProvider.getInstance().listFiles("META-INF/");
			for (int i = 0; i < fileList.length; i++) {
				fileList[i] = fileList[i].substring("META-INF/".length());
			}
		}
		for (String fileName : fileList) {
			if (fileName.equals("container.xml")) {
				continue;
			}
			String xml = FileUtil.readTextFile(rootDir, fileName, "", "", "",
					context);
			// An unreadable or non-XML file is skipped, and the scan goes on with the next one.
			if (xml.equals("")) {
				continue;
			}
			XmlDoc parser = new XmlDoc(xml);
			Document document = parser.getDocument();
			if (document == null) {
				continue;
			}
			NodeList elements = document.getElementsByTagNameNS("*",
					"platform");
			if (elements == null) {
				continue;
			}
			if (elements.getLength() < 1) {
				continue;
			}
			Element platform = (Element) elements.item(0);
			if (platform != null) {
				String layout = parser.findChildText(platform, "option", null,
						"name", "fixed-layout");
				if (layout.equals("true")) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Entry point. Returns an empty BookInfo when container.xml yields no package path. Otherwise
	 * it parses bookDir joined to that path: "/books/x" and "OEBPS/content.opf" give
	 * "/books/x/OEBPS/content.opf".
	 */
	public BookInfo parseBook(String bookDir, String drm) {
		BookInfo result = new BookInfo();

		String opfHref = findOpfPath(bookDir, drm);

		if (opfHref.equals("")) {
			return result;
		}

		result = parseBookMetadata(bookDir + "/" + opfHref, bookDir, drm);

		return result;
	}
}
