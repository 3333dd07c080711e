package com.esri.arcgis.discovery.logging;

import java.text.MessageFormat;

public interface LogCode {
  String message();

  /** This code with the {0}, {1}, ... of its message filled in; a quote in the message stands for itself. */
  default LogCode params(Object... args) {
    return new Filled(this, args);
  }

  /** A code whose message is filled in; its own params start again from the original code. */
  final class Filled implements LogCode {
    private final LogCode code;
    private final String filled;

    private Filled(LogCode code, Object... args) {
      this.code = code;
      this.filled = MessageFormat.format(code.message().replace("'", "''"), args);
    }

    public String message() {
      return filled;
    }

    public LogCode params(Object... more) {
      return code.params(more);
    }

    public String toString() {
      return code + ": " + filled;
    }
  }
}
