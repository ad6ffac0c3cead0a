/*
 * Holds one cached entry: a source string, a label, two counters, a level, the time it was saved
 * and an enabled flag. isFresh judges the entry's age against ChatText.nowMillis.
 */
package app.data;

import app.cache.ChatText;

public class CachedValue {
   public String url;
   public String label;
   public int count;
   public int total;
   public int level;
   public long timestamp;
   public boolean enabled;

   /**
    * An empty entry starts enabled, with a timestamp of 0.
    */
   public CachedValue() {
      this.url = "";
      this.label = "";
      this.count = 0;
      this.total = 0;
      this.level = 0;
      this.timestamp = 0L;
      this.enabled = true;
   }

   public CachedValue(String url, String label, int count, int total, int level, long timestamp, boolean enabled) {
      this.url = url;
      this.label = label;
      this.count = count;
      this.total = total;
      this.level = level;
      this.timestamp = timestamp;
      this.enabled = enabled;
   }

   // true while the value is younger than 25 minutes
   public boolean isFresh() {
      boolean fresh;
      // The comparison is strict, so an age of exactly 1,500,000 ms counts as stale and an age of
      // 1,499,999 ms counts as fresh.
      if (ChatText.nowMillis() - this.timestamp < 1500000L) {
         fresh = true;
      } else {
         fresh = false;
      }

      return fresh;
   }
}
