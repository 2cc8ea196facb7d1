/*
 * Converts the selected plain-text books into EPUB 3 archives on a background thread. doWork posts
 * a start message, then prepareFiles resets the cache folders, copies each selected TXT book into
 * textDir and writes the archive's top-level meta files. convertBook then handles one book at a
 * time: it splits the copy into XHTML parts, writes the nav document and package document into
 * OEBPS, and zips the workspace into epubDir. Every step reports through the inherited state
 * field, which is set to FAULT on failure and checked for CANCELING between steps. notifyResult
 * turns the final state into one handler message and deletes the working folders.
 */
package com.calrovio.epub.reader.txt;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.file.BookFile;
import com.calrovio.epub.reader.file.BookFormat;
import com.calrovio.epub.reader.task.BackgroundTask;
import com.calrovio.epub.reader.task.TaskEvent;
import com.calrovio.epub.reader.task.TaskState;
import com.calrovio.epub.reader.util.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

/** 
 * TXT to EPUB3 Conversion Thread
 */
public final class EpubConverter extends BackgroundTask {
	/**
	 * Books handed in by the caller; only entries with selectState 1 and type TXT are converted.
	 */
	private ArrayList sourceFiles = null;
	/**
	 * Stays null until prepareFiles fills it with the books it copied; doWork iterates it only
	 * after prepareFiles returned true.
	 */
	private ArrayList txtFiles = null;
	
	private final String cacheDir = FileUtil.getExternalStoragePath() + AppConfig2.getDataFolderName();
	private final String textDir = cacheDir + "/text";
	/**
	 * The workspace is zipped as a whole, so mimetype and META-INF sit at its top and each book's
	 * content goes in OEBPS.
	 */
	private final String workspaceDir = cacheDir + "/workspace";
	private final String oebpsDir = workspaceDir + "/OEBPS";
	private final String epubDir = cacheDir + "/epub";

	/**
	 * Used both as the line count of every part except the last and as the size below which a file
	 * stays a single part.
	 */
	private final int CHUNK_MINIMUM = 1500;
	/**
	 * A remainder longer than this many lines gets its own part.
	 */
	private final int CHUNK_MODULO = 100;
	
	public EpubConverter(Handler handler, ArrayList sourceFiles) {
		super(handler);
		this.sourceFiles = sourceFiles;
		this.setDaemon(true);
	}
	
	/**
	 * Reads the textDir copy twice, first to count lines and choose the part count, then to write
	 * each part into oebpsDir. It returns the part names without extension, in reading order, or
	 * null on bad arguments or any IO failure. For example, 4,650 lines gives 3 parts with a
	 * remainder of 150, which is over 100, so there are 4 parts and the last holds 150 lines.
	 * 4,580 lines gives 3 parts, and the last holds 1,580 lines.
	 */
	private ArrayList splitTextIntoParts(String filePrefix, BookFile txt)
	{
		if (filePrefix == null || filePrefix.isEmpty() || txt == null)
			return null;
		
		final String srcFilePath = this.textDir + "/" + txt.fileName;
		final String language = txt.fileEncoding.language;
		final Charset txtCharset = txt.fileEncoding.charset;
		
		LineNumberReader lineReader = null;
		int lines = -1;
		try {
			lineReader = new LineNumberReader(new InputStreamReader(new FileInputStream(srcFilePath), txtCharset));
			// Reading to the end lets getLineNumber count every line terminator; the +1 counts a
			// final line that has no terminator.
			lineReader.skip(Long.MAX_VALUE);
			lines = lineReader.getLineNumber() + 1;
			// From here on "lines" holds the number of parts; a remainder of up to CHUNK_MODULO lines joins the last part
			if (lines < CHUNK_MINIMUM)
				lines = 1;
			else
			{
				final int parts = lines / CHUNK_MINIMUM;
				final int remaining = lines % CHUNK_MINIMUM;
				if (remaining > CHUNK_MODULO)
					lines = parts + 1;
				else
					lines = parts;
			}
		} catch (IOException e) {
		} finally {
			// If opening failed, lineReader is null and the resulting exception is swallowed here
			// as well.
			try { lineReader.close(); } catch(Exception e){}
		}
		
		// lines is still -1 only when an IOException hit before counting, because the catch above
		// swallows it.
		if (lines < 0)
			return null;
		
		BufferedReader reader = null;
		BufferedWriter writer = null;
		ArrayList fileNames = new ArrayList();
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(srcFilePath), txtCharset));
			for (int i = 0; i < lines; i++) {
				String part;
				// Several parts are named prefix_00001, prefix_00002 and so on, starting at 1; a
				// single part keeps the bare prefix.
				if (lines > 1)
					part = String.format("%s_%05d", filePrefix, i + 1);
				else
					part = filePrefix;
				final String path = this.oebpsDir + "/" + part + ".xhtml";
				// FileWriter uses the platform default charset, which is UTF-8 on Android and
				// matches the encoding the header declares.
				writer = new BufferedWriter(new FileWriter(path));
				
				StringBuilder sb = new StringBuilder();
				sb.append(String.format("<?xml version='1.0' encoding='utf-8' standalone='no'?>\n<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.1//EN'  'http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd'>\n<html xmlns='http://www.w3.org/1999/xhtml' xml:lang='%s' xmlns:epub='http://www.idpf.org/2007/ops'>\n<head>\n<meta http-equiv='Content-Type' content='text/html;charset=utf-8'/><style> div {white-space:pre-wrap} body {font-family:바탕,serif; line-height:1.5em;} </style>\n</head>\n<body>\n<div>\n", language));
				writer.write(sb.toString());
				
				// The last part drains the reader to the end, so it absorbs any remainder of up to
				// CHUNK_MODULO lines.
				if (i == (lines - 1))
				{
					String line;
					while((line = reader.readLine()) != null) {
						sb = new StringBuilder();
						// Markup characters are escaped, and NUL characters are dropped because
						// XML does not allow them. Each source line becomes one line break.
						sb.append(TextUtils.htmlEncode(line).replace("\0", ""));
						sb.append("<br/>");
						writer.write(sb.toString());
					}
				}
				else
				{
					for (int j = 0; j < this.CHUNK_MINIMUM; j++) {
						final String line = reader.readLine();
						sb = new StringBuilder();
						sb.append(TextUtils.htmlEncode(line).replace("\0", ""));
						sb.append("<br/>");
						writer.write(sb.toString());
					}
				}
				
				sb = new StringBuilder();
				sb.append("</div>\n</body>\n</html>");
				writer.write(sb.toString());
				// Each part's writer is closed here; the finally block only covers the writer
				// still open when an exception stops the loop.
				writer.close();
				
				// A name is recorded only after its part file is complete.
				fileNames.add(part);
			}
		} catch (IOException e) {
			// A failure discards the whole list, and part files already written stay in oebpsDir.
			fileNames = null;
		} finally {
			try { writer.close(); } catch (Exception e) {}
			try { reader.close(); } catch(Exception e){}
		}
		
		return fileNames;
	}
	
	/**
	 * Returns true only when the archive was written and no cancel was seen. Failures set FAULT,
	 * which makes doWork stop and notifyResult report an error.
	 */
	private boolean convertBook(BookFile txt)
	{
		boolean result = false;
		
		// OEBPS is shared by every book and zipped whole, so it is reset before each book.
		recreateDir(this.oebpsDir);
		// The base name is reused as the part prefix, the book title and the archive name.
		final String filePrefix = FileUtil.getBaseName(txt.fileName);
		if (this.state == TaskState.CANCELING) return false;

		//TXT -> TextDir 파일 -> Chunk 파일 -> Toc -> Content.opf -> Zip 파이프라인
		ArrayList chunks = splitTextIntoParts(filePrefix, txt);
		if (chunks == null)
			this.state = TaskState.FAULT;
		else if (!writeToc(chunks))
			this.state = TaskState.FAULT;
		else if (!writeContentOpf(filePrefix, txt, chunks))
			this.state = TaskState.FAULT;
		else if (this.state == TaskState.CANCELING)
			result = false;
		else
		{
			final String epubPath = this.epubDir + "/" + filePrefix + BookFormat.EPUB.extension;
			// Zipping starts only when every earlier step succeeded and no cancel arrived after
			// the package document was written.
			if (!FileUtil.zipDirectory(this.workspaceDir, epubPath))
				this.state = TaskState.FAULT;
			else
			{
				// The book now points at its archive, even if a cancel seen just after this makes
				// the method return false.
				txt.filePath = epubPath;
				if (this.state == TaskState.CANCELING)
					result = false;
				else
					result = true;
			}
		}
				
		return result;
	}
	
	/**
	 * Returns false only when ensureDirectory yields null.
	 */
	private boolean recreateDir(final String path)
	{
		boolean result = false;
		final File dir = FileUtil.ensureDirectory(path);
		if (dir != null)
		{
			FileUtil.deleteDirectory(dir, false);
			result = true;
		}
		return result;
	}
	
	/**
	 * Writes OEBPS/content.opf, the file that container.xml points to. It lists toc.xhtml as the
	 * nav item and each part as a manifest item. The spine keeps the parts in list order, which
	 * sets the reading order.
	 */
	private boolean writeContentOpf(String bookTitle, BookFile txt, ArrayList chunks)
	{
		boolean result = false;
		
		if (bookTitle == null || bookTitle.isEmpty() || txt == null || chunks == null || chunks.size() <= 0)
			return false;
		final int size = chunks.size();
		
		final String path = this.oebpsDir + "/content.opf";
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(path));
			
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version='1.0' encoding='UTF-8'?>\n");
			sb.append("<package xmlns='http://www.idpf.org/2007/opf' unique-identifier='book_uuid' version='3.0'>\n");
			writer.write(sb.toString());
			
			sb = new StringBuilder();
			sb.append(String.format("<metadata xmlns:dc='http://purl.org/dc/elements/1.1/' xmlns:opf='http://www.idpf.org/2007/opf' xmlns:gd='http://www.ebook.example/epub3/1.0/'>\n<dc:identifier id='book_uuid' opf:scheme='UUID'>%s</dc:identifier>\n<dc:title>%s</dc:title>\n<dc:language>%s</dc:language>\n<gd:txt2epub>Y</gd:txt2epub>\n</metadata>\n",
					txt.bookId, 
					TextUtils.htmlEncode(bookTitle),
					txt.fileEncoding.language
			));
			writer.write(sb.toString());
			
			sb = new StringBuilder();
			sb.append("<manifest>\n");
			sb.append("<item href='toc.xhtml' id='toc' media-type='application/xhtml+xml' properties='nav'/>\n");
			// Ids count from 1 with five digits, so the third part becomes item_00003, matching
			// the idref the spine loop builds for the same index.
			for (int i = 0; i < size; i ++)
			{
				final String chunkName = TextUtils.htmlEncode((String) chunks.get(i));
				sb.append(String.format("<item href='%s.xhtml' id='item_%05d' media-type='application/xhtml+xml'/>\n", 
					chunkName, 
					i + 1
				));
			}
			sb.append("</manifest>\n");
			writer.write(sb.toString());
			
			sb = new StringBuilder();
			sb.append("<spine>\n");
			for (int i = 0; i < size; i ++)
			{
				sb.append(String.format("<itemref idref='item_%05d'/>\n", 
					i + 1
				));
			}
			sb.append("</spine>\n");
			writer.write(sb.toString());
			sb = new StringBuilder();
			
			sb.append("</package>");
			writer.write(sb.toString());
			
			result = true;
		} catch (IOException e) {
			result = false;
		} finally {
			try { writer.close(); } catch (Exception e) {}
		}
	
		return result;
	}
	
	/**
	 * Writes OEBPS/toc.xhtml with one "Part n" link per part, in the same order as the spine; its
	 * language is fixed as English.
	 */
	private boolean writeToc(ArrayList chunks)
	{
		boolean result = false;
		
		if (chunks == null || chunks.size() <= 0)
			return false;
		final int size = chunks.size();
		
		final String path = this.oebpsDir + "/toc.xhtml";
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(path));
			
			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version='1.0' encoding='utf-8'?>\n");
			sb.append("<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.1//EN'  'http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd'>\n");
			sb.append("<html xmlns='http://www.w3.org/1999/xhtml' xmlns:epub='http://www.idpf.org/2007/ops' xml:lang='en'>\n");
			sb.append("<head>\n<title>Table of Contents</title>\n");
			sb.append("<meta http-equiv='default-style' content='text/html;charset=utf-8'/>\n</head>\n");
			sb.append("<body>\n<nav epub:type='toc'>\n<ol>\n");
			
			for (int i = 0; i < size; i ++)
			{
				final String chunkName = TextUtils.htmlEncode((String) chunks.get(i));
				sb.append(String.format("<li><a href='%s'>Part %d</a></li>\n", 
					chunkName + ".xhtml",
					i + 1
				));
			}
			
			sb.append("</ol>\n</nav>\n</body>\n</html>");
			writer.write(sb.toString());
			
			result = true;
		} catch (IOException e) {
			result = false;
		} finally {
			try { writer.close(); } catch (Exception e) {}
		}
	
		return result;
	}	
	
	/**
	 * FAULT maps to ERR_OCCURED, CANCELING to CANCELED and RUNNING to FINISHED. Any other state
	 * sends nothing and leaves the folders in place.
	 */
	private void notifyResult()
	{
		TaskEvent event = null;
		synchronized(this.state)
		{
			switch(this.state)
			{
			case FAULT:
				event = TaskEvent.ERR_OCCURED;
				break;
			case CANCELING:
				event = TaskEvent.CANCELED;
				break;
			case RUNNING:
				event = TaskEvent.FINISHED;
				break;
			default:
				break;
			}
			if (event != null)
			{
				// The working folders are removed before the message goes out, while epubDir is
				// kept so the finished archives remain.
				cleanWorkDirs();
				final Message msg = this.handler.obtainMessage(event.ordinal());
				this.handler.sendMessage(msg);
				// TERMINATED falls to the default case, so a repeated call sends no second
				// message.
				this.state = TaskState.TERMINATED;
			}
		}
	}
	
	/**
	 * Returns true only when every folder exists and every selected TXT book was copied. A cancel
	 * returns false without setting FAULT, so notifyResult reports CANCELED.
	 */
	private boolean prepareFiles()
	{
		boolean result = false;
		
		if (FileUtil.createDirectoryIfMounted(this.cacheDir) == null)
			this.state = TaskState.FAULT;
		else if (!recreateDir(this.textDir))
			this.state = TaskState.FAULT;
		else if (!recreateDir(this.workspaceDir))
			this.state = TaskState.FAULT;
		else if (!recreateDir(this.epubDir))
			this.state = TaskState.FAULT;
		else
		{
			this.txtFiles = new ArrayList();
			for (Iterator it = this.sourceFiles.iterator(); it.hasNext();) {
				if (this.state == TaskState.CANCELING) return false;
				final BookFile txt = (BookFile) it.next();
				if (txt.selectState != 1 || txt.fileType != BookFormat.TXT) continue;
				final String path = txt.filePath;	
				final String newPath = this.textDir + "/" + txt.fileName;
				if (!FileUtil.copyFile(path, newPath))				
				{
					this.state = TaskState.FAULT;
					return false;
				}
				else
				{
					// Conversion reads the copy in textDir. The book keeps its original path
					// until it is converted.
					this.txtFiles.add(txt);
				}
				if (this.state == TaskState.CANCELING) return false;
			}
			// The meta files are written once for all books, because only OEBPS is reset per book.
			writeMetaFiles();
			
			result = true;
		}
		
		// A cancel that arrives after the copies still prevents conversion.
		if (this.state == TaskState.CANCELING) 
			result = false;
			
		return result;
	}
	
	/**
	 * Writes the mimetype file and META-INF/container.xml at the workspace top level. Write errors
	 * are ignored here.
	 */
	private void writeMetaFiles()
	{
		FileWriter writer = null;
		
		final String mimetypePath = this.workspaceDir + "/mimetype";
		try {
			writer = new FileWriter(mimetypePath);
			writer.write(BookFormat.EPUB.mimeType);
		}
		catch(IOException e){}
		finally { try { writer.close(); } catch(Exception e) {}}
			
		final String metaInfPath = this.workspaceDir + "/META-INF";
		FileUtil.ensureDirectory(metaInfPath);
		final String containerPath = metaInfPath + "/container.xml";
		try {
			writer = new FileWriter(containerPath);
			writer.write("<?xml version='1.0' encoding='UTF-8'?>\n<container version='1.0' xmlns='urn:oasis:names:tc:opendocument:xmlns:container'>\n<rootfiles>\n<rootfile full-path='OEBPS/content.opf' media-type='application/oebps-package+xml'/>\n</rootfiles>\n</container>");
		}
		catch(IOException e){}
		finally { try { writer.close(); } catch(Exception e) {}}		
	}
	
	/**
	 * Removes the archives kept in epubDir, which cleanWorkDirs leaves untouched.
	 */
	public void clearEpubDir()
	{
		FileUtil.deletePath(this.epubDir, true);
	}
	
	private void cleanWorkDirs()
	{
		FileUtil.deletePath(this.textDir, true);		
		FileUtil.deletePath(this.workspaceDir, true);
	}
	
	/**
	 * Books are converted in txtFiles order, stopping at the first one that fails or is cancelled;
	 * later books keep their original path. notifyResult runs even when preparation failed, so
	 * exactly one final message follows STARTED.
	 */
	@Override
	public void doWork()
	{
		Message msg = this.handler.obtainMessage(TaskEvent.STARTED.ordinal());
		this.handler.sendMessage(msg);
		
		if (prepareFiles())
		{
			for (Iterator it = this.txtFiles.iterator(); it.hasNext();) {
				if (!convertBook((BookFile) it.next())) break;
			}
		}
		
		notifyResult();
	}
}
