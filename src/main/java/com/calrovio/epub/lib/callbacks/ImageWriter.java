package com.calrovio.epub.lib.callbacks;

/**
 * 이미지 파일 쓰기 리스너
 */
public interface ImageWriter {
    /**
     * 이미지 파일 쓰기
     * @param path 파일 경로
     * @param data 이미지 데이터 바이트 배열
     * @return 쓰기 성공 여부
     */
    boolean writeImage(String path, byte[] data);
}
