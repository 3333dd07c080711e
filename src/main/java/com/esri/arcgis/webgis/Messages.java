/*
 * Each constant holds a fixed text, and getMessage returns it either raw or filled in with
 * String.format. Texts ending in a colon and a space, such as GET_PROPERTY_FAIL, read as a prefix
 * for further detail.
 */
package com.esri.arcgis.webgis;

/**
 * Console and log messages of the WebGIS backup tool. The texts use
 * {@link String#format(String, Object...)} placeholders.
 */
public enum Messages {
  START_APPLICATION("Starting the WebGIS backup and restore utility."),
  STOP_APPLICATION("The WebGIS backup and restore utility has stopped."),
  FINISH_SUCCESS_APPLICATION("The operation finished successfully."),
  EXIT_APPLICATION("The WebGIS backup and restore utility is exiting because of an error."),
  INVALID_PARAMETER("Invalid or missing parameters."),
  VARIABLE_NOT_SET("The environment variable %s is not set."),
  FILE_EMPTY("The file path is empty."),
  NOT_FILE("%s is not a file."),
  FILE_NOT_EXISTS("The file %s does not exist."),
  /**
   * The placeholders are filled in order: the property name first, then the file.
   */
  PROPERTY_NOT_FOUND("The property %s was not found in %s."),
  GET_PROPERTY_FAIL("Unable to read the property %s from %s: "),
  EMPTY_PROPERTY_VALUE("The property %s has no value."),
  CONFIG_UNABLE_TO_DECRYPT_PASSWD("Unable to decrypt the value of %s (encryption flag %s): "),
  CONFIG_UNABLE_TO_ENCRYPT_PASSWD("Unable to encrypt the value of %s (encryption flag %s): "),
  EMPTY_PARAMETER("The parameter %s is empty."),
  UNZIP_BACKUP_FILE("Extracting the backup file %s."),
  UNZIP_TIME_TAKEN("Time taken to extract the backup file: %s"),
  ZIP_BACKUP_FILE("Compressing the backup files."),
  ZIP_TIME_TAKEN("Time taken to compress the backup files: %s"),
  BACKUP_FILE_CREATE_SUCCESS("The backup file %s was created."),
  FILESYSTEM_NO_WRITE_PERMISSION("No write permission on %s.");

  private final String text;

  Messages(String text) {
    this.text = text;
  }

  /** Returns the message text with the arguments filled in. */
  public String getMessage(Object... args) {
    // With no arguments the raw text comes back, so VARIABLE_NOT_SET.getMessage() keeps a literal
    // %s. PROPERTY_NOT_FOUND.getMessage("a", "b") gives "The property a was not found in b.". Too
    // few arguments makes String.format throw MissingFormatArgumentException, and extra ones are
    // ignored.
    return (args == null || args.length == 0) ? text : String.format(text, args);
  }
}
