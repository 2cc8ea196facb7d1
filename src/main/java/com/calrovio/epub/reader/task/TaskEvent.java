package com.calrovio.epub.reader.task;

/**
 * Progress events for a task, kept separate from its TaskState values.
 */
public enum TaskEvent {
  /**
   * 작업이 시작되는 상태
   */
  STARTED,
  /**
   * 작업이 취소된 상태
   */
  CANCELED,
  /**
   * 작업이 완료되기를 기다리는 상태
   */
  WAITING,
  /**
   * 작업의 단위가 성공했을 때의 상태
   */
  UPDATED,

  /**
   * 작업이 성공적으로 완료된 상태
   */
  FINISHED,
  /**
   * 에러가 발생된 상태
   */
  ERR_OCCURED
}
