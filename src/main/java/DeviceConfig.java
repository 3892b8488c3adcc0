/*
 * Reads a text resource of comma-separated lines once at startup and turns selected fields into
 * static settings that the rest of the program reads. init must run before those fields are used.
 * It fills a table keyed by each line's leading number, calls loadConfig to copy fields out of
 * that table, and then drops the table. After that the lookup helpers return false, null or -999.
 * Field reads go through a one-line cache of the last looked-up record.
 */
import java.io.InputStream;
import java.util.Hashtable;

public final class DeviceConfig {
   /**
    * cachedKey and cachedValue hold the last line fetched, so several field reads of one key need
    * a single table lookup; -1 marks an empty cache.
    */
   private static int cachedKey = -1;
   private static String cachedValue;
   private static Hashtable records;
   static boolean pauseOnFrameGap;
   static int frameGapLimit;
   static boolean hasScreenSize;
   static int configuredWidth;
   static int configuredHeight;
   static boolean hasKeyMapping;
   /**
    * There are 19 rows of two numbers, filled from fields 1 to 19 of record 41, each field split
    * at a colon; -999 marks a missing or non-numeric half.
    */
   static int[][] keyMapping = new int[19][2];
   public static boolean hasVolume;
   public static int volumeLevel;
   public static boolean deallocateOnStop;
   public static boolean closeOnStop;
   static boolean orientationLocked;
   static boolean landscapeOnly;
   static boolean portraitOnly;
   static boolean halfSize;

   /**
    * A record counts as present only when its line exists and field 0, its own key text, is
    * non-empty after trimming.
    */
   private static boolean hasRecord(int key) {
      if (records == null) {
         return false;
      }
      String value;
      if ((value = getRecordField(key, 0)) != null) {
         if (value.equals("")) {
            return false;
         }
         return true;
      }
      return false;
   }

   /**
    * -999 stands for a missing table, line or field, or an empty field. A non-numeric field throws
    * NumberFormatException, which reaches the catch in init and makes it return false.
    */
   private static int getRecordInt(int key, int index) {
      if (records == null) {
         return -999;
      }
      String value;
      if ((value = getRecordField(key, index)) != null) {
         if (value.equals("")) {
            return -999;
         }
         return Integer.valueOf(value);
      }
      return -999;
   }

   private static String getRecordField(int key, int index) {
      if (records == null) {
         return null;
      }
      if (cachedKey != key) {
         if ((cachedValue = (String) records.get(new Integer(key))) == null) {
            cachedKey = -1;
            return null;
         }
         cachedKey = key;
      }
      return splitField(cachedValue, index, ',');
   }

   /**
    * Skips index separators, then returns the trimmed text up to the next separator or the end, or
    * null when there are fewer than index separators. For example, with "21, 240, 320" and index
    * 2, the loop finds the commas at 2 and 7, and the result is " 320" trimmed to "320".
    */
   private static String splitField(String text, int index, char separator) {
      if (text == null) {
         return null;
      }
      int start = -1;
      for (int i = 0; i < index; i++) {
         if ((start = text.indexOf(separator, start + 1)) == -1) {
            return null;
         }
      }
      int end;
      if ((end = text.indexOf(separator, start + 1)) == -1) {
         return text.substring(start + 1).trim();
      }
      return text.substring(start + 1, end).trim();
   }

   private static void loadConfig() {
      hasRecord(1);
      hasRecord(3);
      pauseOnFrameGap = hasRecord(11);
      frameGapLimit = getRecordInt(11, 1);
      hasScreenSize = hasRecord(21);
      configuredWidth = getRecordInt(21, 1);
      configuredHeight = getRecordInt(21, 2);
      if (hasKeyMapping = hasRecord(41)) {
         for (int i = 0; i < 19; i++) {
            String entry;
            // When field i+1 is missing, entry is null, splitField returns null, and
            // parseInt(null) throws NumberFormatException, so both halves become -999.
            String low = splitField(entry = getRecordField(41, i + 1), 0, ':');

            try {
               keyMapping[i][0] = Integer.parseInt(low);
            } catch (NumberFormatException e) {
               keyMapping[i][0] = -999;
            }

            String high = splitField(entry, 1, ':');

            try {
               keyMapping[i][1] = Integer.parseInt(high);
            } catch (NumberFormatException e) {
               keyMapping[i][1] = -999;
            }
         }
      }

      hasRecord(61);
      hasRecord(68);
      hasVolume = hasRecord(74);
      volumeLevel = getRecordInt(74, 1);
      deallocateOnStop = hasRecord(79);
      closeOnStop = hasRecord(80);
      hasRecord(102);
      orientationLocked = hasRecord(131);
      // Field 1 of record 131 picks the orientation: 1 sets landscapeOnly, 2 sets portraitOnly,
      // and any other value sets neither.
      landscapeOnly = getRecordInt(131, 1) == 1;
      portraitOnly = getRecordInt(131, 1) == 2;
      hasRecord(231);
      hasRecord(236);
      halfSize = hasRecord(232);
   }

   /**
    * Returns false when the resource is absent or anything throws while reading or parsing, and
    * true once loadConfig has run.
    */
   static boolean init() {
      String path = "/boxal.inf";
      try {
         InputStream stream;
         if ((stream = path.getClass().getResourceAsStream(path)) == null) {
            System.out.println("no stream");
            return false;
         } else {
            try {
               StringBuffer buffer = new StringBuffer();
               records = new Hashtable();
               int read;
               // The end of the stream ends the last line as a newline would.
               while ((read = stream.read()) != -1 || buffer.length() > 0) {
                  char ch;
                  if ((ch = (char) read) == '\n' || read == -1) {
                     String line;
                     int comma;
                     if ((comma = (line = buffer.toString()).indexOf(',')) == -1) {
                        // A line with no comma is all key, less any trailing carriage return.
                        comma = line.trim().length();
                     }

                     // each line is keyed by its leading number; a blank line is passed over
                     if (comma > 0) {
                        records.put(new Integer(Integer.parseInt(line.substring(0, comma))), line);
                     }
                     buffer.delete(0, buffer.length());
                     continue;
                  }
                  buffer.append(ch);
               }

               stream.close();
               loadConfig();
               // The table is released once the settings are copied, so later lookups fall back to
               // their defaults.
               records = null;
               return true;
            } catch (Throwable e) {
               System.out.println(e.toString());
               stream.close();
               return false;
            }
         }
      } catch (Throwable e) {
         System.out.println(e.toString());
         return false;
      }
   }
}
