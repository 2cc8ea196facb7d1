package com.calrovio.epub.reader.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebSettings;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.state.SyncRegistry;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.HistoryEntry;
import com.calrovio.epub.reader.model.NavPoint2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class ReaderUtil {

    // ============================================================
    // Page / column geometry
    // ============================================================

    /** Page count for a scroll extent and per-page size: (int) (total / perPage) + 1, min 1. */
    public static int computePageCount(double totalScroll, int perPage) {
        // An exact multiple still adds a page: 2500 / 1000 gives 3, and 2000 / 1000 also gives 3.
        // Results of zero or below clamp to 1. This includes perPage 0, where Infinity casts to
        // Integer.MAX_VALUE and +1 wraps negative.
        int result = (int) (totalScroll / perPage) + 1;
        if (result <= 0) result = 1;
        return result;
    }

    /** Half of what remains of S after subtracting 50 or 51 (whichever matches S's parity). */
    public static final int computeColumnOffset(int S) {
        // (S - 50) % 2 is nonzero exactly when S is odd, including negative S. S minus the step is
        // therefore always even and the halving is exact: S = 301 and S = 300 both give 125.
        int even = (S - 50) % 2 != 0 ? 51 : 50;
        return (S - even) / 2;
    }

    /** Page count of total / innerSize (rounded up), clamped to [1, maxPage]. */
    public static int clampPageNumber(int total, int unused, int maxPage, int innerSize) {
        int result;
        // innerSize 0 throws ArithmeticException. Total 2050 with innerSize 1000 gives 3 pages. A
        // negative total gives 0 or fewer pages, and so 1.
        int pages = total / innerSize;
        if (total % innerSize > 0) {
            pages += 1;
        }
        if (pages <= 0) {
            result = 1;
        } else if (pages <= maxPage) {
            result = pages;
        } else {
            result = maxPage;
        }
        return result;
    }

    // ============================================================
    // Numeric / string parsing
    // ============================================================

    /** Empty/invalid numeric string → 0; float values are truncated. */
    public static int parseIntOrZero(String value) {
        try {
            // Blank or null becomes "0" instead of failing. Parsing as float truncates toward zero
            // ("12.9" gives 12, "-1.5" gives -1). It also loses integer precision above 2^24:
            // "16777217" gives 16777216.
            value = defaultIfBlank(value, "0");
            return (int) Float.parseFloat(value);
        } catch (Exception ex) {
            return 0;
        }
    }

    /** Page-count formula: (int) (n / divisor) + 1. */
    public static int parsePageCount(String value, int divisor) {
        // Unlike the OrZero parsers, null or non-numeric input throws here.
        double pageCount = Double.parseDouble(value);
        return computePageCount(pageCount, divisor);
    }

    /**
     * Page count of value, rounded up. The size per page is reSize instead of S
     * when orientationPortraitFlag is 3, or when bookLayoutFlag is 4.
     */
    public static int calcPageCountFor(String value, int S, int reSize,
                                       int orientationPortraitFlag, int bookLayoutFlag,
                                       int bookPrePaginatedFlag) {
        // Integer.parseInt rejects decimals such as "12.5", and a zero size per page throws
        // ArithmeticException. "2050" with 1000 per page gives 3.
        int count = Integer.parseInt(value);
        int perPage = S;
        // Both branches pick reSize, so reSize applies whenever orientationPortraitFlag is 3 or
        // bookLayoutFlag is 4.
        if (bookLayoutFlag == 4 && orientationPortraitFlag != 3) {
            perPage = reSize;
        } else if (orientationPortraitFlag == 3) {
            perPage = reSize;
        }
        int pages = count / perPage;
        if (count % perPage > 0) {
            pages++;
        }
        return pages;
    }

    // ============================================================
    // Bitmaps
    // ============================================================

    /**
     * Decode the cover image bytes read via FileUtil. Falls back to an asset
     * image (or null if no fallback given) when no usable bytes are found or
     * decoding fails. An empty coverHref decodes with RGB_565.
     */
    public static Bitmap loadCoverBitmap(Context context, int decodeMaxPx,
                                         String baseUrlForDebug, String format,
                                         String number, String epub_title,
                                         String epub_creator, String epub_publisher,
                                         String coverHref) {
        Bitmap bitmap = null;
        try {
            byte[] data = FileUtil.readDrmFileBytes(format, number, epub_title, epub_creator, epub_publisher, context);
            // A null array throws here and lands in the Exception handler, which takes the same
            // fallback.
            if (data.length == 0) {
                if (baseUrlForDebug != null && !baseUrlForDebug.equals("")) {
                    bitmap = loadAssetBitmap(context, baseUrlForDebug, 200);
                }
            } else {
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, option);
                int imageWidth = option.outWidth;
                int imageHeight = option.outHeight;
                // The bounds pass reports -1 when the bytes are not a decodable image.
                if (imageWidth == -1 || imageHeight == -1) {
                    if (baseUrlForDebug != null && !baseUrlForDebug.equals("")) {
                        bitmap = loadAssetBitmap(context, baseUrlForDebug, 200);
                    }
                } else {
                    // The loop makes scale = max / decodeMaxPx + 1 using integer division. A
                    // 2500px edge with decodeMaxPx 1010 goes 2500, 1490, 480, giving scale 3.
                    // decodeMaxPx must be positive or the loop never ends.
                    int scale = 1;
                    int max = Math.max(imageWidth, imageHeight);
                    while (1 != 0) {
                        if (max < decodeMaxPx) break;
                        max -= decodeMaxPx;
                        scale += 1;
                    }
                    BitmapFactory.Options option2 = new BitmapFactory.Options();
                    // BitmapFactory rounds inSampleSize down to a power of two, so scale 3 decodes
                    // at half size per side: 2500x1800 comes out near 1250x900.
                    option2.inSampleSize = scale;
                    // RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha. loadBookCover
                    // passes "default", so its covers keep the default config.
                    if (coverHref == null || coverHref.equals("")) {
                        option2.inPreferredConfig = Bitmap.Config.RGB_565;
                    }
                    option2.inPurgeable = true;
                    option2.inInputShareable = true;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, option2);
                }
            }
        } catch (OutOfMemoryError e) {
            if (baseUrlForDebug != null && !baseUrlForDebug.equals("")) {
                bitmap = loadAssetBitmap(context, baseUrlForDebug, 200);
            }
        } catch (Exception e) {
            if (baseUrlForDebug != null && !baseUrlForDebug.equals("")) {
                bitmap = loadAssetBitmap(context, baseUrlForDebug, 200);
            }
        }
        return bitmap;
    }

    /**
     * Decode an image asset, with the sample size raised by one for every
     * decodeMaxPx of the longer edge. Returns null on any failure.
     */
    public static Bitmap loadAssetBitmap(Context context, String baseUrl, int decodeMaxPx) {
        Bitmap bitmap = null;
        try {
            int scale = 1;
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(context.getResources().getAssets().open(baseUrl), null, option);
            // An asset that fails to decode leaves both dimensions at -1, so scale stays 1 and the
            // second decode returns null.
            int max = Math.max(option.outWidth, option.outHeight);
            while (1 != 0) {
                if (max < decodeMaxPx) break;
                max -= decodeMaxPx;
                scale += 1;
            }
            BitmapFactory.Options option2 = new BitmapFactory.Options();
            option2.inSampleSize = scale;
            option2.inPreferredConfig = Bitmap.Config.RGB_565;
            option2.inPurgeable = true;
            option2.inInputShareable = true;
            // The asset is opened a second time because the bounds pass has consumed the first
            // stream.
            bitmap = BitmapFactory.decodeStream(context.getResources().getAssets().open(baseUrl), null, option2);
        } catch (OutOfMemoryError ignored) {
        } catch (Exception ignored) {
        }
        return bitmap;
    }

    /**
     * Load a book cover. For "gdmm__" files, when the flags are set and the
     * book syncer is available, the image bytes come from the syncer; otherwise
     * the cover is decoded from the book file. Returns null on failure.
     */
    public static Bitmap loadBookCover(Context context, String format, String number,
                                       String epub_title, String epub_creator,
                                       String epub_publisher, String fileName) {
        Bitmap returnImg = null;
        try {
            // Syncer bytes are used only when both flags are set, a syncer is registered, and the
            // last path element of number starts with "gdmm__".
            if (AppConfig2.isIgnoreWebFont && ReaderState.isNightMode) {
                if (SyncRegistry.bookSyncer != null) {
                    String imgKey = new File(number).getName();
                    if (imgKey.startsWith("gdmm__")) {
                        byte[] nightCoverByteArray = SyncRegistry.bookSyncer.readResourceInDir(fileName, imgKey);
                        if (nightCoverByteArray != null && nightCoverByteArray.length > 0) {
                            returnImg = BitmapFactory.decodeByteArray(nightCoverByteArray, 0, nightCoverByteArray.length);
                        }
                    }
                }
            }
            // Also reached when the syncer returns no bytes or bytes that do not decode.
            if (returnImg == null) {
                // Tablets double the step, so a cover is subsampled less. A 2500px edge gives
                // scale 3 on a phone and 2 on a tablet. The empty baseUrlForDebug disables the
                // asset fallback, so a failed decode returns null.
                int maxLength = 1010;
                if (DeviceUtils.isTablet(context)) {
                    maxLength = 2020;
                }
                returnImg = loadCoverBitmap(context, maxLength, "", format, number, epub_title, epub_creator, epub_publisher, "default");
            }
        } catch (OutOfMemoryError | Exception e) {
            returnImg = null;
        }
        return returnImg;
    }

    /**
     * Decode a bitmap off the file system at the requested scale, RGB_565 +
     * purgeable. Returns null on either stream failure or OOM.
     */
    public static Bitmap loadScaledBitmap(File file, int decodeMaxPx) {
        Bitmap bitmap = null;
        try {
            int scale = 1;
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            // Only OutOfMemoryError and I/O errors such as a missing file are caught. Any other
            // exception reaches the caller.
            try (FileInputStream in = new FileInputStream(file)) {
                BitmapFactory.decodeStream(in, null, option);
            }
            int max = Math.max(option.outWidth, option.outHeight);
            while (1 != 0) {
                if (max < decodeMaxPx) break;
                max -= decodeMaxPx;
                scale += 1;
            }
            BitmapFactory.Options option2 = new BitmapFactory.Options();
            option2.inSampleSize = scale;
            option2.inPreferredConfig = Bitmap.Config.RGB_565;
            option2.inPurgeable = true;
            option2.inInputShareable = true;
            // Re-opened because the bounds pass consumed the first stream.
            try (FileInputStream in = new FileInputStream(file)) {
                bitmap = BitmapFactory.decodeStream(in, null, option2);
            }
        } catch (OutOfMemoryError e) {
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
        return bitmap;
    }

    /**
     * Decode just enough to read source dimensions, returned as Point(w, h).
     * Returns (0,0) on any decode error (including OOM-at-byte-decode).
     */
    public static Point getImageSize(String unused, byte[] bData) {
        // Undecodable bytes do not throw. The bounds pass sets outWidth and outHeight to -1, so
        // the result is (-1, -1). Only a thrown error, such as null bData, leaves the default (0,
        // 0).
        Point size = new Point();
        try {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bData, 0, bData.length, option);
            size.x = option.outWidth;
            size.y = option.outHeight;
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
        }
        return size;
    }

    // ============================================================
    // POJO copy helpers
    // ============================================================

    /** Copy a NavPoint POJO field by field. */
    public static NavPoint2 copyNavPoint(NavPoint2 source) {
        // Field-by-field copy: a field added to NavPoint2 is not copied until it is listed here. A
        // null source throws NullPointerException.
        NavPoint2 copy = new NavPoint2();
        copy.index = source.index;
        copy.title = source.title;
        copy.level = source.level;
        copy.href = source.href;
        copy.position = source.position;
        copy.parentIndex = source.parentIndex;
        copy.anchor = source.anchor;
        copy.childCount = source.childCount;
        copy.expanded = source.expanded;
        copy.visible = source.visible;
        return copy;
    }

    /** Full copy of a BookInfo, made by its copy constructor. */
    public static BookInfo cloneBookInfo(BookInfo source) {
        return new BookInfo(source);
    }

    // ============================================================
    // Time / date
    // ============================================================

    /** Current UTC time as "yyyyMMddHHmmssSSS". */
    public static String currentTimestampUtc() {
        // The result has 17 digits (4+2+2+2+2+2+3), the length formatTimestampDisplay checks for
        // and the pattern reformatTimestamp parses. Calendar months start at 0, hence the +1.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        return String.format("%04d%02d%02d%02d%02d%02d%03d",
                cal.get(Calendar.YEAR),
                (cal.get(Calendar.MONTH) + 1),
                cal.get(Calendar.DATE),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND)
        );
    }

    /** Format a millisecond timestamp using the device's default DateTime format. */
    public static String formatDateTime(long timeMillis) {
        Date date = new Date(timeMillis);
        DateFormat df = SimpleDateFormat.getDateTimeInstance();
        return df.format(date);
    }

    /**
     * File size label:
     * <ul>
     *   <li>if isAutoNightAblePage → ""</li>
     *   <li>if fileSize == 0       → "0 Byte"</li>
     *   <li>if fileSize >= 2^30    → "N.NN GB"</li>
     *   <li>if fileSize >= 2^20    → "N.NN MB"</li>
     *   <li>if fileSize >= 2^10    → "N.NN KB"</li>
     *   <li>else                   → "N Byte"</li>
     * </ul>
     */
    public static String formatFileSize(long fileSize, boolean isAutoNightAblePage) {
        // Thresholds are powers of 1024: 1572864 bytes is 1.5 x 2^20 and shows "1.50 MB". Negative
        // sizes fall through to the Byte branch. The decimal mark follows the default locale via
        // formatNumber.
        return isAutoNightAblePage
                ? ""
                : fileSize == 0 ? "0 Byte"
                : fileSize >= 1073741824L ? formatNumber(fileSize / 1.073741824E09, 2) + " GB"
                : fileSize >= 1048576L ? formatNumber(fileSize / 1.048576E06, 2) + " MB"
                : fileSize >= 1024L ? formatNumber(fileSize / 1024.0, 2) + " KB"
                : formatNumber(fileSize, 0) + " Byte";
    }

    /** i18n format string with a single int arg. */
    public static String getFormattedString(Context context, int of, int Pages) {
        // String.format uses the default locale. The resource string should hold one integer
        // specifier such as %d.
        return String.format(context.getString(of), Pages);
    }

    /** Locale-default number formatter with fixed fraction digits. */
    public static String formatNumber(Object number, int fractionDigits2) {
        // Going through String.valueOf accepts any Number or numeric String; anything else throws
        // NumberFormatException. NumberFormat rounds HALF_EVEN, so 0.125 with 2 digits gives
        // "0.12". It also adds grouping: 1234.5 gives "1,234.50" in an English locale.
        double _number = Double.parseDouble(String.valueOf(number));
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(fractionDigits2);
        nf.setMaximumFractionDigits(fractionDigits2);
        return nf.format(_number);
    }

    /** Pad a string with `count` copies of `ch` at the left. */
    public static String padLeft(String str, int count, String ch) {
        // A count of 0 or less returns str unchanged. ch may be several chars and is repeated
        // whole: padLeft("7", 2, "0") gives "007".
        String result = "";
        for (int i = 0; i < count; i++) {
            result += ch;
        }
        return result + str;
    }

    /** @return fallback if value is null or blank after trim. */
    public static String defaultIfBlank(String value, String str) {
        // Whitespace-only counts as blank, but a non-blank value is returned untrimmed.
        if (value == null || value.trim().equals("")) {
            return str;
        }
        return value;
    }

    /**
     * Serialize a Document via an identity transform.
     * Returns "" on TransformerException.
     */
    public static final String documentToString(Document doc) {
        String xmlString = "";
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            DOMSource source = new DOMSource(doc);
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            transformer.transform(source, result);
            xmlString = sw.toString();
        } catch (TransformerException ex) {
        }
        return xmlString;
    }

    /** Serialize a byte array to a lowercase hex string. */
    public static String bytesToHex(byte[] data) {
        // Empty input gives null, not "".
        if (data == null || data.length == 0) {
            return null;
        }

        StringBuffer buf = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // The 0xff mask stops sign extension, so byte -1 prints "ff" rather than "ffffffff".
            // The "0" prefix and the last-two cut give "0a" for 10.
            String str = "0" + Integer.toHexString(0xff & data[i]);
            buf.append(str.substring(str.length() - 2));
        }

        return buf.toString();
    }

    /** Open a web dictionary / Wikipedia / Google search in an external app chooser. */
    public static void openDictionarySearch(Context context, int dictionaryIndex, String text) {
        Intent intent;

        // text is concatenated raw, so callers must encode it first, for example with
        // urlEncodeSafe. An index outside 1..4 leaves the resource id at 0, and
        // context.getString(0) throws Resources.NotFoundException.
        String searchUrl = "";
        int chooserTextId = 0;

        if (dictionaryIndex == 1) {
            searchUrl = "http://dic.naver.com/search.nhn?dicQuery=" + text + "&query=" + text + "&target=dic&ie=utf8";
            chooserTextId = R.string.reflowbook_onepage_dict_naver_search;
        } else if (dictionaryIndex == 2) {
            searchUrl = "http://dic.daum.net/search.do?q=" + text;
            chooserTextId = R.string.reflowbook_onepage_dict_daum_search;
        } else if (dictionaryIndex == 3) {
            searchUrl = "http://www.wikipedia.org/search-redirect.php?language=" + getDeviceLanguage() + "&search=" + text;
            chooserTextId = R.string.reflowbook_onepage_dict_wikipedia_search;
        } else if (dictionaryIndex == 4) {
            searchUrl = "http://www.google.com/search?q=" + text;
            chooserTextId = R.string.reflowbook_onepage_dict_google_search;
        }

        String chooserText = context.getString(chooserTextId);

        Uri uri = Uri.parse(searchUrl);
        intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        intent = Intent.createChooser(intent, chooserText);
        // A context that is not an Activity can start an activity only in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Apply default font size + text zoom from the AppConfig2 tables (tablet
     * tables from 7 inches up). When AppConfig2.isIgnoreWebFont is set, an
     * out-of-range font index is a no-op.
     */
    public static final void applyFontSettings(WebSettings settings, int fontIdx, Context C) {
        boolean isIgnoreWebFont = AppConfig2.isIgnoreWebFont;
        // Both tables are checked because the branch below picks one by screen size. Without the
        // flag, an out-of-range fontIdx throws ArrayIndexOutOfBoundsException.
        if (isIgnoreWebFont) {
            if (fontIdx >= AppConfig2.phoneTextZooms.length || fontIdx >= AppConfig2.tabletTextZooms.length) {
                return;
            }
        }

        int fontSize = 0;
        int fontZoomRate = 0;

        if (DeviceUtils.getScreenDiagonalInches(C) >= 7.0) {
            // The font size follows AppConfig2.fontSizeIndex; only the zoom follows fontIdx.
            fontSize = AppConfig2.tabletFontSizes[AppConfig2.fontSizeIndex];
            fontZoomRate = AppConfig2.tabletTextZooms[fontIdx];
        } else {
            fontSize = AppConfig2.phoneFontSizes[AppConfig2.fontSizeIndex];
            fontZoomRate = AppConfig2.phoneTextZooms[fontIdx];
        }

        if (fontSize != settings.getDefaultFontSize()) {
            settings.setDefaultFontSize(fontSize);
        }
        if (fontZoomRate != settings.getTextZoom()) {
            settings.setTextZoom(fontZoomRate);
        }
    }

    /** Returns true iff the page config is 3 and the orientation by size is 2. */
    public static final boolean isTabletLandscape(Context C) {
        return PreferenceStore.getPageConfig(C) == 3
                && DeviceUtils.getOrientationBySize(C) == 2;
    }

    // ============================================================
    // POJO equality helpers
    // ============================================================

    /** Field-by-field copy of a history entry. */
    public static HistoryEntry copyEntry(HistoryEntry source) {
        HistoryEntry copy = new HistoryEntry();
        copy.useHistory = source.useHistory;
        copy.isPositionValid = source.isPositionValid;
        copy.spinePage = source.spinePage;
        copy.spineDistancePage = source.spineDistancePage;
        copy.jumpFlag = source.jumpFlag;
        return copy;
    }

    /** Whether two history entries point at the same place: same page of the same spine distance. */
    public static boolean isSameEntry(HistoryEntry e1, HistoryEntry e2) {
        return e1.spinePage == e2.spinePage && e1.spineDistancePage == e2.spineDistancePage
                && e1.isPositionValid.equals(e2.isPositionValid);
    }

    /** Compare two NavPoint POJOs by visible fields. */
    public static boolean isSameReaderLocation(NavPoint2 rp1, NavPoint2 rp2) {
        // Only these five fields count, so points that differ only in anchor or parentIndex
        // compare equal. A null title or href on rp1 throws.
        return rp1.index == rp2.index && rp1.title.equals(rp2.title) && rp1.level == rp2.level
                && rp1.href.equals(rp2.href) && rp1.position == rp2.position;
    }

    /** Compare two BookInfo POJOs by visible fields. */
    public static boolean isSameBookInfo(BookInfo bi1, BookInfo bi2) {
        // bookId and filePath are not compared. A null title, creator or publisher on bi1 throws.
        return bi1.title.equals(bi2.title)
                && bi1.creator.equals(bi2.creator)
                && bi1.publisher.equals(bi2.publisher)
                && bi1.currentPage == bi2.currentPage
                && bi1.totalPages == bi2.totalPages
                && bi1.favorite == bi2.favorite
                && bi1.epubFormat == bi2.epubFormat
                && bi1.pageDirection == bi2.pageDirection
                && bi1.spreadType == bi2.spreadType;
    }

    // ============================================================
    // Other helpers
    // ============================================================

    /** 50 or 51, whichever has the same parity as S. */
    public static final int getPageOffsetStep(int S) {
        // This is the same step computeColumnOffset subtracts; keep the two matching.
        int result = (S - 50) % 2 != 0 ? 51 : 50;
        return result;
    }

    /** Double.parseDouble with Exception fallback to 0. */
    public static long parseLongOrZero(String value) {
        try {
            value = defaultIfBlank(value, "0");
            // Double parsing keeps integer precision up to 2^53, enough for millisecond times.
            return (long) Double.parseDouble(value);
        } catch (Exception ex) {
            return 0;
        }
    }

    /** Help Wikipedia resolve the user's language. Falls back to English. */
    public static String getDeviceLanguage() {
        String[] arrLanguage = {
                "ar",      // Arabic
                "az",      // Azerbaijani
                "bg",      // Bulgarian
                "ca",      // Catalan
                "cs",      // Czech
                "da",      // Danish
                "de",      // German
                "el",      // Greek
                "en",      // English
                "es",      // Spanish
                "eo",      // Esperanto
                "et",      // Estonian
                "eu",      // Basque
                "fa",      // Persian
                "fr",      // French
                "gl",      // Galician
                "ko",      // Korean
                "hy",      // Armenian
                "hi",      // Hindi
                "hr",      // Croatian
                "id",      // Indonesian
                "it",      // Italian
                "he",      // Hebrew
                "la",      // Latin
                "lt",      // Lithuanian
                "hu",      // Hungarian
                "ms",      // Malay
                "min",     // Minangkabau
                "nl",      // Dutch
                "ja",      // Japanese
                "no",      // Norwegian
                "nn",      // Norwegian Nynorsk
                "uz",      // Uzbek
                "pl",      // Polish
                "pt",      // Portuguese
                "kk",      // Kazakh
                "ro",      // Romanian
                "ru",      // Russian
                "sah",     // Sakha
                "ceb",     // Cebuano
                "sk",      // Slovak
                "sl",      // Slovenian
                "sr",      // Serbian
                "sh",      // Serbo-Croatian
                "fi",      // Finnish
                "sv",      // Swedish
                "tr",      // Turkish
                "uk",      // Ukrainian
                "vi",      // Vietnamese
                "vo",      // Volapük
                "war",     // Waray-Waray
                "zh"       // Chinese
        };

        // The match is exact against the lower-case codes above. Any other language, including an
        // empty one, gives "en".
        String szCurrentLanguage = Locale.getDefault().getLanguage();

        for (String szLanguage : arrLanguage) {
            if (szCurrentLanguage.equals(szLanguage)) {
                return szCurrentLanguage;
            }
        }

        return "en";
    }

    /** Render bytes as "0" or "N.NN" megabytes. */
    public static String formatMegabytes(long fileSize) {
        String formattedSizeString = "";
        if (fileSize == 0) {
            formattedSizeString = "0";
        } else {
            // 1.048576E06 is 2^20, so 5242880 bytes gives "5.00" with the default locale's decimal
            // mark.
            formattedSizeString += formatNumber(fileSize / 1.048576E06, 2);
        }
        return formattedSizeString;
    }

    /**
     * Strip everything up to and including `parentDirectory/` from `filePath`.
     * Returns "" on empty input or no-match.
     */
    public static String relativePathAfter(String filePath, String parentDirectory) {
        String relativePath = "";
        if (filePath.equals("")) {
            relativePath = "";
        } else {
            parentDirectory = parentDirectory.replace(" ", "%20");

            int dirIndex = filePath.indexOf(parentDirectory);
            if (dirIndex != -1) {
                relativePath = filePath.substring(dirIndex, filePath.length());
                relativePath = relativePath.replace(parentDirectory + "/", "");
            }
        }
        return relativePath;
    }

    /** Float.parseFloat with Exception fallback to 0. */
    public static float parseFloatOrZero(String value) {
        try {
            value = defaultIfBlank(value, "0");
            return Float.parseFloat(value);
        } catch (Exception ex) {
            return 0;
        }
    }

    /** File Uri of rootPath + "/" + relativePath. */
    public static String buildFileUrl(String rootPath, String relativePath) {
        File rootPathDir = new File(rootPath);
        Uri imageUri = Uri.fromFile(rootPathDir);
        return imageUri.toString() + "/" + relativePath;
    }

    /** Round-to-nearest int with Exception fallback to 0. */
    public static int parseRoundedInt(String value) {
        try {
            value = defaultIfBlank(value, "0");
            // Math.round rounds half up: "2.5" gives 3 and "-2.5" gives -2.
            return Math.round(Float.parseFloat(value));
        } catch (Exception ex) {
            return 0;
        }
    }

    /** Base URL = "file://" + rootPath + "/" + parentDirectoryOf(relativePath) + "/". */
    public static String buildBaseUrl(String rootPath, String relativePath) {
        String baseUrl = "";
        int lastSlashIdx = relativePath.lastIndexOf("/");
        if (lastSlashIdx != -1) {
            baseUrl += relativePath.substring(0, lastSlashIdx);
            baseUrl = "file://" + rootPath + "/" + baseUrl + "/";
        } else {
            baseUrl = "file://" + rootPath + "/";
        }
        return baseUrl;
    }

    /** Strip "#anchor" suffix from a href. */
    public static String stripFragment(String href) {
        String targetHref = href;
        // The cut is at the first "#": "a.html#x#y" gives "a.html".
        int hashIdx = href.indexOf("#");
        if (hashIdx != -1) {
            targetHref = targetHref.substring(0, hashIdx);
        }
        return targetHref;
    }

    /**
     * Resolve a relative href like "../foo/bar.html" against a base dir.
     * Trims a leading "./" and walks up one directory per "../".
     */
    public static String resolveRelativePath(String relativePath, String baseUrl) {
        String absolutePath = "";

        if (!relativePath.equals("")) {
            // A leading "../" is not taken for "./" because its "./" sits at index 1.
            int dotIndex = relativePath.indexOf("./");
            if (dotIndex == 0) {
                relativePath = relativePath.substring(dotIndex + 2, relativePath.length());
            }

            String nextTarget = baseUrl;
            // Drops the trailing "/" that buildBaseUrl always appends. An empty baseUrl throws
            // StringIndexOutOfBoundsException.
            nextTarget = nextTarget.substring(0, nextTarget.length() - 1);

            while (true) {
                dotIndex = relativePath.indexOf("../");
                if (dotIndex == -1) break;

                relativePath = relativePath.substring(dotIndex + 3, relativePath.length());
                nextTarget = nextTarget.substring(0, nextTarget.lastIndexOf("/"));
            }

            nextTarget = nextTarget + "/" + relativePath;
            // Only "%20" is decoded, and only after joining, so the result is a plain path with
            // literal spaces.
            nextTarget = nextTarget.replace("%20", " ");
            absolutePath = nextTarget;
        }

        return absolutePath;
    }

    /** Extract the "#anchor" portion of an href, or "" if none. */
    public static String extractFragment(String href) {
        String fragment = "";
        String stripFragment = stripFragment(href);
        // The result is whatever follows the first "#", possibly "": "a.html#" gives "".
        if (!href.equals(stripFragment)) {
            int hashIdx = href.indexOf("#");
            if (hashIdx != -1) {
                fragment = href.substring(hashIdx + 1, href.length());
            }
        }
        return fragment;
    }

    /** Split "a/b/c.html" on the last "/" → {dir, filename}. Returns {"",""} if no "/". */
    public static String[] splitPathAndName(String href) {
        String[] dirAndName = {"", ""};
        // A bare name with no "/" gives {"", ""}, so "c.html" returns no filename.
        int lastSlashIdx = href.lastIndexOf("/");
        if (lastSlashIdx != -1) {
            dirAndName[0] = href.substring(0, lastSlashIdx);
            dirAndName[1] = href.substring(lastSlashIdx + 1, href.length());
        }
        return dirAndName;
    }

    /** URL-decode with utf-8; returns "" on UnsupportedEncodingException. */
    public static String urlDecode(String encodedStr) {
        String decodedStr = "";
        try {
            // "+" decodes to a space. A malformed "%" sequence throws IllegalArgumentException,
            // which is not caught.
            decodedStr = URLDecoder.decode(encodedStr, "utf-8");
        } catch (UnsupportedEncodingException e) {
            decodedStr = "";
        }
        return decodedStr;
    }

    /** Parse the integer portion before the first ":" in a value like "42:abc". */
    public static int parseLeadingInt(String value) {
        // No colon gives 0, and "4.7:x" gives 4. A non-numeric or empty prefix throws
        // NumberFormatException.
        int colonIdx = value.indexOf(":");
        if (colonIdx != -1) {
            value = value.substring(0, colonIdx);
        } else {
            value = "0";
        }
        return (int) Float.parseFloat(value);
    }

    /** Parse the integer portion after the first ":" in a value like "abc:42". */
    public static int parseTrailingInt(String value) {
        // Same rules as parseLeadingInt, applied after the colon: "abc:42" gives 42.
        int colonIdx = value.indexOf(":");
        if (colonIdx != -1) {
            value = value.substring(colonIdx + 1, value.length());
        } else {
            value = "0";
        }
        return (int) Float.parseFloat(value);
    }

    /**
     * Convert a "yyyyMMddHHmmssSSS" UTC timestamp into the same format in the
     * default time zone. Returns null when the input doesn't parse.
     */
    public static String reformatTimestamp(String timestamp) {
        // Locale.ROOT keeps digit parsing independent of the device locale. Input is read as UTC
        // and written out in the default zone, so in a UTC+9 zone the hour moves forward by 9 and
        // the day can roll over. The parser is lenient, so month 13 becomes January of the next
        // year instead of failing.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = null;
        try {
            d = f.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String formattedDate = null;
        if (d != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(d);

            formattedDate = String.format("%04d%02d%02d%02d%02d%02d%03d",
                    cal.get(Calendar.YEAR),
                    (cal.get(Calendar.MONTH) + 1),
                    cal.get(Calendar.DATE),
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND),
                    cal.get(Calendar.MILLISECOND)
            );
        }
        return formattedDate;
    }

    /**
     * Format a "yyyyMMddHHmmssSSS" timestamp as "yyyy.MM.dd HH:mm" after
     * converting it through `reformatTimestamp`.
     * Returns "" when input is shorter than 17 chars or
     * reformatTimestamp returns null.
     */
    public static String formatTimestampDisplay(String timestamp) {
        String formattedTime = "";
        // A null timestamp throws. Only the first 12 digits of the converted value are shown, so
        // seconds and milliseconds are cut off, not rounded.
        if (timestamp.length() < 17) {
            formattedTime = "";
        } else {
            String formattedDate = reformatTimestamp(timestamp);
            if (formattedDate != null) {
                formattedTime = formattedDate.subSequence(0, 4) + "." + formattedDate.subSequence(4, 6) + "." + formattedDate.subSequence(6, 8) + " " + formattedDate.subSequence(8, 10) + ":" + formattedDate.subSequence(10, 12);
            }
        }
        return formattedTime;
    }

    /** Trim, drop carriage returns and turn line breaks into spaces; null → "". */
    public static String normalizeWhitespace(String inputStr) {
        // "\r" is removed before "\n" becomes a space, so "\r\n" yields one space. Runs of spaces
        // are not collapsed: "a\n\nb" gives "a  b".
        return inputStr == null
                ? ""
                : inputStr.trim()
                .replace("\r", "")
                .replace("\n", " ")
                .replace("\n ", " ")
                .replace(" \n", " ")
                .replace(" \n ", " ")
                .trim();
    }

    /**
     * Cumulative parse of HH:MM:SS.fff ms-duration string. Walks the string
     * right-to-left and adds each field. Returns 0 on Exception.
     */
    public static long parseTimeToMillis(String duration) {
        // Accepted forms: "12.5s" gives 12500, and "01:02:03.5" gives 3600000 + 120000 + 3500 =
        // 3723500. Empty input gives 0 and null throws. A field that fails to parse ends the walk,
        // but fields already added stay in the sum.
        long millis = 0;

        if (!duration.equals("")) {
            if (duration.indexOf(":") == -1) {
                // Every "s" is removed, not only a trailing one, before the rest is read as
                // seconds.
                duration = duration.replace("s", "");

                try {
                    millis = (long)(Float.parseFloat(duration) * 1000);
                } catch (Exception e) {
                }
            } else {
                int step = 3;

                try {
                    while (true) {
                        int idx = duration.lastIndexOf(":");
                        if (idx != -1) {
                            String token = duration.substring(idx + 1, duration.length());
                            duration = duration.substring(0, idx);

                            // Only the last field may carry a fraction. Minutes and hours go
                            // through Long.parseLong, so a value such as "1.5" there ends the
                            // walk.
                            if (step == 3) {
                                millis += (long)(Float.parseFloat(token) * 1000);
                            } else if (step == 2) {
                                millis += Long.parseLong(token) * 60 * 1000;
                            }
                        } else if (step == 2) {
                            millis += Long.parseLong(duration) * 60 * 1000;
                            duration = "";
                        }

                        if (step == 1 && !duration.equals("")) {
                            millis += Long.parseLong(duration) * 3600 * 1000;
                        }

                        --step;
                        if (step < 1) {
                            break;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        return millis;
    }

    /** URLEncoder.encode then unescape the few safe chars java's encoder over-eagerly escapes. */
    public static String urlEncodeSafe(String str) {
        try {
            // URLEncoder writes a space as "+" and a literal "+" as "%2B", so only spaces become
            // %20. Unescaping ! ' ( ) ~ leaves the same unreserved set as JavaScript's
            // encodeURIComponent. On the exception the input is returned as given.
            str = URLEncoder.encode(str, "UTF-8")
                    .replaceAll("\\+", "%20").replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'").replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException ex) {
        }
        return str;
    }

    /** Decode a "%xx" / "%uxxxx" sequence string back to its original. */
    public static String urlDecodePercent(String encodedStr) {
        // "%uXXXX" becomes one UTF-16 char, and "%XX" becomes one char with that code rather than
        // a UTF-8 byte, so "%C3%A9" yields two chars. "+" is kept as is. A sequence cut short at
        // the end of the string throws StringIndexOutOfBoundsException.
        StringBuffer sb = new StringBuffer();
        sb.ensureCapacity(encodedStr.length());
        int lastpos = 0, pos = 0;
        char ch;
        while (lastpos < encodedStr.length()) {
            pos = encodedStr.indexOf("%", lastpos);
            if (pos == lastpos) {
                if (encodedStr.charAt(pos + 1) == 'u') {
                    ch = (char) Integer.parseInt(encodedStr.substring(pos + 2, pos + 6), 16);
                    sb.append(ch);
                    lastpos = pos + 6;
                } else {
                    ch = (char) Integer.parseInt(encodedStr.substring(pos + 1, pos + 3), 16);
                    sb.append(ch);
                    lastpos = pos + 3;
                }
            } else {
                if (pos == -1) {
                    sb.append(encodedStr.substring(lastpos));
                    lastpos = encodedStr.length();
                } else {
                    sb.append(encodedStr.substring(lastpos, pos));
                    lastpos = pos;
                }
            }
        }
        return sb.toString();
    }

    /** Parse a hex string to a byte array; returns null for blank/null input. */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.length() == 0) {
            return null;
        }

        // An odd length drops the last digit, so "abc" gives the single byte 0xab. "ff" parses to
        // 255 and casts to byte -1. A non-hex pair throws NumberFormatException.
        byte[] b = new byte[hex.length() / 2];

        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }

        return b;
    }

    /** Thumbnail wrapper: subsample in 130px steps of the longer edge. */
    public static Bitmap loadThumbnail(String filePath) {
        File file = new File(filePath);
        // A 400px longer edge gives scale 4 (400, 270, 140, 10).
        return loadScaledBitmap(file, 130);
    }

    /** Decode an image file subsampled in 500px steps of the longer edge. */
    public static Bitmap loadLargeImage(String filePath) {
        File file = new File(filePath);
        // A 1200px longer edge gives scale 3, which the decoder rounds down to 2.
        return loadScaledBitmap(file, 500);
    }

    /** Decode base64-encoded image data into a Bitmap. */
    public static Bitmap decodeBase64Image(String data) {
        // Base64.decode throws IllegalArgumentException on bad input, and a "data:" prefix must be
        // removed first. Bytes that are not an image give null.
        byte[] imageAsBytes = Base64.decode(data, Base64.NO_WRAP);
        Bitmap imgBitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        return imgBitmap;
    }

    /** Canonical NFC normalization. */
    public static final String normalizeNFC(String input) {
        // NFC composes sequences: "e" followed by U+0301 becomes the single char U+00E9.
        return Normalizer.normalize(input, Normalizer.Form.NFC);
    }

    /** Hex string of the digest computed by Checksums; null when hashing fails. */
    public static final String hashString(String type) {
        // Both checked failures return null, so callers must handle a null hash.
        String ret = null;
        try {
            byte[] digest = Checksums.sha1OfString(type);
            ret = Checksums.toHex(digest);
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        return ret;
    }

}
