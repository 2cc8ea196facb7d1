package com.calrovio.epub.lib.callbacks;

/**
 * 리더 컨텐츠 로드 시 데이터를 제공하는 ContentProvider 인터페이스
 */
public interface ContentProvider {
    /**
     * 컨텐츠 열기
     */
    void open();

    /**
     * 파일 읽기
     * @param path 파일경로
     * @param offset 읽기 시작 위치
     * @param length 읽기 길이
     * @return 읽기 결과 바이트 배열
     */
    byte[] readBytes(String path, long offset, long length);

    /**
     * 파일 목록 획득
     * @param path 파일경로
     * @return 포함된 파일목록
     */
    String[] listEntries(String path);

    /**
     * 파일 사이즈 확인
     * @param path 파일경로
     * @return 파일사이즈
     */
    long getEntrySize(String path);
}
