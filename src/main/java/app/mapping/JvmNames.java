/*
 * Kotlin-to-JVM naming helpers that derive getter and setter names from a property name, with
 * is-prefixed names detected by isIsPrefixedName. The class also holds ClassIds built once in the
 * static block.
 */
package app.mapping;

import kotlin.reflect.jvm.internal.impl.name.ClassId;
import kotlin.reflect.jvm.internal.impl.name.FqName;
import kotlin.text.StringsKt;
import kotlin.reflect.jvm.internal.impl.util.capitalizeDecapitalize.CapitalizeDecapitalizeKt;

public final class JvmNames {
    public static final JvmNames INSTANCE = new JvmNames();
    public static final FqName jvmFieldFqName = new FqName("kotlin.jvm.JvmField");
    public static final ClassId jvmFieldClassId;
    public static final ClassId reflectionFactoryClassId;
    public static final ClassId repeatableContainerClassId;

    public final ClassId getRepeatableContainerClassId() {
        return repeatableContainerClassId;
    }

    public static final String getterName(String propertyName) {
        // An is-prefixed property is its own getter: isOpen stays isOpen, while name becomes
        // getName.
        if (isIsPrefixedName(propertyName)) {
            return propertyName;
        }
        return "get" + CapitalizeDecapitalizeKt.capitalizeAsciiOnly(propertyName);
    }

    public static final boolean isGetterName(String name) {
        // Only the prefix is checked, case-sensitively, so island counts as a getter name.
        return StringsKt.startsWith(name, "get", false) || StringsKt.startsWith(name, "is", false);
    }

    public static final boolean isSetterName(String name) {
        return StringsKt.startsWith(name, "set", false);
    }

    public static final String setterName(String propertyName) {
        String remainder;
        // For is-prefixed names the leading is is dropped, so isOpen gives setOpen; otherwise name
        // gives setName.
        if (isIsPrefixedName(propertyName)) {
            remainder = propertyName.substring(2);
        } else {
            remainder = CapitalizeDecapitalizeKt.capitalizeAsciiOnly(propertyName);
        }
        return "set" + remainder;
    }

    // "is" followed by at least one character that is not a lowercase ASCII letter
    public static final boolean isIsPrefixedName(String name) {
        // The length check keeps charAt(2) in range. island fails because l is lowercase, isOpen
        // passes, and a bare is fails.
        return StringsKt.startsWith(name, "is", false) && name.length() != 2 && ('a' > name.charAt(2) || name.charAt(2) > 'z');
    }

    static {
        // jvmFieldFqName comes earlier in textual order, so it is already set when this block
        // runs.
        ClassId.Companion companion = ClassId.Companion;
        jvmFieldClassId = companion.topLevel(jvmFieldFqName);
        reflectionFactoryClassId = companion.topLevel(new FqName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl"));
        repeatableContainerClassId = companion.fromString("kotlin/jvm/internal/RepeatableContainer", false);
    }
}
