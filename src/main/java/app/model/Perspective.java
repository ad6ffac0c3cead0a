/*
 * Enumerates the two perspectives and stores them as ordinals, so null and 0 both read as Self.
 */
package app.model;

import converter.TypeConverter;

public enum Perspective {
    Self,
    Other;

    public static final class PerspectiveConverter extends TypeConverter<Integer, Perspective> {
        @Override
        public Integer toDbValue(Perspective value) {
            return value == null ? 0 : value.ordinal();
        }
        /**
         * 1 decodes to Other; any other nonzero value throws.
         */
        public Perspective toEnum(Integer value) {
            if (value == null)
                return Perspective.values()[0];
            else
                return Perspective.values()[value];
        }

    }
}
