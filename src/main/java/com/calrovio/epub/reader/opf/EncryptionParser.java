/*
 * Reads META-INF/encryption.xml of an unpacked book and turns each EncryptedData entry into an
 * EncryptionInfo holding its algorithm URI and the full path of the encrypted file. The result is
 * all or nothing. Null is returned for a missing or unparseable file, a missing encryption
 * element, no EncryptedData, or any entry without EncryptionMethod or CipherReference.
 */
package com.calrovio.epub.reader.opf;

import android.content.Context;

import com.calrovio.epub.reader.model.EncryptionInfo;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EncryptionParser {
	private Context context = null;

	public EncryptionParser(Context context) {
		this.context = context;
	}

	/**
	 * Builds bookDir/META-INF/encryption.xml. parseEncryption splits it back at the last slash
	 * into the directory and file name that FileUtil expects.
	 */
	private String getEncryptionPath(String bookDir) {
		String metaInfo = bookDir + "/META-INF";
		return metaInfo + "/encryption.xml";
	}

	public ArrayList parseEncryption(String bookDir) {
		ArrayList result = new ArrayList();
		String fullPath = getEncryptionPath(bookDir);
		String filePath = fullPath.substring(0, fullPath.lastIndexOf("/"));
		String fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1,
				fullPath.length());
		String xml = FileUtil
				.readTextFile(filePath, fileName, "", "", "", context);
		if (xml.equals("")) {
			return null;
		}
		XmlDoc parser = new XmlDoc(xml);
		Document document = parser.getDocument();
		if (document == null) {
			return null;
		}
		NodeList elements = document.getElementsByTagNameNS("*", "encryption");
		if (elements == null) {
			return null;
		}
		if (elements.getLength() < 1) {
			return null;
		}
		Element elem = (Element) elements.item(0);
		if (elem != null) {
			NodeList containers = elem.getElementsByTagNameNS("*",
					"EncryptedData");

			if (containers == null || containers.getLength() == 0) {
				return null;
			}

			int size = containers.getLength();

			// Entries are kept in document order. One malformed entry returns null and discards
			// the entries already collected.
			for (int i = 0; i < size; i++) {
				EncryptionInfo info = new EncryptionInfo();
				Element item = (Element) containers.item(i);

				NodeList encryptMethodTag = item.getElementsByTagNameNS("*",
						"EncryptionMethod");

				if (encryptMethodTag == null
						|| encryptMethodTag.getLength() == 0) {
					return null;
				}

				Element encryptMethod = (Element) encryptMethodTag.item(0);
				info.algorithm = parser.getAttr(encryptMethod, null, "Algorithm");

				NodeList cipherReferenceTag = item.getElementsByTagNameNS("*",
						"CipherReference");

				if (cipherReferenceTag == null
						|| cipherReferenceTag.getLength() == 0) {
					return null;
				}

				Element cipherReference = (Element) cipherReferenceTag.item(0);
				String encryptedPath = parser.getAttr(cipherReference, null, "URI");
				// The CipherReference URI is joined to the book root as written: "OEBPS/a.xhtml"
				// under "/books/x" gives "/books/x/OEBPS/a.xhtml".
				info.path = bookDir + "/" + encryptedPath;
				result.add(info);
			}
		}
		return result;
	}
}
