/*
 * Enumerates tabs and stores each as its ordinal, with null written as 0 and read back as ALL.
 */
package app.model;

import converter.TypeConverter;

public enum Tab {
    ALL,
    Profile,
    Pulse,
    Tips,
    Ponder,
    Question,
    Gallery;

    public static final class TabConverter extends TypeConverter<Integer, Tab> {
        @Override
        public Integer toDbValue(Tab value) {
            return value == null ? 0 : value.ordinal();
        }
        /**
         * For example 6 decodes to Gallery.
         */
        public Tab toEnum(Integer value) {
            if (value == null)
                return Tab.values()[0];
            else
                return Tab.values()[value];
        }
    }
}
