/*
 * Shows one OPDS catalog entry passed in the launching intent: its cover, title and authors, a
 * description in a web view, and up to two buttons for the PDF and EPUB links. refreshContent
 * binds the views. For each link it derives a stored file name from the URL and asks
 * bookRepository whether that name exists, which decides whether the button reads download or
 * open. A click either starts a BookImportTask that reports back through downloadHandler, or opens
 * the stored book and records its name in pendingPath so onResume can update the labels on return.
 * Back and Up go through handleBack, which keeps the screen open while an import is still running.
 */
package com.calrovio.epub.opds.view;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrovio.opds.GenericMimeType;
import com.calrovio.opds.MimeTypes;
import com.calrovio.epub.opds.download.BookImportTask;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.main.ReaderMainActivity;
import com.calrovio.epub.reader.model.ContentItem;
import com.calrovio.epub.reader.model.DatabaseHelper;
import com.calrovio.epub.reader.epub.PopupWebView;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.opds.types.ContentType;

import java.util.Locale;

public class OpdsCatalogDetailedEntryView extends ReaderMainActivity implements
		OnClickListener {
	/**
	 * The entry being shown, read from the intent in onCreate; the screen finishes at once when it
	 * is absent, so the other methods treat it as non-null.
	 */
	ContentItem entry;
	/**
	 * Set to this activity in onCreate and handed to each BookImportTask as its context.
	 */
	Context context2;

	DatabaseHelper pendingTask = null;

	LinearLayout entryLayout;
	ImageView coverImage;
	private TextView titleView;
	private TextView authorsView;
	private LinearLayout downloadLayout;
	private FrameLayout pdfButton;
	private TextView pdfDownloadText;
	private TextView pdfOpenText;
	private LinearLayout epubSpaceLayout;
	private FrameLayout epubButton;
	private TextView epubDownloadText;
	private TextView epubOpenText;
	private PopupWebView descriptionView;
	private ActionBar actionBar;
	private String title;

	/**
	 * Stored file names for the two formats, derived from their URLs in refreshContent; each stays
	 * empty when the entry has no link for that format.
	 */
	private String pdfPath = "";
	private String epubPath = "";
	/**
	 * Name of the book last opened from this screen; empty means nothing is pending, and
	 * onBookshelfRefresh empties it again.
	 */
	String pendingPath = "";

	/**
	 * Kept after start so handleBack can ask whether the import is still running; null until the
	 * first download click.
	 */
	BookImportTask downloadTask = null;
	/**
	 * Passed to every BookImportTask this screen starts, so import messages are delivered here.
	 */
	private final Handler downloadHandler = new ImportMessageHandler(this);
	/**
	 * When false, handleBack starts a progress poll thread for a running import; when true it does
	 * nothing.
	 */
	boolean downloading = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.epub_opds_catalog_detailed_entry);

		entry = getIntent().getParcelableExtra("entity_opds_catalog_entry_info");
		if (entry != null) {
			context2 = this;

			refreshContent();

			// The pre-draw listener fires before the layout is next drawn; onConfigurationChanged
			// registers it again so it also runs for the layout after a configuration change.
			entryLayout.getViewTreeObserver().addOnPreDrawListener(
					preDrawListener);
		} else {
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A non-empty name means a book was opened from here; onBookshelfRefresh updates the
		// matching label and clears the name.
		if (!pendingPath.isEmpty()) {
			onBookshelfRefresh();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		entryLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}

	/**
	 * Wraps a description fragment in a page whose head carries an empty title and a style that
	 * turns all text white, matching the transparent web view background set in refreshContent. If
	 * the content already has a head tag, or failing that the opening html tag, the style is
	 * inserted right after that tag. Otherwise a full html, head and body skeleton is built around
	 * the content.
	 */
	private String wrapHtml(ContentType format, String content) {
		String htmlTag = "<html>";
		if (format == ContentType.XHTML)
			htmlTag = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\">";

		String modContent, newHtml = htmlTag;
		// Tags are searched in a lowercased copy so matching ignores case, while substrings are
		// cut from the original text so its case is kept; Locale.US makes the lowering independent
		// of the device language.
		String lowered = content.toLowerCase(Locale.US);
		int index = lowered.indexOf("<head>");
		if (index > 0) {
			index += "<head>".length();
			newHtml = content.substring(0, index);
			modContent = content.substring(index, content.length());
		} else {
			index = lowered.indexOf(htmlTag);
			if (index > 0) {
				index += htmlTag.length();
				newHtml = content.substring(0, index);
				modContent = content.substring(index, content.length());
			} else {
				// For "<p>Hi</p>" neither tag is found, so the result is
				// <html><head><title></title><style
				// …></style></head><body><p>Hi</p></body></html>.
				newHtml += "<head>";
				modContent = "</head><body>" + content + "</body></html>";
			}
		}

		newHtml += "<title></title><style type=\"text/css\"> *{color:white;} </style>";
		newHtml += modContent;
		return newHtml;
	}

	Handler handler = new CoverHandler(this);

	private ViewTreeObserver.OnPreDrawListener preDrawListener = new CoverLayoutListener(
			this);

	private void refreshContent() {
		entryLayout = (LinearLayout) findViewById(R.id.opds_catalog_detailed_entry_layout);

		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		title = getResources().getString(R.string.label_buy_list) + " : " + entry.title;
		actionBar.setTitle(title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		// A transparent drawable as the logo keeps the home-as-up area without showing an icon.
		actionBar.setLogo(new ColorDrawable(getResources().getColor(
				R.color.transparent)));

		coverImage = (ImageView) findViewById(R.id.detailed_cover_image);

		titleView = (TextView) findViewById(R.id.entry_title);
		// Entry text may carry HTML markup, so it is rendered through Html.fromHtml.
		titleView.setText(Html.fromHtml(entry.title));

		authorsView = (TextView) findViewById(R.id.entry_authors);
		if (!entry.authors.isEmpty()) {
			authorsView.setText(Html.fromHtml(entry.authors));
		}

		downloadLayout = (LinearLayout) findViewById(R.id.entry_download_layout);

		pdfButton = (FrameLayout) findViewById(R.id.entry_download_pdf);
		if (entry.pdfUrl != null && !entry.pdfUrl.isEmpty()) {
			// The name compared against stored books is the URL run through ReaderUtil.hashString
			// and then DrmUtil.encryptText.
			pdfPath = DrmUtil.encryptText(ReaderUtil.hashString(entry.pdfUrl));
			pdfButton.setOnClickListener(this);
		} else {
			pdfButton.setVisibility(View.GONE);
		}

		pdfDownloadText = (TextView) findViewById(R.id.entry_download_pdf_text);
		pdfOpenText = (TextView) findViewById(R.id.entry_open_pdf_text);
		// A book row under this name means the book is already on the shelf, so "open"
		// replaces "download". Hidden buttons are left untouched.
		if (pdfButton.getVisibility() == View.VISIBLE) {
			if (bookRepository.countByFileName(pdfPath) > 0) {
				pdfDownloadText.setVisibility(View.INVISIBLE);
				pdfOpenText.setVisibility(View.VISIBLE);
			} else {
				pdfDownloadText.setVisibility(View.VISIBLE);
				pdfOpenText.setVisibility(View.INVISIBLE);
			}
		}

		epubSpaceLayout = (LinearLayout) findViewById(R.id.entry_download_space_mid);
		epubButton = (FrameLayout) findViewById(R.id.entry_download_epub);
		if (entry.epubUrl != null && !entry.epubUrl.isEmpty()) {
			epubPath = DrmUtil
					.encryptText(ReaderUtil.hashString(entry.epubUrl));
			epubButton.setOnClickListener(this);
		} else {
			epubButton.setVisibility(View.GONE);
		}

		epubDownloadText = (TextView) findViewById(R.id.entry_download_epub_text);
		epubOpenText = (TextView) findViewById(R.id.entry_open_epub_text);
		if (epubButton.getVisibility() == View.VISIBLE) {
			if (bookRepository.countByFileName(epubPath) > 0) {
				epubDownloadText.setVisibility(View.INVISIBLE);
				epubOpenText.setVisibility(View.VISIBLE);
			} else {
				epubDownloadText.setVisibility(View.VISIBLE);
				epubOpenText.setVisibility(View.INVISIBLE);
			}
		}

		descriptionView = (PopupWebView) findViewById(R.id.entry_description);
		// The transparent background pairs with the white text style that wrapHtml injects.
		descriptionView.setBackgroundColor(0x00000000);
		descriptionView
				.setOnLongClickListener(new DescriptionLongClickListener(this));

		String encoding = "utf-8";
		String content = "";
		String mimeType = "";
		// Chooses what to show in this order: content, then rawContent, then summary. With
		// content, text and HTML formats are wrapped as HTML, XHTML is wrapped as XHTML, and other
		// formats pass through with their own MIME type; rawContent is never wrapped. For example,
		// empty content, format HTML and rawContent "<b>x</b>" loads "<b>x</b>" unchanged as HTML.
		// If all three are empty, or the format is NONE and the summary is empty, an empty page is
		// loaded.
		if (!entry.content.isEmpty() && entry.format != GenericMimeType.NONE) {
			if (entry.format == ContentType.TEXT
					|| entry.format == ContentType.HTML
					|| entry.format == MimeTypes.HTML) {
				content = wrapHtml(ContentType.HTML, entry.content);
				mimeType = MimeTypes.HTML.mimeType;
			} else if (entry.format == ContentType.XHTML
					|| entry.format == MimeTypes.XHTML) {
				content = wrapHtml(ContentType.XHTML, entry.content);
				mimeType = MimeTypes.XHTML.mimeType;
			} else {
				content = entry.content;
				mimeType = entry.format.getMimeType();
			}
		} else if (!entry.rawContent.isEmpty()
				&& entry.format != GenericMimeType.NONE) {
			content = entry.rawContent;
			if (entry.format == ContentType.TEXT
					|| entry.format == ContentType.HTML)
				mimeType = MimeTypes.HTML.mimeType;
			else if (entry.format == ContentType.XHTML)
				mimeType = MimeTypes.XHTML.mimeType;
			else
				mimeType = entry.format.getMimeType();
		} else if (!entry.summary.isEmpty()) {
			content = wrapHtml(ContentType.HTML, entry.summary);
			mimeType = MimeTypes.HTML.mimeType;
		}
		descriptionView.loadDataWithBaseURL(null, content, mimeType, encoding,
				null);
	}

	@Override
	protected void onBookshelfRefresh() {
		// Switches the matching button to open only if it still reads download, then clears
		// pendingPath in every case, so a later refresh does nothing.
		if (!pendingPath.isEmpty()) {
			if (pendingPath.equals(pdfPath)
					&& pdfDownloadText.getVisibility() == View.VISIBLE) {
				pdfDownloadText.setVisibility(View.INVISIBLE);
				pdfOpenText.setVisibility(View.VISIBLE);
			} else if (pendingPath.equals(epubPath)
					&& epubDownloadText.getVisibility() == View.VISIBLE) {
				epubDownloadText.setVisibility(View.INVISIBLE);
				epubOpenText.setVisibility(View.VISIBLE);
			}
			pendingPath = "";
		}
	}

	/**
	 * While a started import is still running, the screen stays open; if downloading is false, a
	 * daemon ProgressPollThread is started, and being a daemon it does not keep the process alive.
	 * With no task or a finished one, the screen closes and slides out to the right.
	 */
	private void handleBack() {
		if (downloadTask != null) {
			if (downloadTask.getRunning()) {
				if (!downloading) {
					ProgressPollThread pollThread = new ProgressPollThread(this);
					pollThread.setDaemon(true);
					pollThread.start();
				}
			} else {
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			}
		} else {
			finish();
			overridePendingTransition(0, R.anim.slide_out_right);
		}
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			handleBack();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.entry_download_pdf:
			// The visible label holds the state. When download is showing, no stored book with
			// this name was found, so an import starts (true for the PDF link, false for the EPUB
			// one). Otherwise the stored book opens and its name is remembered for onResume.
			if (pdfDownloadText.getVisibility() == View.VISIBLE) {
				downloadTask = new BookImportTask(context2, downloadHandler,
						entry.title, entry.authors, entry.pdfUrl, true);
				downloadTask.start();
			} else {
				pendingPath = pdfPath;
				openBook(pdfPath);
			}
			break;
		case R.id.entry_download_epub:
			if (epubDownloadText.getVisibility() == View.VISIBLE) {
				downloadTask = new BookImportTask(context2, downloadHandler,
						entry.title, entry.authors, entry.epubUrl, false);
				downloadTask.start();
			} else {
				pendingPath = epubPath;
				openBook(epubPath);
			}
			break;
		default:
			break;
		}
	}

}
