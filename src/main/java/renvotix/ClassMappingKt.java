/*
 * Maps a Kotlin class reference to a Java class. Primitive types become their boxed wrapper
 * classes, so the result can be used where an object type is needed.
 */
package renvotix;

import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.Intrinsics;

import kotlin.reflect.KClass;

public final class ClassMappingKt {
    public static final <T> Class<T> toJavaClass(KClass<T> kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        // The KClass must be a ClassReference, or this cast throws ClassCastException.
        Class javaClass = ((ClassReference) kClass).getJClass();
        if (!javaClass.isPrimitive()) {
            return javaClass;
        }
        Class theClass = javaClass;
        // Matched by primitive name: for example, "int" gives Integer.class and "void" gives
        // Void.class.
        switch (theClass.getName()) {
            case "double":
                theClass = Double.class;
                break;
            case "int":
                theClass = Integer.class;
                break;
            case "byte":
                theClass = Byte.class;
                break;
            case "char":
                theClass = Character.class;
                break;
            case "long":
                theClass = Long.class;
                break;
            case "void":
                theClass = Void.class;
                break;
            case "boolean":
                theClass = Boolean.class;
                break;
            case "float":
                theClass = Float.class;
                break;
            case "short":
                theClass = Short.class;
                break;
        }
        return theClass;
    }
}
