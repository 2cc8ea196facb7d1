package com.calrovio.epub.reader.task;

/**
 * Lifecycle of a BackgroundTask. BackgroundTask itself sets only IDLE, RUNNING and CANCELING.
 */
public enum TaskState {
  /**
   * 작업 시작 전 상태
   */
  IDLE,

  /**
   * 작업 진행 중인 상태
   */
  RUNNING,

  /**
   * 작업 취소 승인이 되어 작업을 강제 종료해야 할 상태
   */
  CANCELING,

  /**
   * 작업이 실패한 상태
   */
  FAULT,

  /**
   * 작업이 성공적으로 완료된 상태
   */
  TERMINATED
}
