package com.welvivio.util.string;

import com.welvivio.util.script.Scriptable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import javax.activation.MimetypesFileTypeMap;

public class DRStringUtil
{
  
  private static final String IPADDRESS_PATTERN = 
      "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
      "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
      "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
      "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

  
  
  /**
   * Gets a string and a delimiter (can be a 
   * regular expression) and remove substring 
   * (if found in string) after the first occurrence of the deliminator
   * @param string
   * @param delimiter The regex to split by
   * @param remove The string that you want to remove if found after the delimited string
   * @return 
   */
  public static String removeFromFirstDelimitedWith(String string,
      String delimiter, String remove)
  {
    // The delimiter is a regular expression, so characters such as '.' or '|' must be escaped. The
    // input needs at least one match with text after it, or parts[1] does not exist. Only the
    // piece after the first match is kept and lowercased: ("A=Bx=C", "=", "x") gives "b".
    String[] parts = string.split(delimiter);
    String result = parts[1].replace(remove, "");
    return result.toLowerCase();
  }
  
  /**
   * Gets a string and replace all variables
   * encapsulated by % with their values.
   * For example: %targetdir% will be replaced with the value of targetdir
   * @param original
   * @param scriptable
   * @return 
   */
  public static String replaceVariablesWithScriptable(String original, Scriptable scriptable)
  {
    return replaceVariablesWithScriptable(original, "%", scriptable);
  }

  
  /**
   * Gets a string and replace all variables
   * encapsulated by some string with their values.
   * For example: %targetdir% will be replaced with the value of targetdir
   * @param original
   * @param markerSplitter
   * @param scriptable
   * @return 
   */
  public static String replaceVariablesWithScriptable(String original, String markerSplitter, Scriptable scriptable)
  {
    String result = original;
    Map<String, String> variables = scriptable.getVariables();
    for (String var : variables.keySet())
    {
      // Keys are applied in the map's iteration order, and String.replace treats both marker and
      // value literally. A value that itself contains another marked name may be replaced again by
      // a later key. Names with no entry stay in the text. Every value must be non-null, because
      // String.replace rejects null.
      result = result.replace(markerSplitter + var + markerSplitter, variables.get(var));
    }
    return result;
  }
  
  /**
   * parse quoted sections, callback for use and an option to update the 
   * quoted section chars as you go. (sends char by char)
   * @param str
   * @param quoted
   * @return 
   */
  public static String parseStringForQuotedSections(String str, AllQuotedSection quoted)
  {
    String result = str;
    // Text with no '"' comes back unchanged and no callback fires. The quote characters themselves
    // are dropped from the result: a"bc"d becomes abcd, with beginQuoted, inQuoted('b'),
    // inQuoted('c') and endQuoted called in that order. An unmatched quote leaves the rest of the
    // text quoted, and endQuoted is then never called.
    if (str.contains("\""))
    {
      boolean isQuoted = false;
      result = "";
      for (int i = 0; i < str.length(); i++)
      {
        char letter = str.charAt(i);
        if (letter == '\"')
        {
          isQuoted = !isQuoted;
          if (isQuoted)
          {
            quoted.beginQuoted();
          }
          else
          {
            quoted.endQuoted();
          }
        }
        else
        {
          if (isQuoted)
          {
            letter = quoted.inQuoted(letter);
          }
          result += letter;
        }
      }
    }
    return result;
  }

  /**
   * 
   * parse quoted sections, callback for use and an option to update the 
   * quoted section chars as you go.
   * @param str
   * @param quoted
   * @return 
   */
  public static String parseStringForQuotedSections(String str, QuotedSection quoted)
  {
    String result = str;
    // Works the same as the overload above, without the begin and end callbacks. Quote characters
    // are removed, and only characters between quote pairs pass through inQuoted.
    if (str.contains("\""))
    {
      boolean isQuoted = false;
      result = "";
      for (int i = 0; i < str.length(); i++)
      {
        char letter = str.charAt(i);
        if (letter == '\"')
        {
          isQuoted = !isQuoted;
        }
        else
        {
          if (isQuoted)
          {
            letter = quoted.inQuoted(letter);
          }
          result += letter;
        }
      }
    }
    return result;
  }
  
  
  /**
   * Convert a path to a unix compliant path string
   * @param path
   * @return 
   */
  public static String convertPathToUnixStyle(String path)
  {
    // Only backslashes are swapped. Surrounding whitespace is trimmed after the swap.
    return path.replace("\\", "/").trim();
  }
  
  
  /**
   * Convert a path to a unix compliant path string
   * @param path
   * @return 
   */
  public static String convertPathToUnixStyleSlashEnd(String path)
  {
    String result = convertPathToUnixStyle(path);
    // An empty path becomes "/".
    if (!result.endsWith("/"))
    {
      result += "/";
    }
    return result;
  }
  
  public static void printMap(Map<String, String> myMap)
  {
    // A null or empty map prints nothing.
    if (myMap != null && myMap.size() > 0)
    {
      for (String key : myMap.keySet())
      {
        System.out.println(key + ": " + myMap.get(key));
      }
    }
  }

  public static String getUuid()
  {
    // The result is the 36-character hyphenated form in upper case.
    return UUID.randomUUID().toString().toUpperCase();
    
  }
  
  
  
  /**
   * Cleans string from any posibile path and forbbiden chars
   * @param field
   * @return 
   */
  public static String cleanFileName(String field)
  {
    String result = field;
    // A null name is returned as null.
    if (field != null)
    {
      // remove a path if exists
      if (result.lastIndexOf("/") > -1)
      {
        result = result.substring(result.lastIndexOf("/"));
      }
      result = result.replace("..", "").replace("/", "").replace("\\", "");
    }
    return result;
  }
  
  
  
  /**
   * Decode URL value
   * @param field
   * @return 
   */
  public static String decodeURLArgument(String field)
  {
    String result = null;
    try
    {
      // URLDecoder turns '+' into a space. It throws IllegalArgumentException on a malformed
      // %-escape, and this method does not catch that.
      result = URLDecoder.decode(field, StandardCharsets.UTF_8.toString());
    }
    catch (UnsupportedEncodingException ex)
    {
      ex.printStackTrace();
    }
    return result;
  }
  
  /**
   * Encode URL value
   * @param field
   * @return 
   */
  public static String encodeURLArgument(String field)
  {
    String result = null;
    try
    {
      result = URLEncoder.encode(field, StandardCharsets.UTF_8.toString());
    }
    catch (UnsupportedEncodingException ex)
    {
      ex.printStackTrace();
    }
    return result;
  }
  
  
  
  /**
   * Get query arguments options formatted as a map
   * @param query The http query as String. For example: a=b&b=c&d=4
   * @return 
   */
  public static Map<String, String> getHTTPQueryOptions(String query)
  {
    Map<String, String> result = new HashMap<String, String>();
    if (query != null && query.contains("="))
    {
      String[] options = query.split("&");
      for (String o : options)
      {
        if (o.contains("="))
        {
          // Only the text between the first and second '=' is kept, so "a=b=c" maps a to "b". "a="
          // splits into a single element and is skipped. Keys are not decoded, and a repeated key
          // keeps its last value.
          String[] keyVal = o.split("=");
          if (keyVal != null && keyVal.length > 1)
          {
            result.put(keyVal[0], decodeURLArgument(keyVal[1]));
          }
        }
      }
    }
    return result;
  }
  
  /**
   * Get values as unique lines map, with lower cased key
   * @param lines
   * @return 
   */
  public static Map<String, String> asUniqueLines(String[] lines)
  {
    Map<String, String> result = new LinkedHashMap<String, String>();
    if (lines != null)
    {
      for (String s : lines)
      {
        if (s != null && s.trim().length() > 0)
        {
          // The key is trimmed and lowercased, while the value is the untrimmed original line. ["
          // Foo", "foo "] gives {"foo": "foo "}. A later duplicate replaces the value but keeps
          // the first line's position.
          result.put(s.trim().toLowerCase(), s);
        }
      }
    }
    return result;
  }
  
  
  
  /**
   * Get end of string from last splitter
   * @param str
   * @param splitter
   * @return 
   */
  public static String endOfString(String str, String splitter)
  {
    return endOfString(str, splitter, false);
  }
  
  
  
  /**
   * Get end of string from last splitter
   * @param str
   * @param splitter
   * @param keepSplitter
   * @return 
   */
  public static String endOfString(String str, String splitter, boolean keepSplitter)
  {
    String result = null;
    if (str != null && str.contains(splitter))
    {
      int place = str.lastIndexOf(splitter);
      // A splitter at the very end yields null, as do a null string and a missing splitter. For
      // ("a/b/c.txt", "/") the result is "c.txt", or "/c.txt" with keepSplitter.
      if (place > -1 && str.length() > place + 1)
      {
        if (keepSplitter)
        {
          result = str.substring(place);
        }
        else
        {
          result = str.substring(place + 1);
        }
      }
    }
    return result;
  }
  
  
  
  /**
   * Guess the mime type for a given url
   * @param url full url of file. For examle: http://google.com/index.html
   * @return If no valid mime file extention found, will return null
   */
  public static String guessMimeType(final String url) 
  {
    String type = null;
    if (url != null)
    {
      try
      {
        // Three lookups run in order: the JDK's name table, then the installed file type
        // detectors, then the activation map. Any exception along the way yields null. A URL with
        // no '/' or ending in '/' also yields null.
        String file = DRStringUtil.endOfString(url, "/");
        if (file != null)
        {
          type = URLConnection.guessContentTypeFromName(file);
          if (type == null)
          {
            File fileAsFile = new File(file);
            type = Files.probeContentType(fileAsFile.toPath());
            if (type == null)
            {
              type = MimetypesFileTypeMap.getDefaultFileTypeMap().getContentType(file);
            }
          }
        }
      }
      catch (Exception ex)
      {
        type = null;
      }
    }
    return type;
  }
  
  
  public static String readFileToString(File file)
  {
    String result = "";
    if (file != null && file.exists())
    {
      BufferedReader reader = null;
      try
      {
        // FileReader uses the platform default charset.
        reader = new BufferedReader(new FileReader(file));
        if (reader != null)
        {
          String line;
          while ((line = reader.readLine()) != null)
          {
            try
            {
              // Every line, the last one included, gets "\n" appended. CRLF line endings come out
              // as "\n". A missing or null file gives "".
              result += line;
              result += "\n";
            }
            catch (Exception ex) {}
          }
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
      finally
      {
        try
        {
          if (reader != null)
          {
            reader.close();
          }
        }
        catch (Exception ex) {}
      }
    }
    return result;
  }
  
  
  /**
   * Read system property value as properties object
   * @param systemProperty
   * @return
   * @throws FileNotFoundException
   * @throws IllegalArgumentException 
   */
  public static Properties readSystemToProperties(String systemProperty) throws FileNotFoundException, IllegalArgumentException
  {
    String filePath = System.getProperty(systemProperty);
    Properties result = null;
    // An unset property gives null. A set property that names a missing file throws
    // FileNotFoundException.
    if (filePath != null)
    {
      result = readFileToProperties(new File(filePath));
    }
    return result;
  }
  
  
  
  /**
   * Read file to properties object
   * @param filePath
   * @return
   * @throws FileNotFoundException
   * @throws IllegalArgumentException 
   */
  public static Properties readFileToProperties(String filePath) throws FileNotFoundException, IllegalArgumentException
  {
    return readFileToProperties(new File(filePath));
  }
  
  
  /**
   * Read file to properties object
   * @param file
   * @return
   * @throws FileNotFoundException
   * @throws IllegalArgumentException 
   */
  public static Properties readFileToProperties(File file) throws FileNotFoundException, IllegalArgumentException
  {
    // A null file throws IllegalArgumentException, and a missing file throws
    // FileNotFoundException. Read errors are only printed, and the properties loaded so far
    // (possibly none) are returned. Properties.load(InputStream) reads ISO-8859-1.
    Properties result = new Properties();
    if (file != null)
    {
      if (file.exists())
      {
        FileInputStream inputStream = null;
        try
        {
          if (file != null && file.exists())
          {
            inputStream = new FileInputStream(file);
            if (inputStream != null)
            {
              try
              {
                result.load(inputStream);
              }
              finally
              {
                if (inputStream != null)
                {
                  inputStream.close();
                }
              }
            }
          }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }
      }
      else
      {
        throw new FileNotFoundException();
      }
    }
    else
    {
      throw new IllegalArgumentException();
    }
    return result;
  }
  
  
  
  
  
  
  /**
   * Pad a string with leading characters
   * @param original
   * @param character
   * @param size
   * @return 
   */
  public static String pad(int original, Character character, int size)
  {
    return pad(original + "", character, size);
  }
  
  
  /**
   * Pad a string with leading characters
   * @param original
   * @param character
   * @param size
   * @return 
   */
  public static String pad(String original, Character character, int size)
  {
    String result = "";
    if (size < original.length())
    {
      original = original.substring(original.length() - size);
    }
    if (original != null)
    {
      for (int i=0; i<size; i++)
      {
        // The loop emits size minus length pad characters, then appends the original. pad(7, '0',
        // 2) gives "07", and pad(45, '0', 3) gives "045".
        if (i > (size-(original.length())-1))
        {
          return result + original;
        }
        result += character;
      }
    }
    return result;
  }
  
  
  public static String getNowShort()
  {
    return getNowShort(TimeZone.getDefault().getID());
  }
  
  public static String getNowShort(String timeZone)
  {
    return getNowAsString(timeZone, false);
  }
  
  public static String getNowLong()
  {
    return getNowAsString(TimeZone.getDefault().getID(), true);
  }
  
  public static String getNowLong(String timeZone)
  {
    return getNowAsString(timeZone, true);
  }
  
  /**
   * Get the current time as yyyyMMdd_HHmmss, with milliseconds appended when isLong
   * @return 
   */
  public static String getNowAsString(String timeZone, boolean isLong)
  {
    String result = "";
    // TimeZone.getTimeZone falls back to GMT for an unknown ID instead of failing.
    Calendar calender = GregorianCalendar.getInstance(TimeZone.getTimeZone(timeZone));
    if (calender != null)
    {
      int year = calender.get(Calendar.YEAR);
      int month = calender.get(Calendar.MONTH);
      int day = calender.get(Calendar.DAY_OF_MONTH);
      int hour = calender.get(Calendar.HOUR_OF_DAY);
      int minute = calender.get(Calendar.MINUTE);
      int second = calender.get(Calendar.SECOND);
      int milliSecond = calender.get(Calendar.MILLISECOND);
      
      // The fields are fixed width: 4+2+2, then "_", then 2+2+2. That makes 15 characters, or 18
      // with the 3-digit milliseconds.
      result += pad(year, '0', 4);
      // Calendar.MONTH is zero-based, so January is 0 and is printed as "01".
      result += pad(month+1, '0', 2);
      result += pad(day, '0', 2);
      result += "_";
      result += pad(hour, '0', 2);
      result += pad(minute, '0', 2);
      result += pad(second, '0', 2);
      if (isLong)
      {
        result += pad(milliSecond, '0', 3);
      }
    }
    return result;
  }

  /**
   * inQuoted is called once per character inside a quote pair. The character it returns replaces
   * the original in the result.
   */
  public static interface QuotedSection
  {
    /**
     * When in quoted, update the letter
     * @param letter
     * @return 
     */
    public char inQuoted(char letter);
  }
  
  /**
   * beginQuoted fires on each opening quote and endQuoted on each closing quote. Neither fires for
   * text that has no quotes at all.
   */
  public static interface AllQuotedSection extends QuotedSection
  {
    public void beginQuoted();
    public void endQuoted();
  }

}
