/*
 * Holds one user's profile for display and storage. Defaults are set in the no-argument
 * constructor, and every other constructor calls it first, so any field a constructor does not set
 * keeps its default. Two helpers turn numeric levels into display text: privacyLabel for
 * privacyLevel and trustMark for trustLevel.
 */
package app.data;

import android.graphics.Bitmap;
import app.model.AgeRange;
import app.model.GenderFilter;
import app.model.Region2;
import app.model.UserRelation;
import app.model.ZodiacSign;

public class UserProfile extends storage.Persistable {
   public String displayName;
   public String username;
   public int point;
   public long achievements;
   public UserRelation contactStatus;
   public int friendCount;
   public Bitmap image;
   public String aboutMe;
   public long lastSeen;
   public boolean visible;
   public AgeRange ageFilter;
   public GenderFilter genderFilter;
   public ZodiacSign visibility;
   public String statusText;
   public Region2 friendFilter;
   public int rank;
   public int trustLevel;
   public int reportCount;
   public int inviteLimit;
   public int privacyLevel;
   public int ratingLevel;

   /**
    * The numeric levels start at -1, which privacyLabel shows as N/A and trustMark shows as --.
    * point starts at 100 and inviteLimit at 2.
    */
   public UserProfile() {
      this.displayName = "";
      this.username = "";
      this.point = 100;
      this.achievements = 0L;
      this.contactStatus = UserRelation.Stranger;
      this.friendCount = 0;
      this.image = null;
      this.aboutMe = "";
      this.lastSeen = 0L;
      this.visible = true;
      this.ageFilter = AgeRange.All;
      this.genderFilter = GenderFilter.All;
      this.visibility = ZodiacSign.NONE;
      this.statusText = "";
      this.friendFilter = Region2.NONE;
      this.rank = -1;
      this.trustLevel = -1;
      this.reportCount = -1;
      this.inviteLimit = 2;
      this.privacyLevel = -1;
      this.ratingLevel = -1;
   }

   public UserProfile(String username, UserRelation contactStatus) {
      this();
      this.contactStatus = contactStatus;
      this.username = username;
   }

   /**
    * The parameter order differs from the field order: genderFilter comes before ageFilter, and
    * friendFilter before visibility. rank, trustLevel, reportCount, inviteLimit, privacyLevel and
    * ratingLevel keep their defaults.
    */
   public UserProfile(String displayName, String username, int point, long achievements, int friendCount, UserRelation contactStatus, String aboutMe, long lastSeen, boolean visible, GenderFilter genderFilter, AgeRange ageFilter, Region2 friendFilter, ZodiacSign visibility, String statusText) {
      this();
      this.displayName = displayName;
      this.username = username;
      this.point = point;
      this.achievements = achievements;
      this.friendCount = friendCount;
      this.contactStatus = contactStatus;
      this.image = null;
      this.aboutMe = aboutMe;
      this.lastSeen = lastSeen;
      this.visible = visible;
      this.genderFilter = genderFilter;
      this.ageFilter = ageFilter;
      this.friendFilter = friendFilter;
      this.visibility = visibility;
      this.statusText = statusText;
   }

   public UserProfile(String displayName, String username, int point, UserRelation contactStatus, long lastSeen, boolean visible) {
      this();
      this.displayName = displayName;
      this.contactStatus = contactStatus;
      this.username = username;
      this.point = point;
      this.lastSeen = lastSeen;
      this.visible = visible;
   }

   /**
    * Sets only the display name, username and relation; every other field keeps its default.
    */
   public UserProfile(String displayName, String username, UserRelation contactStatus) {
      this();
      this.displayName = displayName;
      this.contactStatus = contactStatus;
      this.username = username;
   }

   /**
    * Maps privacyLevel 0, 1 and 2 to Private, Friends and Public; any other value, including the
    * default -1, gives N/A.
    */
   public String privacyLabel() {
      int level = this.privacyLevel;
      String label;
      if (level != 0) {
         if (level != 1) {
            if (level != 2) {
               label = "N/A";
            } else {
               label = "Public";
            }
         } else {
            label = "Friends";
         }
      } else {
         label = "Private";
      }

      return label;
   }

   @Override
   public String toString() {
      // contactStatus.toString() is called directly, so contactStatus must be non-null here; image
      // is formatted through %s.
      return String.format("DisplayName: %s, Username: %s, Point: %s, Achievements: %s, FriendCount: %s, ContactStatus: %s, AboutMe: %s, Image: %s", this.displayName, this.username, this.point, this.achievements, this.friendCount, this.contactStatus.toString(), this.aboutMe, this.image);
   }

   // -5 shows a warning sign, unknown levels show "--"
   public String trustMark() {
      String mark;
      int level;
      // Level 1 gives ✓, levels 2 and 3 break out of label32 to ✓✓, level 4 gives ✓✓+ and level 5
      // gives ✓✓✓.
      label32: {
         level = this.trustLevel;
         if (level != -5) {
            if (level != 1) {
               if (level == 2 || level == 3) {
                  break label32;
               }

               if (level == 4) {
                  return "✓✓+";
               }

               if (level == 5) {
                  return "✓✓✓";
               }
               return "--";
            }

            mark = "✓";
         } else {
            mark = "⚠";
         }

         return mark;
      }

      // Reached only through the break for levels 2 and 3.
      mark = "✓✓";
      return mark;
   }
}
