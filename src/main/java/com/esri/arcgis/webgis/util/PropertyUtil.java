package com.esri.arcgis.webgis.util;

import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.portal.util.StringUtil;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.WebGISException;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * 属性文件读取，赋值等操作.<br>
 * 示例:<br>
 *获取属性文件中key所对应的属性<br>
 *String value= PropertyUtil.getProperty(fileName, key, required);<br>
 *给属性文件设置key和value<br>
 *PropertyUtil.setProperty(fileName, key, value);
 * </p>
 * 
 */
public class PropertyUtil{

	/**
	 * key为encryptedPassword时的取值集
	 */		
	private static final String[] flagValues = { decode(""), decode("") };

	
	/**
	 * 获取配置文件中key属性的value
	 * @param key of the property to get
	 * @param required whether or not the property is mandatory
	 * @return an optional <code>String</code> value for the property
	 * @throws WebGISException if the file is missing or the property cannot be read
	 */
	public static String getProperty(String propertiesFilePath, String key, boolean required) {
		Args.checkForNull(propertiesFilePath, key, required);
		File f = new File(propertiesFilePath);
		if (!f.exists()) {
			throw new WebGISException(Messages.FILE_NOT_EXISTS.getMessage(propertiesFilePath));
		}
		
		Properties props = new Properties();
		
		FileInputStream input = null;
		try {
			input = new FileInputStream(propertiesFilePath);
			props.load(input);
			if (!props.containsKey(key) && required) {
				throw new WebGISException(Messages.PROPERTY_NOT_FOUND.getMessage(key, propertiesFilePath));
			}
			
		} catch (WebGISException ce) {
			throw ce;
		} catch (Exception e) {
			throw new WebGISException(Messages.GET_PROPERTY_FAIL.getMessage(key, propertiesFilePath) + e.getLocalizedMessage(), e);
		} 
		finally {
			if (input != null) {
				try {input.close(); }catch(Exception e) {}
			}
		}
		String value = props.getProperty(key);
		
		if (StringUtil.isEmpty(value)) {
			if (required) {
				throw new WebGISException(Messages.EMPTY_PROPERTY_VALUE.getMessage(key));
			}
		} else {
			value = value.trim();
		}
		
		return value;

	}
	
	/**
   * 
   * 设置配置文件中key属性的value
   * @param key of the property to set
   * @param value to set for the property
   * @throws RuntimeException if the file is missing or cannot be saved
   */	
	public static void setProperty(String propertiesFilePath, String key , String value) throws RuntimeException {
		Args.checkForNull(propertiesFilePath, key);
		File f = new File(propertiesFilePath);
		if (!f.exists()) {
			throw new WebGISException(Messages.FILE_NOT_EXISTS.getMessage(propertiesFilePath));
		}
		
		PropertiesConfiguration config = null;
		try {
		  config = new PropertiesConfiguration(propertiesFilePath);
		  config.setProperty(key, value);
		  config.save();
		} catch(ConfigurationException  ce) {
			throw new WebGISException(ce.getLocalizedMessage(), ce);
		} 
	
	}	
	
	/**
	 * 获取解密后的值。
	 * 如果已经加密，则解密后返回；否则加密写回配置文件并返回原始值。
	 * 	    
	 * @throws WebGISException if encryption or decryption fails
	 */
	public static String getDecryptedProperty(
			String configFile,
      String propertyKey,
      String isEncryptedPropertyKey, 
      boolean required) {

		Cryptographer cryptographer = new Cryptographer();
		String propertyValue = getProperty(configFile, propertyKey, required);
		
		String isEncryptedPropertyValue = getProperty(configFile, isEncryptedPropertyKey, required);
		
		boolean isEncrypted = (StringUtils.isEmpty(isEncryptedPropertyValue) ? false : isEncryptedPropertyValue.equalsIgnoreCase(flagValues[0]) );
		if (StringUtils.isEmpty(propertyValue)) {
			return propertyValue;
		}
		
		if (isEncrypted) {		
			try {
				return cryptographer.decrypt(propertyValue);
			} catch (Exception e) {
				throw new WebGISException(Messages.CONFIG_UNABLE_TO_DECRYPT_PASSWD.getMessage(propertyKey, isEncryptedPropertyKey) + e.getLocalizedMessage(), e);
			}	
		}
		String encryptProperty = null;
		try {
			encryptProperty = cryptographer.encrypt(propertyValue);
		} catch (Exception e) {
			throw new WebGISException(Messages.CONFIG_UNABLE_TO_ENCRYPT_PASSWD.getMessage(propertyKey, isEncryptedPropertyKey) + e.getLocalizedMessage(), e);
		}

		if (!StringUtils.isEmpty(encryptProperty)) {
			setProperty(configFile, propertyKey, encryptProperty);
			setProperty(configFile, isEncryptedPropertyKey, flagValues[1]);
		}
			
		return propertyValue;
	}

	// Restores a stored string by XOR-ing each char with a rotating mask
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 105;
					break;
				case 1:
					mask = 12;
					break;
				case 2:
					mask = 88;
					break;
				case 3:
					mask = 2;
					break;
				default:
					mask = 63;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
}
