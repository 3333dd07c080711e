/*
 * Immutable set of parameters for a log query; every field is set once in the constructor, and the
 * boxed times, level and page size may be null.
 */
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.logging.Level;

/** A query over the log files: time range, lowest level, filter and page size. */
public class LogQueryRequest {

  /**
   * The times are Long rather than long so they can be null; unboxing a null value throws
   * NullPointerException, so callers must check first.
   */
  private final Long startTime;
  private final Long endTime;
  private final Level level;
  private final LogQueryFilter filter;
  private final Integer pageSize;
  /**
   * When true, the query returns the newest entries first.
   */
  private final boolean newestFirst;

  public LogQueryRequest(Long startTime, Long endTime, Level level, LogQueryFilter filter, Integer pageSize,
      boolean newestFirst) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.level = level;
    this.filter = filter;
    this.pageSize = pageSize;
    this.newestFirst = newestFirst;
  }

  public Long getStartTime() {
    return startTime;
  }

  public Long getEndTime() {
    return endTime;
  }

  public Level getLevel() {
    return level;
  }

  public Integer getPageSize() {
    return pageSize;
  }

  public boolean isNewestFirst() {
    return newestFirst;
  }
}
