/*
 * Turns one feed entry into a flat, parcelable item for lists and detail screens. The entry
 * constructor copies title, summary, content, images, author, publisher and acquisition links. It
 * resolves each link against the given base id, and any link that throws while resolving becomes
 * empty. Inline base64 images are decoded at once and their URLs cleared. A second constructor
 * builds a navigation item from a single link. writeToParcel and readFromParcel must keep one
 * field order, and ContentItemCreator rebuilds items through the Parcel constructor.
 */
package com.calrovio.epub.reader.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.opds.GenericMimeType;
import com.calrovio.opds.LinkRel;
import com.calrovio.opds.MimeSource;
import com.calrovio.opds.MimeTypes;
import com.calrovio.opds.feed.FeedContent;
import com.calrovio.opds.feed.FeedEntry;
import com.calrovio.opds.feed.FeedLinkRef;
import com.calrovio.opds.types.ContentType;
import com.calrovio.opds.types.FeedMimeType;
import com.calrovio.opds.types.LinkUtil;
import com.calrovio.opds.types.MimeTypeParser;
import com.calrovio.opds.types.RelType;

public class ContentItem implements Parcelable {
  public ContentItem() {
  }

  public ContentItem(Parcel in) {
    readFromParcel(in);
  }

  /**
   * A null entry leaves every field at its default. The id parameter is the base for resolving,
   * while this.id takes the entry's own id text.
   */
  public ContentItem(String id, FeedEntry e) {
    if (e == null) {
      return;
    }
    entry = e;
    this.id = e.getId().getText();
    title = e.getTitle();
    MimeSource srcType = e.getLinkType();
    // body is kept only when the link type is a feed type or Atom; mimeSource and linkRel change
    // only when resolving succeeds, otherwise they stay ENTRY and UNDEFINED.
    if (srcType != GenericMimeType.NONE && ((srcType instanceof FeedMimeType) || 
        srcType == MimeTypes.ATOM)) {
      body = e.getLink().getHref();
      if (!body.isEmpty()) {
        try {
          body = LinkUtil.resolve(id, body);
          mimeSource = srcType;
          linkRel = e.getRel();
        } catch (Exception ignored) {
          body = "";
        }
      }
    }
    summary = e.getSummary();
    // The summary falls back to the content text, but only for TEXT content.
    if (summary.isEmpty()) {
      FeedContent content = e.getContent();
      if (content != null && content.getType() == ContentType.TEXT) {
        summary = content.getText();
      }
    }
    // The content is fetched again here for its type, source address and text.
    FeedContent content = e.getContent();
    if (content != null) {
      format = content.getType();
      contentTitle = content.getSrc();
      if (!contentTitle.isEmpty()) {
        try {
          contentTitle = LinkUtil.resolve(id, contentTitle);
        } catch (Exception ignored) {
          contentTitle = "";
        }
      }
      // An Atom text construct (text, html, xhtml) is wrapped for display; content of a MIME
      // type is a document of its own and is shown as it is.
      if (format instanceof ContentType) {
        this.content = content.getText();
      } else {
        rawContent = content.getText();
      }
    }
    // Prefers a thumbnail link with a non-empty href; otherwise takes the image link, even if that
    // href is empty.
    FeedLinkRef iref = e.getThumbnailLink();
    if (iref != null && !iref.getHref().isEmpty()) {
      thumbnailUrl = iref.getHref();
    } else {
      iref = e.getImageLink();
      if (iref != null) {
        thumbnailUrl = iref.getHref();
      }
    }
    // When LinkUtil finds base64 data, the bitmap is decoded now and the URL cleared so nothing is
    // downloaded; otherwise the URL is resolved.
    if (!thumbnailUrl.isEmpty()) {
      // find out if content is base64 encoded, process it without downloading
      String encoded = LinkUtil.getBase64Data(thumbnailUrl);
      if (encoded != null) {
        thumbnail = ReaderUtil.decodeBase64Image(encoded);
        thumbnailUrl = "";
      } else {
        try {
          thumbnailUrl = LinkUtil.resolve(id, thumbnailUrl);
        } catch (Exception ignored) {
          thumbnailUrl = "";
        }
      }
    }
    // An image link of its own gives the large image its own URL; without one, it shares the
    // thumbnail's URL and the same bitmap object, which writeToParcel relies on.
    iref = e.getImageLink();
    if (iref != null && !iref.getHref().isEmpty()) {
      largeImageUrl = iref.getHref();
      String encoded = LinkUtil.getBase64Data(largeImageUrl);
      if (encoded != null) {
        largeImage = ReaderUtil.decodeBase64Image(encoded);
        largeImageUrl = ""; // don't need to download anymore
      } else {
        try {
          largeImageUrl = LinkUtil.resolve(id, largeImageUrl);
        } catch (Exception ignored) {
          largeImageUrl = "";
        }
      }
    } else {
      largeImageUrl = thumbnailUrl;
      largeImage = thumbnail;
    }
    // author and publisher hold resolved link addresses; the names go to authors.
    iref = e.getAuthorLink();
    if (iref != null && !iref.getHref().isEmpty()) {
      author = iref.getHref();
      try {
        author = LinkUtil.resolve(id, author);
      } catch (Exception ignored) {
        author = "";
      }
    }
    iref = e.getPublisherLink();
    if (iref != null && !iref.getHref().isEmpty()) {
      publisher = iref.getHref();
      try {
        publisher = LinkUtil.resolve(id, publisher);
      } catch (Exception ignored) {
        publisher = "";
      }
    }
    authors = e.getAuthors();
    // Only PDF and EPUB acquisition links are kept, each resolved or left empty.
    pdfUrl = resolveAcquisition(id, e.getAcquisitionLink(MimeTypes.PDF));
    epubUrl = resolveAcquisition(id, e.getAcquisitionLink(MimeTypes.EPUB));
  }

  /**
   * The address of an acquisition link resolved against id; "" without a link or on failure.
   */
  private static String resolveAcquisition(String id, FeedLinkRef link) {
    if (link == null || link.getHref().isEmpty()) {
      return "";
    }
    try {
      return LinkUtil.resolve(id, link.getHref());
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Builds a navigation item from a single link. text must be non-null; body resolves against id and is
   * empty on failure.
   */
  public ContentItem(String id, String text, MimeSource mimeSource, LinkRel linkRel) {
    this.body = text;
    this.mimeSource = mimeSource;
    this.linkRel = linkRel;
    this.isNavigationItem = true;
    // An empty text skips resolving and stays empty.
    if (!body.isEmpty()) {
      try {
        body = LinkUtil.resolve(id, body);
      } catch (Exception ignored) {
        body = "";
      }
    }
  }

  /**
   * Reads must follow writeToParcel's order exactly. linkRel, isNavigationItem and entry are not
   * parceled and keep their defaults.
   */
  private void readFromParcel(Parcel in) {
    id = in.readString();
    title = in.readString();
    summary = in.readString();

    // format arrives as a MIME string and is parsed back into a MimeSource.
    format = MimeTypeParser.parse(in.readString());
    contentTitle = in.readString();
    content = in.readString();

    thumbnailUrl = in.readString();
    // Bitmaps are read with this class's loader.
    thumbnail = (Bitmap) in.readParcelable(getClass().getClassLoader());
    largeImageUrl = in.readString();
    largeImage = (Bitmap) in.readParcelable(getClass().getClassLoader());
    // A null large image means it was the same object as the thumbnail when written, so the
    // sharing is restored.
    if (largeImage == null) {
      largeImage = thumbnail;
    }

    // mimeSource is parsed back from its string just as format is.
    mimeSource = MimeTypeParser.parse(in.readString());
    body = in.readString();

    author = in.readString();
    publisher = in.readString();

    authors = in.readString();
    rawContent = in.readString();
    pdfUrl = in.readString();
    epubUrl = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    // Each write here must have a matching read, in the same position, in readFromParcel.
    parcel.writeString(id);
    parcel.writeString(title);
    parcel.writeString(summary);
    // format and mimeSource must be non-null; they travel as strings and are parsed again on
    // read.
    parcel.writeString(format.getMimeType());
    parcel.writeString(contentTitle);
    parcel.writeString(content);
    parcel.writeString(thumbnailUrl);
    parcel.writeParcelable(thumbnail, flags);
    parcel.writeString(largeImageUrl);
    // This is a reference check, not equals: two distinct bitmaps with equal pixels are both
    // written.
    if (largeImage == thumbnail) {
      parcel.writeParcelable(null, flags); // to avoid a double parse
    } else {
      parcel.writeParcelable(largeImage, flags);
    }
    parcel.writeString(mimeSource.getMimeType());
    parcel.writeString(body);
    parcel.writeString(author);
    parcel.writeString(publisher);
    parcel.writeString(authors);
    parcel.writeString(rawContent);
    parcel.writeString(pdfUrl);
    parcel.writeString(epubUrl);
  }

  public String id = "", title = "", summary = "";

  public MimeSource format = ContentType.TEXT;
  public String contentTitle = "", content = "";

  public String thumbnailUrl = "";
  public Bitmap thumbnail = null;

  public String largeImageUrl = "";
  public Bitmap largeImage = null;

  public boolean isNavigationItem = false;

  public LinkRel linkRel = RelType.UNDEFINED;

  /**
   * Stays ENTRY unless the entry constructor resolves a feed or Atom link, or the navigation
   * constructor sets it.
   */
  public MimeSource mimeSource = FeedMimeType.ENTRY;
  public String body = "";
  public String author = "", publisher = "";

  /** The authors' names; content of a MIME type (shown as is); the PDF and EPUB download addresses. */
  public String authors = "", rawContent = "", pdfUrl = "", epubUrl = "";

  /**
   * The raw Creator type returns Objects; the framework uses it to rebuild items from a parcel.
   */
  public static final Parcelable.Creator CREATOR = 
      new ContentItemCreator();

  /**
   * Set only by the entry constructor and never parceled, so it is null after a parcel round trip.
   */
  private FeedEntry entry = null;
}
