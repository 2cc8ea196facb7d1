/*
 * Converts highlight styles and annotation positions to and from semicolon-separated strings. A
 * style number from 0 to 299 becomes "number;band", with band 0, 1 or 2 covering 0–99, 100–199 and
 * 200–299. Parsing maps bands 1 and 2 back to the fixed values 100 and 200, while band 0 keeps its
 * number. Annotation records are split on semicolons into a ResetState.
 */
package com.calrovio.epub.reader.util;

import com.calrovio.epub.reader.model.ResetState;

public class AnnotationCodec {
    public static int highlightKind = 0;
    public static int underlineKind = 1;
    public static int strikeKind = 2;
    public static int noteKind = 3;

    /**
     * Empty input gives an empty string, and so does any value outside 0–299, negatives included.
     * Non-numeric text throws NumberFormatException from parseInt. Example: "150" becomes "150;1".
     */
    public static String normalizeHighlightStyle(String styleStr) {
        String ret = "";

        if (styleStr.length() > 0) {
            int value = Integer.parseInt(styleStr);
            if (0 <= value && value <= 99)         ret = value + ";0";
            else        if (100 <= value && value <= 199)         ret = value + ";1"; // underline
            else        if (200 <= value && value <= 299)         ret = value + ";2"; // strike
        }

        return ret;
    }

    /**
     * Returns 0 for empty input, input without a semicolon, or a band other than 0, 1 or 2.
     * Example: "3;0" gives 3 and "150;1" gives 100, so the exact number inside the underline or
     * strike band is not carried back.
     */
    public static int parseHighlightStyle(String styleStr) {
        int ret = 0;

        if (styleStr.length() > 0) {
            int semicolon = styleStr.indexOf(";");
            if (semicolon != -1) {
                String property = styleStr.substring(0, semicolon);
                String meaning = styleStr.substring(semicolon + 1, styleStr.length());

                if (meaning.equals("0")) { ret = Integer.parseInt(property); } // color

                else
                if (meaning.equals("1")) { ret = 100; } // underline

                else
                if (meaning.equals("2")) { ret = 200; } // strike
            }
        }

        return ret;
    }

    /**
     * Expects at least five semicolon fields in this order: spine index, start path, start offset,
     * end path, end offset. Fewer fields throw ArrayIndexOutOfBoundsException, and any fields past
     * the fifth are ignored.
     */
    public static ResetState parseAnnotationRecord(int kind, String string) {
        ResetState ret = new ResetState();

        String elements[] = string.split(";");

        ret.spineIndex = Integer.parseInt(elements[0]);
        ret.startPath = elements[1];
        ret.startOffset = Integer.parseInt(elements[2]);
        ret.endPath = elements[3];
        ret.endOffset = Integer.parseInt(elements[4]);


        return ret;
    }

    /**
     * Round trip example: 150 gives "150;1", which parseHighlightStyle turns into 100.
     */
    public static String formatHighlightStyle(int style) {
        return normalizeHighlightStyle("" + style);
    }

    public static String formatAnnotationId(int kind, int topId, int pageId,
                                            String spineId, int value, String beginSelector, int unused, String elem) {
        return "" + topId;
    }

    /**
     * Writes five fields in a fixed order, e.g. topId 4, serverId "a", pageId 2, spineId "s", disp
     * 7 gives "4;a;2;s;7".
     */
    public static String formatAnnotationRecord(int kind, int topId, String serverId, int pageId, String spineId, int disp, String format) {
        return topId + ";" + serverId + ";" + pageId + ";" + spineId + ";" + disp;
    }
}
