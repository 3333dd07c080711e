/*
 * Provides a java.util.logging Logger subclass whose shared LOGGER instance writes to a file. The
 * static block decodes a table of strings first and then calls getLogger, which registers a
 * WebGISLogger with the LogManager if the name is free and then attaches a FileHandler. The log
 * path, the append flag and the level come from decoded table entries and from a properties file
 * located under the grandparent directory of the class's code-source path.
 */
package com.esri.arcgis.webgis;

import com.esri.arcgis.webgis.util.PropertyUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.lang.StringUtils;

/**
 * WebGISLogger is a class that logs the output and errors during the webgis
 * backup and restore actions.
 * The static LOGGER variable is initialized and the method
 * getLogger is called to initialize the logger
 * 
 */
public class WebGISLogger extends Logger {

    private static final String fourthUnusedText;

    private static final String firstUnusedText;

    private static final String secondUnusedText;

    private static final String thirdUnusedText;

    public static final WebGISLogger LOGGER;

    /**
     * configureFileHandler reads entries 0 to 8 from this table as default and relative paths, two
     * property keys, a value to match, and a charset name.
     */
    private static final String[] decodedStrings;

    static
    {
        firstUnusedText = decode("");
        secondUnusedText = decode("");
        thirdUnusedText = decode("");
        fourthUnusedText = decode("");
        String[] strings = new String[9];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        decodedStrings = strings;
        // Must come after decodedStrings is assigned, because getLogger reaches
        // configureFileHandler, which indexes that array; in the other order it would still be
        // null.
        LOGGER = getLogger(WebGISLogger.class.getName());
    }

    /**
     * Reverses the stored text encoding: every character is XORed with a
     * repeating five-value key.
     */
    private static String decode(String encoded)
    {
        // The key cycles with the index; for example, index 7 gives 7 % 5 = 2, so key 20. Applying
        // the same XOR twice restores the input, and intern returns the pooled String instance.
        char[] chars = encoded.toCharArray();
        for(int index = 0; index < chars.length; index++)
        {
            int key;
            switch(index % 5)
            {
                case 0:
                    key = 34;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 80;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    protected WebGISLogger(String name) {
        // Passing null means no resource bundle, so messages are logged exactly as given.
        super(name, null);
    }

    public static WebGISLogger getLogger(String name)
    {
        LogManager logManager = LogManager.getLogManager();
        Logger logger = logManager.getLogger(name);
        try
        {
            // Adds a new instance only when the name is not yet registered; an existing logger is
            // reused as it is.
            if(logger == null)
                logManager.addLogger(new WebGISLogger(name));
        }
        catch(Exception exception)
        {
            throw exception;
        }
        logger = logManager.getLogger(name);
        try
        {
            // Runs on every call, not just on first registration. A failure only prints its
            // message, and the logger is then returned without a file handler.
            logger = configureFileHandler(logger);
        }
        catch(Exception e)
        {
            System.out.println(e.getLocalizedMessage());
        }
        // Throws ClassCastException if another Logger type was already registered under this name.
        return (WebGISLogger)logger;
    }

    private static Logger configureFileHandler(Logger logger)
        throws Exception
    {
        FileHandler fileHandler = null;
        String installDir = null;
        Level level = Level.INFO;
        boolean append = false;
        java.util.logging.Logger rootLogger = java.util.logging.Logger.getLogger("");
        Handler handlers[] = rootLogger.getHandlers();
        // Drops the root's first handler when it is a ConsoleHandler; combined with
        // setUseParentHandlers(false), records do not reach the console.
        if(handlers[0] instanceof ConsoleHandler)
            rootLogger.removeHandler(handlers[0]);
        String logFilePath = decodedStrings[8];
        String propertiesFilePath = decodedStrings[0];
        URL location = com.esri.arcgis.webgis.WebGISLogger.class.getProtectionDomain().getCodeSource().getLocation();
        try
        {
            // URL paths escape characters such as spaces, so the path is decoded before the parent
            // directories are taken; an unknown charset switches to the fallback log path.
            String jarPath = URLDecoder.decode(location.getFile(), decodedStrings[7]);
            installDir = (new File(jarPath)).getParentFile().getParentFile().getPath();
        }
        catch(UnsupportedEncodingException e)
        {
            logFilePath = decodedStrings[6];
        }
        // When the install directory is known, both paths are rebuilt under it, replacing the
        // defaults taken from the table.
        if(!StringUtils.isEmpty(installDir))
        {
            logFilePath = (new StringBuilder(String.valueOf(installDir))).append(File.separator).append(decodedStrings[3]).toString();
            propertiesFilePath = (new StringBuilder(String.valueOf(installDir))).append(File.separator).append(decodedStrings[5]).toString();
        }
        File file = new File(propertiesFilePath);
        // Without the properties file, the defaults stay in effect: INFO level and overwrite
        // rather than append.
        if(file.exists())
        {
            String canonicalPath = file.getCanonicalPath();
            if(canonicalPath.isEmpty())
                throw new WebGISException(Messages.FILE_EMPTY.getMessage());
            if(!(new File(canonicalPath)).isFile())
                throw new WebGISException(Messages.NOT_FILE.getMessage(canonicalPath));
            String appendValue = PropertyUtil.getProperty(canonicalPath, decodedStrings[2], false);
            // Append is enabled only when the property equals the expected value, ignoring case;
            // any other value keeps it false.
            if(!StringUtils.isEmpty(appendValue) && appendValue.equalsIgnoreCase(decodedStrings[4]))
                append = true;
            String levelValue = PropertyUtil.getProperty(canonicalPath, decodedStrings[1], false);
            if(!StringUtils.isEmpty(levelValue))
                try
                {
                    // Upper-casing lets lower-case level names parse; an unparsable value is
                    // ignored and the level stays INFO.
                    level = Level.parse(levelValue.toUpperCase());
                }
                catch(Exception exception) { }
        }
        // With append false, FileHandler truncates any existing log file at this path.
        fileHandler = new FileHandler(logFilePath, append);
        logger.addHandler(fileHandler);
        logger.setLevel(level);
        logger.setUseParentHandlers(false);
        fileHandler.setFormatter(new SimpleFormatter());
        return logger;
    }
}
