package com.calrovio.epub.lib.callbacks;

import java.io.RandomAccessFile;

/**
 * 파일 소스 접근 리스너
 */
public interface FileSource {
    /**
     * 파일 객체 반환
     */
    RandomAccessFile getFile();

    /**
     * 파일 닫기
     */
    void close();
}
