/*
 * Holds a channel's name, description and image string, each empty by default, and formats them as
 * one labelled line of text.
 */
package app.data;

public class ChannelInfo {
   public String description;
   public String image;
   public String name;

   public ChannelInfo() {
      this.name = "";
      this.description = "";
      this.image = "";
   }

   /**
    * The arguments come in name, description, image order, which differs from the order the fields
    * are declared.
    */
   public ChannelInfo(String name, String description, String image) {
      this.name = name;
      this.description = description;
      this.image = image;
   }

   @Override
   public String toString() {
      return String.format("Name: %s, Description: %s, Image: %s", this.name, this.description, this.image);
   }
}
