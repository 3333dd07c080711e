/*
 * Runs a command-line tool that performs one of three WebGIS actions (import, export or printing
 * the configuration), chosen by mutually exclusive switches parsed with Apache Commons CLI. The
 * two static initializers run at class load, before main, and fill the logger and the labels
 * table, which supplies option names, descriptions and printed text. After parsing, main builds a
 * data file path from an environment variable. It then gets a service from WebGISDRManager using
 * the configuration name and that path, and dispatches on the request type. Argument problems
 * return from main, while parse failures and runtime exceptions print and log a message and exit
 * with status -1.
 */
package com.esri.arcgis.webgis.client;

import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.WebGISLogger;
import com.esri.arcgis.webgis.WebGISRequestType;
import com.esri.arcgis.webgis.service.WebGISDRService;
import com.esri.arcgis.webgis.service.impl.WebGISDRManager;

import java.io.File;
import java.util.logging.Level;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;

public class WebGISDR {

  private static WebGISLogger logger;
  private static String configName;
  private static String dataFilePath;
  public static boolean verbose = false;

  public static void main(String[] args) {
    // A null value means no mode has been chosen yet; each later mode switch checks this, so
    // naming a second mode is rejected.
    WebGISRequestType requestType = null;
    boolean ok = false;
    
    // create the command line parser
    CommandLineParser parser = new GnuParser();

    // create the Options
    Options options = new Options();
    // Options.addOption(opt, longOpt, hasArg, description): only this first option takes a value;
    // the other four are flags.
    options.addOption("", labels[11], true, labels[4]);
    options.addOption("", labels[1], false, labels[5]);
    options.addOption("", labels[8], false, labels[13]);
    options.addOption("", labels[2], false, labels[14]);
    options.addOption("", labels[0], false, labels[15]);
    
    try {
      // parse the command line arguments
      CommandLine line = parser.parse(options, args);

      if (line.hasOption("")) {
        configName = line.getOptionValue("");
      }

      if (line.hasOption("")) {
        requestType = WebGISRequestType.IMPORT;
      }

      // For example, if both the import and export switches are given, requestType is already
      // IMPORT here, so usage is printed and main returns without doing any work.
      if (line.hasOption("")) {
        if (requestType == null) {
          requestType = WebGISRequestType.EXPORT;
        } else {
          printInvalidParameter();
          return;
        }
      }

      if (line.hasOption("")) {
        if (requestType == null) {
          requestType = WebGISRequestType.CONFIG;
        } else {
          printInvalidParameter();
          return;
        }
      }

      // With no arguments, or with this switch and no mode, usage is printed; this switch combined
      // with a mode counts as an invalid parameter.
      if (line.hasOption("") || args.length == 0) {
        if (requestType == null) {
          printUsage();
        } else {
          printInvalidParameter();
        }
        return;
      }

      // At least two arguments, a configuration name and a mode are all required, so a lone mode
      // switch with no configuration value stops here.
      if (args.length < 2 || configName == null || requestType == null) {
        printInvalidParameter();
        return;
      }
    } catch (ParseException exp) {
      System.out.println(labels[10] + exp.getMessage());
      logger.log(Level.SEVERE, labels[12] + exp.getMessage());
      
      printInvalidParameter();
      // Unlike the earlier returns, a parse failure ends the JVM with a nonzero status.
      System.exit(-1);
    }
    
    try {
      System.out.println(Messages.START_APPLICATION.getMessage());
      logger.log(Level.INFO, Messages.START_APPLICATION.getMessage());

      // A missing or empty variable throws WebGISException, which the catch below turns into exit
      // status -1.
      String dataPath = System.getenv(labels[6]);
      if (StringUtils.isEmpty(dataPath)) {
        throw new WebGISException(Messages.VARIABLE_NOT_SET.getMessage(labels[7]));
      }
      // A trailing separator is added so that appending the file name gives a proper child path.
      if (!dataPath.endsWith(File.separator)) {
        dataPath += File.separator;
      }

      dataFilePath = dataPath + labels[9];
      
      WebGISDRService service = WebGISDRManager.getInstanceFromConfigFile(configName, dataFilePath);

      // requestType cannot be null here because of the check before the parse catch.
      switch (requestType) {
        case IMPORT:
          service.importWebGIS();
          break;
        case EXPORT:
          service.exportWebGIS();
          break;
        case CONFIG:
          service.getWebGISConfig().print(labels[3]);
          break;
      }
      // Reached only if the dispatched call returned without throwing.
      ok = true;

      System.out.println(Messages.STOP_APPLICATION.getMessage());
      logger.log(Level.INFO, Messages.STOP_APPLICATION.getMessage());
      if (ok) {
        System.out.println(Messages.FINISH_SUCCESS_APPLICATION.getMessage());
        logger.log(Level.INFO, Messages.FINISH_SUCCESS_APPLICATION.getMessage());
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, e.getLocalizedMessage());
      System.out.println(e.getLocalizedMessage() + System.getProperty("line.separator"));

      System.out.println(Messages.EXIT_APPLICATION.getMessage());
      logger.log(Level.SEVERE, Messages.EXIT_APPLICATION.getMessage());
      System.exit(-1);
    }
  }

  static {
    // Assigned at class initialization so that main can log even when parsing fails.
    logger = WebGISLogger.LOGGER;
  }

  /**
   * Prints the fixed usage lines from labels in this exact order, with blank lines between groups.
   */
  private static void printUsage() {
    System.out.println();
    System.out.println(labels[23]);
    System.out.println(labels[16]);
    System.out.println(labels[24]);
    System.out.println(labels[25]);
    System.out.println(labels[17]);
    System.out.println();
    System.out.println(labels[21]);
    System.out.println(labels[22]);
    System.out.println();
    System.out.println(labels[18]);
    System.out.println();
    System.out.println(labels[20]);
    System.out.println();
    System.out.println(labels[26]);
    System.out.println();
    System.out.println(labels[19]);
    System.out.println();
  }
  
  private static void printInvalidParameter() {
    System.out.println();
    System.out.println(Messages.INVALID_PARAMETER.getMessage());
    printUsage();
  }
  
  private static final String staticText;
  private static final String[] labels;
  
  static {
    // <editor-fold defaultstate="collapsed" desc="Decode strings">
    staticText = decode("");

    String[] encoded = {
      "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", ""
    };
    String[] aStrings = new String[27];
    // Each entry is decoded into the same index, and the 27 encoded entries fill the 27 slots.
    for (int index = 0; index < encoded.length; index++) {
      aStrings[index] = decode(encoded[index]);
    }
    labels = aStrings;
    // </editor-fold>
  }

  // XORs each character with a key that repeats every five positions
  private static String decode(String value) {
    // toCharArray returns a new array, so the input string is left unchanged.
    char[] chars = value.toCharArray();
    for (int pos = 0; pos < chars.length; pos++) {
      int key;
      // The key depends on position modulo 5; for example, position 7 gives remainder 2 and uses
      // key 118.
      switch (pos % 5) {
        case 0:
          key = 71;
          break;
        case 1:
          key = 69;
          break;
        case 2:
          key = 118;
          break;
        case 3:
          key = 96;
          break;
        default:
          key = 81;
          break;
      }
      chars[pos] = (char) (chars[pos] ^ key);
    }
    // intern returns the pooled canonical instance of the decoded text.
    return new String(chars).intern();
  }
}
