package com.calrovio.epub.lib.types;

/** 배경 하이라이트 / 텍스트 밑줄 */
public enum AnnotationStyle {

    /**
     * Declaration order fixes ordinal(): HIGHLIGHT is 0, UNDERLINE is 1.
     */
    HIGHLIGHT,
    UNDERLINE
}
