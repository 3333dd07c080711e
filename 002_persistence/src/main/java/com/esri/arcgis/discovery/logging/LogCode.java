package com.esri.arcgis.discovery.logging;

/** A coded log message whose text may carry parameters. */
public interface LogCode {

  /** The message text, with any parameters filled in. */
  String message();

  /** A new code object carrying the given parameters; the constant itself is left unchanged. */
  LogCode params(Object... args);
}
