package com.esri.arcgis.webgis.storageservice.file;

import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.WebGISLogger;
import com.esri.arcgis.webgis.storageservice.ProviderType;
import com.esri.arcgis.webgis.storageservice.StorageService;
import com.esri.arcgis.webgis.util.Args;
import com.esri.arcgis.webgis.util.ValidationUtil;
import com.esri.arcgis.webgis.util.WebGISUtil;
import com.esri.arcgis.webgis.util.ZipUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.logging.Level;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * FileStorage class to handle config file storage in file system
 */

public class FileStorageService implements StorageService
{
  private static final WebGISLogger logger = WebGISLogger.LOGGER; 

  public static boolean branchFlag;

  private static final String[] STRINGS;

  // Strings are kept XOR-encoded and decoded once when the class is loaded.
  static
  {
    String[] encoded = {
      "", "", "", "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "", "", "", ""
    };
    STRINGS = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++)
    {
      STRINGS[i] = decode(encoded[i]);
    }
  }

  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 41;
          break;
        case 1:
          key = 71;
          break;
        case 2:
          key = 77;
          break;
        case 3:
          key = 41;
          break;
        default:
          key = 121;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }


  /**
   * This constructor is used for JSON based configuration.
   * Creates an FileStorageService with the specified parameters:
   * the base directory and an optional backup file name inside it.
   *
   * @param json : JSONObject with connection details
   * @throws com.esri.arcgis.webgis.WebGISException if the base directory is empty
   */
  public FileStorageService(JSONObject json) throws WebGISException
  {
    String basedir = json.optString(STRINGS[2]);
    try {
      if (StringUtils.isEmpty(basedir))
      {
        throw new WebGISException(STRINGS[0]);
      }
    } catch (Exception ex) {
      throw ex;
    }
    try {
      ValidationUtil.validateDirectory(basedir);
      this.baseDir = basedir;
    } catch (Exception ex) {
      logger.severe(ex.getLocalizedMessage());
    } 

    String backupName = json.optString(STRINGS[1]);
    if(!StringUtils.isEmpty(backupName))
    {
      try 
      {
        /**
         * Validate backup file
         */
        ValidationUtil.validateFile(this.baseDir + File.separator + backupName);
        this.backupName = backupName;
      } 
      catch (Exception ex) 
      {
        logger.severe(ex.getLocalizedMessage());
      }   
    }
    logger.info(STRINGS[3] + this.baseDir);
  }

  

  private String baseDir = null;
  private String backupName = "";

  public String getBasedir()
  {
    return baseDir;
  }

  public String getBackupName()
  {
    return backupName;
  }

  
  /**
   * @param key : Key of the item as specified in WebApp configuration
   * @param srcFile : Source file to be copied to file system
   * @throws WebGISException
   */
  @Override
  public void put(String key, File srcFile) throws WebGISException 
  {
    boolean flag = branchFlag;
    logger.finest(STRINGS[24] + key);
    String fullPath = keyToFullPath(key);
    FileInputStream in = null;
    FileOutputStream out = null;
    try {
      createDirs(fullPath);
      in = new FileInputStream(srcFile);
      out = new FileOutputStream(fullPath);
      IOUtils.copy(in, out);
    } catch (Exception e) {
      throw new WebGISException(STRINGS[25] + fullPath, e);
    } 
    finally
    {
      IOUtils.closeQuietly(in);
      IOUtils.closeQuietly(out); 
    }
    if (WebGISException.branchFlag)
    {
      branchFlag = !flag;
    }
  }

  
  /**
   * @param key  : Key of the item as specified in WebApp configuration
   * @return : InputStream of contents of file with specified ID
   * @throws WebGISException
   */
  @Override
  public InputStream getAsInputStream(String key) throws WebGISException 
  {
    logger.finest(STRINGS[14] + key);
    String fullPath = keyToFullPath(key);
    try 
    {
      return new BufferedInputStream(new FileInputStream(fullPath));
    } 
    catch (FileNotFoundException ex)
    {
      throw new WebGISException(STRINGS[16] + fullPath, ex);
    }
    catch (Exception e) {
      throw new WebGISException(STRINGS[15] + fullPath, e);
    }
  }

  /**
   * @param  key Key of the item to locate under the base directory.
   * @return The fully qualified file path.
   * @throws WebGISException
   */
  protected String keyToFullPath(String key) throws WebGISException
  {
    try {
      if (File.separatorChar == '\\') {
        return (this.baseDir + File.separator + key).replace('/', '\\');
      }
      return this.baseDir + File.separator + key;
    } catch (Exception e) {
      throw new WebGISException(STRINGS[5] + key, e);
    }
  }

  /**
   * Create parent directory if doesn't exist.
   * @param fullpath 
   * @throws WebGISException
   */
  protected void createDirs(String fullpath) throws WebGISException{
    try {
			File file = new File(fullpath).getParentFile();
			file.mkdirs();
			} catch (Exception e) {
				throw new WebGISException(STRINGS[4], e);
			}
  }
  

/**
 * Unzip backup zip file.
 * @param destination 
 * @param backupRestoreMode
 * @return JSONObject with restore details.
 */
  @Override
  public JSONObject getAndCopyBackup(String destination,BackupRestoreMode backupRestoreMode) throws Exception 
  {
    boolean flag = branchFlag;
    long startExecTime = System.currentTimeMillis();
    JSONObject json = new JSONObject();
    String backupZip = null;
    try
    {
      if (StringUtils.isEmpty(this.baseDir))
      {
        throw new WebGISException(Messages.EMPTY_PARAMETER.getMessage(STRINGS[8]));
      }
      
      backupZip = WebGISUtil.getBackupFilePath(this.baseDir + File.separator + this.backupName, STRINGS[10]);
      logger.log(Level.INFO, Messages.UNZIP_BACKUP_FILE.getMessage(backupZip));
      System.out.println(Messages.UNZIP_BACKUP_FILE.getMessage(backupZip));
      System.out.println();
      ZipUtil.unzip(backupZip, destination);

      String consumedTime = WebGISUtil.getExecutionTime(startExecTime, Messages.UNZIP_TIME_TAKEN, "");
      json.put(STRINGS[13], consumedTime);

      File extractedDir = new File(destination);
      if (extractedDir.list().length > 0)
      {
        json.put(STRINGS[12], STRINGS[9]);
        json.put(STRINGS[6], destination);
        if (flag)
        {
          WebGISException.branchFlag = !WebGISException.branchFlag;
          json.put(STRINGS[11], STRINGS[7]);
        }
      } 
      else 
      {
        json.put(STRINGS[11], STRINGS[7]);
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    return json;
  }
  
  /**
   * Back up Webgis configuration JSON to file system.
   * @param sourceDir
   * @param sitesJSON
   * @param backupRestoreMode
   * @return JSONObject of response.
   * @throws Exception
   */
  @Override
  public JSONObject putBackup(String sourceDir, JSONObject sitesJSON, BackupRestoreMode backupRestoreMode) throws Exception 
  {
    Args.checkForNull(backupRestoreMode);
    JSONObject json                    = new JSONObject();
    long createTime                    = System.currentTimeMillis();
    String backupFilePrefix            = WebGISUtil.normalizeDate(new Date(createTime)) + "" + backupRestoreMode.name();
    String backupFile                  = WebGISUtil.storeWebGISConfig(sourceDir, backupFilePrefix, sitesJSON, createTime);
    String backupFileName              = null;

    try {
      if (StringUtils.isEmpty(backupFile) ||!new File(backupFile).exists()) 
      {
        return json;
      }

      logger.log(Level.FINER, Messages.ZIP_BACKUP_FILE.getMessage());
      System.out.println(Messages.ZIP_BACKUP_FILE.getMessage());

      backupFileName = ZipUtil.packageToZip(this.baseDir, sourceDir, backupFilePrefix);

      String consumedTime = WebGISUtil.getExecutionTime(createTime, Messages.ZIP_TIME_TAKEN, "");
      json.put(STRINGS[18], consumedTime);
      if (!StringUtils.isEmpty(backupFileName))
      {
        json.put(STRINGS[17], STRINGS[20]);
        json.put(STRINGS[21], backupFileName);
        json.put(STRINGS[23],  ProviderType.FileSystem.getValue());

        logger.log(Level.INFO, Messages.BACKUP_FILE_CREATE_SUCCESS.getMessage(backupFileName));
        System.out.println(Messages.BACKUP_FILE_CREATE_SUCCESS.getMessage(backupFileName));
        System.out.println();
        if (branchFlag)
        {
          json.put(STRINGS[22], STRINGS[19]);
        }
      } 
      else 
      {
        json.put(STRINGS[22], STRINGS[19]);
      }
    } 
    catch (Exception ex)
    {
      throw ex;
    } 
    
    return json;
  }

    /**
     * Method to check is  Configuration Store writable
     * 
     * @return  true if configuration store is writable.
     * @throws WebGISException if configuration store isn't writable.
     */
    @Override
    public boolean canPut() throws WebGISException
    {
      try 
      {
        if(isWritable(baseDir))
        {
          return true;
        }
      }
      catch (WebGISException webGISException)
      {
        throw webGISException;
      }
      throw new WebGISException(Messages.FILESYSTEM_NO_WRITE_PERMISSION.getMessage(baseDir));
    }

    /**
     * Method check if specified path is writable  by current logged in user.
     * @param path  path to be checked.
     * @return   true if writable.
     * @throws WebGISException 
     */
    private boolean isWritable(String path) throws WebGISException
    {
      try 
      {
        if (!StringUtils.isEmpty(path)) 
        {
          return FileUtil.canWrite(new File(path).getAbsolutePath());
        }
      }
      catch (WebGISException e)
      {
        throw e;
      }
      return false;
    }
  }
