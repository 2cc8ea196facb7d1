package com.calrovio.epub.lib.callbacks;

/**
 * 리소스 제공 리스너
 */
public interface ResourceProvider {
    /**
     * 리소스 읽기 (경로 기반)
     * @param path 리소스 경로
     * @return 리소스 데이터 바이트 배열
     */
    byte[] readResource(String path);

    /**
     * 리소스 읽기 (디렉토리+파일명 기반)
     * @param dirPath 디렉토리 경로
     * @param fileName 파일 이름
     * @return 리소스 데이터 바이트 배열
     */
    byte[] readResourceInDir(String dirPath, String fileName);

    /**
     * 리소스 존재 여부 확인
     * @param dirPath 디렉토리 경로
     * @param fileName 파일 이름
     * @return 존재 여부
     */
    boolean hasResource(String dirPath, String fileName);
}
