/*
 * Pairs a name with a TopicCategory; a new entry has an empty name and the General category.
 */
package app.data;

import app.model.TopicCategory;

public class CategoryEntry {
   public String name;
   public TopicCategory category;

   public CategoryEntry() {
      this.name = "";
      this.category = TopicCategory.General;
   }

   public CategoryEntry(String name, TopicCategory category) {
      this.name = name;
      this.category = category;
   }

   @Override
   public String toString() {
      // The category is printed under the label Description.
      return String.format("Name: %s, Description: %s", this.name, this.category.toString());
   }
}
