/*
 * Helpers for admin setup: applying an XSLT stylesheet to XML text, replacing whole lines of a
 * file that match a regex, encrypting or decrypting one map entry in place, and expanding a JDBC
 * URL that lists several servers into one URL per server. A static initializer builds a ten-entry
 * string table once, when the class loads. transformXML, replaceTextInFile and
 * splitJDBCUrlsIntoServers then read their output properties, file suffixes, message prefix and
 * URL pieces from that table by index. Reordering the table changes what each of them reads.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.portal.admin.core.site.SiteManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * 
 * Utility class
 */
public class Util {
	
    /**
     * Assigned once by the static block below; the methods further down read slots 0 to 9 by
     * index.
     */
    private static final String[] strings;
    static 
    {
        // Ten slots, one for each pass of the outer loop; the last pass hands this array to
        // strings.
        String decoded[] = new String[10];
        String encoded = "";
        // state counts finished passes; it starts at -1, so the default branch of the switch fills
        // slot 0 first.
        int state = -1;
        decoding:
        do
        {
            String current = encoded;
            char chars[] = current.toCharArray();
            int pos = 0;
            int length = chars.length;
            char buffer[] = chars;
            int limit = length;
            char ch;
            // Visits each character once; the inner do-while handles one character and breaks back
            // here whenever limit is non-zero.
            for(boolean more = limit > pos; more; more = pos < limit)
            {
                char target[] = buffer;
                int targetPos = pos;
                do
                {
                    ch = target[targetPos];
                    byte key;
                    // The key cycles with period five over the character position: 66, 16, 67, 66,
                    // then 22 from the default branch; for position 7, 7 % 5 = 2 gives 67.
                    switch(pos % 5)
                    {
                    default:
                        key = 22;
                        break;

                    case 0:
                        key = 66;
                        break;

                    case 1:
                        key = 16;
                        break;

                    case 2:
                        key = 67;
                        break;

                    case 3:
                        key = 66;
                        break;
                    }
                    // The XORed character is written back into the same array, so buffer holds the
                    // finished value when the for loop ends.
                    ch ^= key;
                    target[targetPos] = ch;
                    pos++;
                    limit = limit;
                    if(limit != 0)
                    {
                        break;
                    }
                    target = buffer;
                    targetPos = limit;
                } while(true);
            }
            // Interned, so equal table entries share one String instance.
            String value = (new String(buffer)).intern();
            // Each case stores the pass result in the next slot and advances state by one; case 8
            // fills slot 9, publishes the array and leaves the labelled loop, so exactly ten
            // passes run.
            switch(state)
            {
            default:
                decoded[0] = value;
                decoded = decoded;
                state = 0;
                encoded = "";
                break;

            case 0:
                decoded[1] = value;
                decoded = decoded;
                state = 1;
                encoded = "";
                break;

            case 1:
                decoded[2] = value;
                decoded = decoded;
                state = 2;
                encoded = "";
                break;

            case 2:
                decoded[3] = value;
                decoded = decoded;
                state = 3;
                encoded = "";
                break;

            case 3:
                decoded[4] = value;
                decoded = decoded;
                state = 4;
                encoded = "";
                break;

            case 4:
                decoded[5] = value;
                decoded = decoded;
                state = 5;
                encoded = "";
                break;

            case 5:
                decoded[6] = value;
                decoded = decoded;
                state = 6;
                encoded = "";
                break;

            case 6:
                decoded[7] = value;
                decoded = decoded;
                state = 7;
                encoded = "";
                break;

            case 7:
                decoded[8] = value;
                decoded = decoded;
                state = 8;
                encoded = "";
                break;

            case 8:
                decoded[9] = value;
                strings = decoded;
                break decoding;
            }
        } while(true);
    }
    
	public static int flag=0;
    
    /**
     * Transform an XML string given an XSLT stylesheet
     * @param inXML the XML string to transform
     * @param inStyleSheet the XSL stylesheet
     * @return The resultant transformed String
     * @throws Exception Java Exception
     */
    public static String transformXML (String inXML, String inStyleSheet) throws Exception
    {
        Document doc;
        Transformer transformer;
        StreamSource style;
        DOMSource source;
        FileInputStream stylefis = null;
       
        // A null XML string returns null before any stylesheet file is opened.
        if (inXML == null) return null;
        
        try
        {
            doc = XMLUtil.openXMLDocument(inXML);
            
            TransformerFactory tFactory = TransformerFactory.newInstance();
            StringWriter out = new StringWriter();
            StreamResult result = new StreamResult(out);
            
            style = null;
            
            // inStyleSheet is a file path; when it is null, the no-argument newTransformer() gives
            // an identity transform that copies the document as it is.
            if (inStyleSheet != null)
            {
                stylefis = new FileInputStream(inStyleSheet);
                style = new StreamSource(stylefis);
            }
            if(style!=null)    
                transformer = tFactory.newTransformer(style);
            else
                transformer = tFactory.newTransformer();
            
            // These properties are set on either transformer, styled or identity, and values set
            // this way take precedence over the stylesheet's own output settings for those keys.
            transformer.setOutputProperty(strings[4], strings[6]);
            transformer.setOutputProperty(strings[3], strings[5]);
            
            source = new DOMSource (doc);
            transformer.transform(source, result);
            return out.toString();
            
        } catch (Exception e)
        {
            // Failures propagate unchanged; the finally block still closes the stylesheet stream.
            throw e;
        } finally
        {
            if (stylefis != null)
                stylefis.close();
        }
    }

    /**
     * Replace all lines in a file that match inString pattern with toString
     * @param filepath The path to the file on disk
     * @param inString The pattern serving as the search criterion.  The pattern can contain Java Regular Expressions.
     * See Java API for class java.util.regex.Pattern
     * @param toString The replacement text
     * @throws Exception Java Exception
     */
    public static void replaceTextInFile (String filepath, String inString, String toString) throws Exception
    {
        BufferedReader br = null;
        BufferedWriter bw = null;
        
        try
        {
            br = new BufferedReader(new FileReader(filepath));
            // Output goes to a side file named filepath plus table slot 9, truncated first, while
            // the original is read line by line.
            bw = new BufferedWriter(new FileWriter(filepath+strings[9], false));
            
            String line;
            Pattern p = Pattern.compile(inString);
            Matcher m = null;
            
            line = br.readLine();
            
            while (line != null)
            {
                m = p.matcher(line);
                // find() matches anywhere in the line, so the whole line is replaced: with pattern
                // port=\d+ and replacement port=8080, the line "  port=443 # main" becomes
                // "port=8080".
                if (m.find() == true)
                {
                    bw.write(toString);
                    // Every line written ends in \n whatever the file used before, and a last line
                    // with no terminator gains one.
                    bw.write("\n");
                }
                else
                {
                    bw.write(line);
                    bw.write("\n");
                }
                line = br.readLine();
            }
            
            // Both streams are closed and set to null before the copy, so the written file is
            // complete and the finally block does not close them again.
            br.close();
            br = null;
            bw.close();
            bw = null;
            
            // Copies the file named filepath plus table slot 8 over filepath; the boolean is
            // passed straight to FileUtil.copyFile.
            FileUtil.copyFile(filepath+strings[8], filepath, true);
            
        } catch (Exception e)
        {
            // Any failure, a bad regex included, becomes a plain Exception whose text is table
            // slot 7, the path and the original message; the original exception is not attached as
            // its cause.
            throw new Exception (strings[7] + filepath + " " + e.getMessage());
        }
        finally
        {
            if (br != null)
            {
                br.close();
                br = null;
            }
            if (bw != null)
            {
                bw.close();
                bw = null;
            }
        }
    }
    
    /**
     * Changes the entry in the caller's own map; a null map or an absent key leaves everything as
     * it was.
     */
    public static void encryptKey(Map<String, String> map, String key, Cryptographer c) {
    	if (map != null && map.containsKey(key)) {
    		String pwd = map.get(key);
    		try {
				String encPwd = c.encrypt(pwd);
				map.put(key, encPwd);
			} catch (Exception e) {
				// the value is left unchanged on failure
			}
    	}
    }
    
    /**
     * Has the same guards as encryptKey; since a value that cannot be decrypted stays as stored,
     * the map alone does not show whether decryption happened.
     */
    public static void decryptKey(Map<String, String> map, String key, Cryptographer c) {
    	if (map != null && map.containsKey(key)) {
    		String pwd = map.get(key);
    		try {
				String decPwd = c.decrypt(pwd);
				map.put(key, decPwd);
			} catch (Exception e) {
				// the value is left unchanged on failure
			}
    	}
    }
    
    /**
     * This method is used to split the jdbcURLs into servers.
     * @param jdbcURL The jdbc URL.
	 * @return The list of jdbc URL's which should be part of the connection properties.
     */
	public static List<String> splitJDBCUrlsIntoServers(String jdbcURL) {
		// A null jdbcURL throws NullPointerException at the contains call below.
		List<String> jdbcURLList = new ArrayList<String>();
		
		// The URL is split only when it contains table slot 0; otherwise the list holds the URL
		// unchanged.
		if (jdbcURL.contains("") && jdbcURL.contains(strings[0])) {
			// The prefix is everything before the first occurrence of slot 2; if slot 2 is absent,
			// indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
			int firstlbrackets =jdbcURL.indexOf(strings[2]);
			String firstjdbcURL = jdbcURL.substring(0, firstlbrackets);
			String servers = jdbcURL.substring(firstlbrackets+2,jdbcURL.indexOf("", firstlbrackets+3));
			String lastjdbcURL = jdbcURL.substring(jdbcURL.indexOf("", firstlbrackets+3));
			String[] serversList = servers.split("");
			for (String server : serversList) {
				// Each server is trimmed and rebuilt as prefix, table slot 1, server, then the
				// remaining tail, giving one entry per server in the given order.
				jdbcURLList.add(firstjdbcURL+strings[1] + server.trim() +lastjdbcURL);
			}
			return jdbcURLList;
		}else{
			jdbcURLList.add(jdbcURL);
		}
		return jdbcURLList;
	}
	

}
