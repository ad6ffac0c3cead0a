/*
 * Extends FileNameGenerator with an AudienceGroup picked by ordinal; a typeValue outside the
 * enum's range throws ArrayIndexOutOfBoundsException.
 */
package app.data;

import app.model.AudienceGroup;

public class TypedMessage extends FileNameGenerator {
    public AudienceGroup type;

    public TypedMessage(String topic, String partition, long offset, int typeValue) {
        super(topic, partition, offset);
        type = AudienceGroup.values()[typeValue];
    }
}
