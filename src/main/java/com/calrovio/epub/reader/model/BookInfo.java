/*
 * Holds everything known about one book: its stored row, the layout key that page queries match
 * on, parsed metadata and reader state. BookInfo is a Parcelable, so it can travel in intents. The
 * copy constructor, the Parcel constructor and writeToParcel each list every field in the same
 * order. A new field must be added to all three at the same position, or the copy and the parcel
 * round trip lose it or shift every later value.
 */
package com.calrovio.epub.reader.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One book: its BOOK_LIST row, the layout key the page tables are matched on, and the values the
 * launcher and the SDK facade read. Text fields start empty. Parcelled for the reader intents;
 * every field is written and read in declaration order.
 */
public class BookInfo implements Parcelable {
  /** BOOK_LIST row: BookDao/BookStore read it, SqliteBookStore inserts it from BookParser output */
  public String companyId = "";
  public String loginId = "";
  public String bookId = "";
  public String filePath = ""; // EPUB_DIR, the directory the book is unpacked in
  public String epubFileName = "";
  public String opfDir = "";
  public String opfName = "";
  public String tocName = "";
  public String title = "";
  public String creator = "";
  public String contributor = "";
  public String publisher = "";
  public String subject = "";
  public String language = "";
  public String identifierIsbn = "";
  public String drmId = "";
  public String drmVersion = "";
  public String coverId = "";
  public String coverImg = "";
  public String anchorNodeId = "";
  public String focusNodeId = "";
  public String col2 = "";
  public String col3 = "";
  public int anchorOffsetValue;
  public int focusOffsetValue;

  /** Current layout key: every SPINE/TOC/BOOKMARK/PEN page query matches rows on these */
  public int screenOrientation;
  public int pageSpread;
  public int fontSize;
  public int lineHeight;
  public int fontType;
  public int textAlign;
  public int epubFormat;
  public int spineIndex;
  public int page; // the page inside the current spine, 1-based (the reader's -99 / -121028 mark a position restored by anchor)

  /** Parsed identifier, launch and SDK-facing values */
  public String identifier = "";
  public String defaultTitle = "";
  public String spineFile = "";
  public String date = "";
  public String description = "";
  public String rights = "";
  public String fontFamily = "";
  public int currentPage;
  public int totalPages;
  public int pageDirection;
  public int spreadType;
  public boolean favorite;
  /** Store sale values that the shelf's open check reads: the price, and "Y" for a commercial book */
  public String price = "";
  public String commercial = "";
  /** Reader state the one-page reader keeps beside the layout key */
  public String searchText = ""; // the text the page natives mark in a loaded chapter

  /**
   * A new instance keeps the declared defaults: strings "", numbers 0 and favorite false.
   */
  public BookInfo() {
  }

  /** Full copy of every field of source. */
  public BookInfo(BookInfo source) {
    // Strings are immutable, so sharing the references gives an independent copy; a later change
    // to source does not reach this object.
    companyId = source.companyId;
    loginId = source.loginId;
    bookId = source.bookId;
    filePath = source.filePath;
    epubFileName = source.epubFileName;
    opfDir = source.opfDir;
    opfName = source.opfName;
    tocName = source.tocName;
    title = source.title;
    creator = source.creator;
    contributor = source.contributor;
    publisher = source.publisher;
    subject = source.subject;
    language = source.language;
    identifierIsbn = source.identifierIsbn;
    drmId = source.drmId;
    drmVersion = source.drmVersion;
    coverId = source.coverId;
    coverImg = source.coverImg;
    anchorNodeId = source.anchorNodeId;
    focusNodeId = source.focusNodeId;
    col2 = source.col2;
    col3 = source.col3;
    anchorOffsetValue = source.anchorOffsetValue;
    focusOffsetValue = source.focusOffsetValue;
    screenOrientation = source.screenOrientation;
    pageSpread = source.pageSpread;
    fontSize = source.fontSize;
    lineHeight = source.lineHeight;
    fontType = source.fontType;
    textAlign = source.textAlign;
    epubFormat = source.epubFormat;
    spineIndex = source.spineIndex;
    page = source.page;
    identifier = source.identifier;
    defaultTitle = source.defaultTitle;
    spineFile = source.spineFile;
    date = source.date;
    description = source.description;
    rights = source.rights;
    fontFamily = source.fontFamily;
    currentPage = source.currentPage;
    totalPages = source.totalPages;
    pageDirection = source.pageDirection;
    spreadType = source.spreadType;
    favorite = source.favorite;
    price = source.price;
    commercial = source.commercial;
    searchText = source.searchText;
  }

  /**
   * Each read must match writeToParcel in order and in type. A missed or extra read shifts every
   * later field, for example putting loginId into companyId.
   */
  protected BookInfo(Parcel in) {
    // A field written as null comes back as null, not as the declared "".
    companyId = in.readString();
    loginId = in.readString();
    bookId = in.readString();
    filePath = in.readString();
    epubFileName = in.readString();
    opfDir = in.readString();
    opfName = in.readString();
    tocName = in.readString();
    title = in.readString();
    creator = in.readString();
    contributor = in.readString();
    publisher = in.readString();
    subject = in.readString();
    language = in.readString();
    identifierIsbn = in.readString();
    drmId = in.readString();
    drmVersion = in.readString();
    coverId = in.readString();
    coverImg = in.readString();
    anchorNodeId = in.readString();
    focusNodeId = in.readString();
    col2 = in.readString();
    col3 = in.readString();
    anchorOffsetValue = in.readInt();
    focusOffsetValue = in.readInt();
    screenOrientation = in.readInt();
    pageSpread = in.readInt();
    fontSize = in.readInt();
    lineHeight = in.readInt();
    fontType = in.readInt();
    textAlign = in.readInt();
    epubFormat = in.readInt();
    spineIndex = in.readInt();
    page = in.readInt();
    identifier = in.readString();
    defaultTitle = in.readString();
    spineFile = in.readString();
    date = in.readString();
    description = in.readString();
    rights = in.readString();
    fontFamily = in.readString();
    currentPage = in.readInt();
    totalPages = in.readInt();
    pageDirection = in.readInt();
    spreadType = in.readInt();
    // Any nonzero int reads as true; writeToParcel writes 1 or 0.
    favorite = in.readInt() != 0;
    price = in.readString();
    commercial = in.readString();
    searchText = in.readString();
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(companyId);
    out.writeString(loginId);
    out.writeString(bookId);
    out.writeString(filePath);
    out.writeString(epubFileName);
    out.writeString(opfDir);
    out.writeString(opfName);
    out.writeString(tocName);
    out.writeString(title);
    out.writeString(creator);
    out.writeString(contributor);
    out.writeString(publisher);
    out.writeString(subject);
    out.writeString(language);
    out.writeString(identifierIsbn);
    out.writeString(drmId);
    out.writeString(drmVersion);
    out.writeString(coverId);
    out.writeString(coverImg);
    out.writeString(anchorNodeId);
    out.writeString(focusNodeId);
    out.writeString(col2);
    out.writeString(col3);
    out.writeInt(anchorOffsetValue);
    out.writeInt(focusOffsetValue);
    out.writeInt(screenOrientation);
    out.writeInt(pageSpread);
    out.writeInt(fontSize);
    out.writeInt(lineHeight);
    out.writeInt(fontType);
    out.writeInt(textAlign);
    out.writeInt(epubFormat);
    out.writeInt(spineIndex);
    out.writeInt(page);
    out.writeString(identifier);
    out.writeString(defaultTitle);
    out.writeString(spineFile);
    out.writeString(date);
    out.writeString(description);
    out.writeString(rights);
    out.writeString(fontFamily);
    out.writeInt(currentPage);
    out.writeInt(totalPages);
    out.writeInt(pageDirection);
    out.writeInt(spreadType);
    out.writeInt(favorite ? 1 : 0);
    out.writeString(price);
    out.writeString(commercial);
    out.writeString(searchText);
  }

  /** Starts the spine over in the given format: the page goes back to the first one. */
  public void resetSpine(int format) {
    // Only the format and the page change; spineIndex and the rest of the layout key stay as they
    // were.
    epubFormat = format;
    page = 1;
  }

  @Override
  public int describeContents() {
    // Returns 0 because no field holds a file descriptor.
    return 0;
  }

  /**
   * Android finds the creator through this public static field, which must be named CREATOR; it
   * rebuilds objects through the Parcel constructor.
   */
  public static final Parcelable.Creator<BookInfo> CREATOR = new Parcelable.Creator<BookInfo>() {
    @Override
    public BookInfo createFromParcel(Parcel in) {
      return new BookInfo(in);
    }

    @Override
    public BookInfo[] newArray(int size) {
      return new BookInfo[size];
    }
  };
}
