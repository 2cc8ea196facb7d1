/*
 * Runs on its own worker with the caller's BookFile list and writes each detected encoding
 * straight into those objects. It posts STARTED, scans the selected TXT files one by one while the
 * state stays RUNNING, and finally posts FINISHED or CANCELED depending on the state at the end.
 */
package com.calrovio.epub.reader.txt;

import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.file.BookFile;
import com.calrovio.epub.reader.file.BookFormat;
import com.calrovio.epub.reader.task.BackgroundTask;
import com.calrovio.epub.reader.task.TaskEvent;
import com.calrovio.epub.reader.task.TaskState;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

/**
 * First step of the book import: finds the character encoding of every selected TXT file. A byte
 * order mark, or content that decodes cleanly as UTF-8, decides it; the other files stay UNKNOWN.
 * FINISHED carries in obj the number of selected TXT files whose encoding the user still has to
 * choose.
 */
public final class TextScanTask extends BackgroundTask {

	private ArrayList<BookFile> files = null;

	public TextScanTask(Handler handler, ArrayList<BookFile> files) {
		super(handler);
		this.files = files;
		// As a daemon thread it does not keep the JVM alive.
		setDaemon(true);
	}

	@Override
	protected void doWork() {
		Message msg = handler.obtainMessage(TaskEvent.STARTED.ordinal());
		handler.sendMessage(msg);

		int unknownCount = 0;
		for (int i = 0; i < files.size() && state == TaskState.RUNNING; i++) {
			BookFile file = files.get(i);
			if (file.selectState != 1 || file.fileType != BookFormat.TXT) continue;

			TextEncoding encoding = detectEncoding(file.filePath);
			// After a cancel the file is left untouched, instead of taking the UNKNOWN that
			// detectEncoding returns in that case.
			if (state != TaskState.RUNNING) break;

			file.fileEncoding = encoding;
			if (encoding == TextEncoding.UNKNOWN) unknownCount++;
		}

		synchronized (state) {
			Message result = null;
			// Any other state sends nothing and leaves the state as it is; only a sent message
			// moves it to TERMINATED.
			switch (state) {
			case RUNNING:
				result = handler.obtainMessage(TaskEvent.FINISHED.ordinal(), Integer.valueOf(unknownCount));
				break;
			case CANCELING:
				result = handler.obtainMessage(TaskEvent.CANCELED.ordinal());
				break;
			default:
				break;
			}
			if (result != null) {
				handler.sendMessage(result);
				state = TaskState.TERMINATED;
			}
		}
	}

	/**
	 * Reads the whole file: a UTF-8 or UTF-16 byte order mark decides at once, otherwise the file
	 * is UTF-8 only if every byte sequence in it is valid UTF-8. Unreadable files, other encodings
	 * and a cancel give UNKNOWN.
	 */
	private TextEncoding detectEncoding(String path) {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(path));
			// The mark lets reset go back to byte 0, so the three bytes read for the mark test are
			// decoded too.
			in.mark(3);
			int b0 = in.read();
			int b1 = in.read();
			int b2 = in.read();
			// An empty file reads -1 three times, matches no mark, decodes nothing and comes out
			// as UTF_8.
			if (b0 == 0xEF && b1 == 0xBB && b2 == 0xBF) return TextEncoding.UTF_8;
			if (b0 == 0xFF && b1 == 0xFE) return TextEncoding.UTF_16LE;
			if (b0 == 0xFE && b1 == 0xFF) return TextEncoding.UTF_16BE;
			in.reset();

			// REPORT makes the decoder throw on the first invalid sequence instead of putting in
			// replacement characters, so one bad byte makes the file UNKNOWN.
			CharsetDecoder decoder = TextEncoding.UTF_8.charset.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT);
			Reader reader = new InputStreamReader(in, decoder);
			char[] buffer = new char[8192];
			// The whole file is decoded in 8192-char chunks, with a cancel check after each chunk.
			while (reader.read(buffer) != -1) {
				if (state != TaskState.RUNNING) return TextEncoding.UNKNOWN;
			}
			return TextEncoding.UTF_8;
		} catch (IOException e) {
			// Includes the malformed-input error of the strict decoder.
			return TextEncoding.UNKNOWN;
		} finally {
			try { in.close(); } catch (Exception e) {}
		}
	}
}
