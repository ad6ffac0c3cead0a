/*
 * A Post that also carries a per-choice vote map and a second vote counter, with a copy method and
 * a method that totals the votes.
 */
package app.data;

import app.model.MessageKind;
import java.util.HashMap;

public class Poll extends Post {
   public int votes2;
   public HashMap<Integer, Integer> choiceVotes;

   public Poll() {
      this.votes2 = 0;
      this.choiceVotes = new HashMap<>();
   }

   public Poll(String author, String summary, MessageKind mediaType, String body, long timestamp, int votes2, int flags, HashMap<Integer, Integer> choiceVotes) {
      this();
      // The author argument is stored in postId.
      this.postId = author;
      this.summary = summary;
      this.mediaType = mediaType;
      this.body = body;
      this.flags = flags;
      this.timestamp = timestamp;
      this.votes2 = votes2;
      this.choiceVotes = choiceVotes;
   }

   public void copyFrom(Poll other) {
      super.copyFromPost(other);
      this.votes2 = other.votes2;
      // Assigns the same map object, so both polls share one vote map and see each other's changes
      // to it.
      this.choiceVotes = other.choiceVotes;
   }

   // negative counts are ignored
   public int totalVotes() {
      int total = 0;

      for(Integer count : this.choiceVotes.values()) {
         // For example, {1: 3, 2: -1, 3: 2} sums as 3 + 0 + 2 = 5.
         total += Math.max(0, count);
      }

      return total;
   }
}
