/*
 * Enumerates zodiac signs with NONE first, giving each sign a symbol label, its date span, a text
 * description and a web page address, and storing it as an integer by ordinal. Signs run in
 * calendar order starting from Aquarius, so their ordinals are 1 to 12 and 0 is NONE. Every
 * display method answers NONE with a fixed fallback rather than throwing, and the converter maps
 * null to NONE.
 */
package app.model;

import converter.TypeConverter;

public enum ZodiacSign {
  /**
   * NONE must stay at ordinal 0, since the converter encodes null as 0 and decodes null to index
   * 0.
   */
  NONE,

  Aquarius,
  Pisces,

  Aries,
  Taurus,
  Gemini,

  Cancer,
  Leo,
  Virgo,

  Libra,
  Scorpio,
  Sagittarius,

  Capricorn;

  /**
   * Returns the sign's symbol, a space and its name, such as the Leo symbol followed by Leo; NONE
   * passes every check and reaches the final N/A.
   */
  @Override
  public String toString() {
    if (this == Aquarius) return "♒ Aquarius";
    if (this == Pisces) return "♓ Pisces";
    if (this == Aries) return "♈ Aries";
    if (this == Taurus) return "♉ Taurus";
    if (this == Gemini) return "♊ Gemini";
    if (this == Cancer) return "♋ Cancer";
    if (this == Leo) return "♌ Leo";
    if (this == Virgo) return "♍ Virgo";
    if (this == Libra) return "♎ Libra";
    if (this == Scorpio) return "♏ Scorpio";
    if (this == Sagittarius) return "♐ Sagittarius";
    if (this == Capricorn) return "♑ Capricorn";
    return "N/A";
  }

  /**
   * Like toString but with no space after the symbol and with the inclusive date span in
   * parentheses.
   */
  public String getDateRange() {
    // NONE is tested explicitly here, unlike toString, yet both end in the same N/A text; the
    // final return is reached only by a constant with no line below.
    if (this == NONE) return "N/A";
    if (this == Aquarius) return "♒Aquarius (January 20 – February 18)";
    if (this == Pisces) return "♓Pisces (February 19 – March 20)";
    if (this == Aries) return "♈Aries (March 21 – April 19)";
    if (this == Taurus) return "♉Taurus (April 20 – May 20)";
    if (this == Gemini) return "♊Gemini (May 21 – June 21)";
    if (this == Cancer) return "♋Cancer (June 22 – July 22)";
    if (this == Leo) return "♌Leo (July 23 – August 22)";
    if (this == Virgo) return "♍Virgo (August 23 – September 22)";
    if (this == Libra) return "♎Libra (September 23 – October 22)";
    if (this == Scorpio) return "♏Scorpio (October 23 – November 22)";
    if (this == Sagittarius) return "♐Sagittarius (November 23 – December 21)";
    // Capricorn's span runs from December into January, the only range that crosses the year
    // boundary.
    if (this == Capricorn) return "♑Capricorn (December 22 – January 19)";
    return "N/A";
  }

  /**
   * Returns a fixed paragraph for each sign; NONE falls to the default and gets N/A.
   */
  public String getDescription() {
    switch (this) {
      case Aquarius:
        return "Aquarius – the Water-Bearer. Aquarians are visionaries, progressive souls who love to spend time thinking about how things can be better. Aquarians are also known for their cleverness and dry wit, which may be surprising in spite of their cool and collected exterior.";
      case Pisces:
        return "Pisces - the Two Fishes. Pisces are sensitive seekers who have the potential to bring a soulful, healing energy to their relationships and communities. Naturally compassionate and empathic, Pisces are wired to offer spiritual and artistic gifts to the world.";
      case Aries:
        return "Aries - The Ram. Aries may feel the fear, but has learned to act anyway, always striving to overcome limiting beliefs and self-doubt. Although very individualistic, these folks can also be very loyal, treating friends as fellow warriors that they feel bonded to in life's challenges.";
      case Taurus:
        return "Taurus – the Bull. Taurus can be counted on to stabilize, sustain, and preserve what they value, be that their work or their relationships. Though Taurus love receiving, giving gifts is a favorite activity for the sweet and sentimental Bull.";
      case Gemini:
        return "Gemini - the Twins. Geminis are bright, quick-witted, very talkative, and the proverbial life of the party. Born with a curious and playful mind, Gemini find it easy to feel engaged with the world around them.";
      case Cancer:
        return  "Cancer - the Crab. Cancer takes leadership in the roles of being a nurturer, host, protector, and caretaker. Those born with the sign of the Crab are focused on forming and maintaining family ties. They are naturally empathic, sentimental, and home-loving.";
      case Leo:
        return "Leo - the Lion. Leos are an ambitious lot, and their strength of purpose allows them to accomplish a great deal. They are also supremely talented and have a flair for the dramatic. Warmth and enthusiasm keeps them at the center of attention.";
      case Virgo:
        return "Virgo - the Virgin. Virgos are great at dedicating themselves to projects and relationships that need some care, healing and tending. The sense of duty borne by these folks is considerable, and it ensures that they will always work for the greater good.";
      case Libra:
        return "Libra - the Scales. Libra is usually quick to forgive and eager to smooth out differences so that everyone can get back to enjoying the finer aspects of life. For a Libra, everything is better if it's done as a pair.";
      case Scorpio:
        return "Scorpio - the Scorpion. Scorpions tend to be magnetic, highly sensitive, intuitive, creative, and secretive at times. The curiosity of Scorpios is immeasurable, they love to probe and know how to get to the bottom of things.";
      case Sagittarius:
        return "Sagittarius - the Archer. Sagittarius often enjoy expanding their minds by seeking out new perspectives and experiences. Knowledge is key to Sagittarius, what they want most is to know the meaning of life.";
      case Capricorn:
        return "Capricorn - the Sea-Goat. Capricorns are great at being determined, consistent, reliable and can conquer the loftiest goals one step at a time. They often over-deliver on their promises and take their honor and public reputation very seriously.";
      default:
        return "N/A";
    }
  }

  /**
   * Returns the address of a page about the sign, each built from a shared base path plus the
   * sign's name; NONE gets the base path alone.
   */
  public String getUrl() {
    switch (this) {
      case Aquarius:
        return "https://www.astrology.com/zodiac-signs/Aquarius";
      case Pisces:
        return "https://www.astrology.com/zodiac-signs/Pisces";
      case Aries:
        return "https://www.astrology.com/zodiac-signs/Aries";
      case Taurus:
        return "https://www.astrology.com/zodiac-signs/Taurus";
      case Gemini:
        return "https://www.astrology.com/zodiac-signs/Gemini";
      case Cancer:
        return  "https://www.astrology.com/zodiac-signs/Cancer";
      case Leo:
        return "https://www.astrology.com/zodiac-signs/Leo";
      case Virgo:
        return "https://www.astrology.com/zodiac-signs/Virgo";
      case Libra:
        return "https://www.astrology.com/zodiac-signs/Libra";
      case Scorpio:
        return "https://www.astrology.com/zodiac-signs/Scorpio";
      case Sagittarius:
        return "https://www.astrology.com/zodiac-signs/Sagittarius";
      case Capricorn:
        return "https://www.astrology.com/zodiac-signs/Capricorn";
      default:
        return "https://www.astrology.com/zodiac-signs";
    }
  }

  /**
   * Stores the sign as its ordinal and reads it back by index into values().
   */
  public static final class ZodiacSignConverter extends TypeConverter<Integer, ZodiacSign> {
    @Override
    public Integer toDbValue(ZodiacSign value) {
      // Null and NONE both become 0, so a stored 0 cannot tell them apart and reads back as NONE.
      return value == null ? 0 : value.ordinal();
    }
    /**
     * For example 5 decodes to Gemini and 12 to Capricorn; values above 12 or below 0 throw
     * ArrayIndexOutOfBoundsException.
     */
    public ZodiacSign toEnum(Integer value) {
      if (value == null)
        return ZodiacSign.values()[0];
      else
        return ZodiacSign.values()[value];
    }
  }
}
