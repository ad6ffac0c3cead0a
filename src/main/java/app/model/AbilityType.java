/*
 * Enumerates ability kinds and converts them to and from integer database values by ordinal
 * position.
 */
package app.model;

import converter.TypeConverter;

public enum  AbilityType {
    Other,
    StickerGift,
    MixerAbility,

    QuestionAbility,
    PulseAbility,
    PonderAbility,

    PaidProduct;

    public static final class AbilityTypeConverter extends TypeConverter<Integer, AbilityType> {
        @Override
        public Integer toDbValue(AbilityType value) {
            return value == null ? 0 : value.ordinal();
        }
        /**
         * Null decodes to Other; an integer outside 0 to 6 makes the array index throw.
         */
        public AbilityType toEnum(Integer value) {
            if (value == null)
                return AbilityType.values()[0];
            else
                return AbilityType.values()[value];
        }
    }
}
