/*
 * Topic category constants, with a converter that stores each one as its ordinal.
 */
package app.model;

public enum TopicCategory {
  	None,
  	General,
 	Food,
 	MovieTV,
 	Romance,
 	Games,
 	Lifestyle,
 	Technology,
 	Travel,
 	PLACEHOLDER1,
 	PLACEHOLDER2,
 	PLACEHOLDER3;
	  
 	// Stores a category as its ordinal
 	public static final class TopicCategoryConverter extends converter.TypeConverter<Integer, TopicCategory> {
 		@Override
 		public Integer toDbValue(TopicCategory path) {
	
 			return path == null ? 0 : path.ordinal();
 		}
	
 		public TopicCategory toEnum(Integer orden) {
			
 			// Null reads back as None, at index 0, which mirrors how toDbValue writes null. A
 			// stored value outside 0 to 11 throws ArrayIndexOutOfBoundsException. Reordering or
 			// inserting constants would change what already-stored numbers mean.
 			return orden == null ? TopicCategory.values()[0] : TopicCategory.values()[orden];
 		}
 	}
	
}
