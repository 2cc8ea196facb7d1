package com.calrovio.epub.lib.callbacks;

/**
 * 리소스 파일 쓰기 리스너
 */
public interface ResourceWriter {
    /**
     * 리소스 파일 쓰기
     * @param dirPath 디렉토리 경로
     * @param fileName 파일 이름
     * @param data 파일 데이터
     * @return 쓰기 성공 여부
     */
    boolean writeResource(String dirPath, String fileName, byte[] data);
}
