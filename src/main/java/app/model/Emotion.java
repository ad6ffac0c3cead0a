/*
 * Ten emotion constants, plus a lookup that turns a name string into one of them.
 */
package app.model;

public enum Emotion {	 
	Joy,Love,Curious,Sadness,Annoyed,Anger,Excited,Humble,Bored,Worried;
	
	// Default to Joy in case of a failed match
	public static Emotion fromName(String emotion) {
		// Switching on a null string throws NullPointerException before the default can apply.
		// Matching is exact and case-sensitive, so "joy" returns Joy only by falling through to
		// the default.
		switch (emotion) {
		case "Humble": return Emotion.Humble;
		case "Curious": return Emotion.Curious;
		case "Worried": return Emotion.Worried;
		case "Sadness": return Emotion.Sadness;
		case "Joy": return Emotion.Joy;
		case "Love": return Emotion.Love;
		case "Anger": return Emotion.Anger;
		case "Bored": return Emotion.Bored;
		case "Excited": return Emotion.Excited;
		case "Annoyed": return Emotion.Annoyed;
		default: return Emotion.Joy;
		}
	};
}
