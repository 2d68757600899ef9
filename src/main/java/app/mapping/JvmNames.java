package app.mapping;

import app.names.ClassRef;
import app.names.QualifiedName;
import app.text.StringUtils;
import app.util.NameUtils;

public final class JvmNames {
    public static final JvmNames INSTANCE = new JvmNames();
    public static final QualifiedName jvmFieldFqName = new QualifiedName("kotlin.jvm.JvmField");
    public static final ClassRef jvmFieldClassId;
    public static final ClassRef reflectionFactoryClassId;
    public static final ClassRef repeatableContainerClassId;

    public final ClassRef getRepeatableContainerClassId() {
        return repeatableContainerClassId;
    }

    /**
     * isOpen stays isOpen; name becomes getName.
     */
    public static final String getterName(String prefix) {
        if (isIsPrefixedName(prefix)) {
            return prefix;
        }
        return "get" + NameUtils.capitalize(prefix);
    }

    public static final boolean isGetterName(String name) {
        // This is a prefix test only: island and a bare get both count.
        return StringUtils.startsWith$default(name, "get", false, 2, null) || StringUtils.startsWith$default(name, "is", false, 2, null);
    }

    public static final boolean isSetterName(String name) {
        return StringUtils.startsWith$default(name, "set", false, 2, null);
    }

    public static final String setterName(String prefix) {
        String substring;
        // isOpen becomes setOpen; the remainder needs no capitalizing since it starts with a
        // non-lowercase character.
        if (isIsPrefixedName(prefix)) {
            substring = prefix.substring(2);
        } else {
            substring = NameUtils.capitalize(prefix);
        }
        return "set" + substring;
    }

    // "is" followed by at least one character that is not a lowercase ASCII letter
    public static final boolean isIsPrefixedName(String str) {
        // isOpen and is1 pass; island and a bare is do not.
        return StringUtils.startsWith$default(str, "is", false, 2, null) && str.length() != 2 && ('a' > str.charAt(2) || str.charAt(2) > 'z');
    }

    static {
        // Static initializers run in textual order, so jvmFieldFqName is already set here.
        ClassRef.Companion companion = ClassRef.Companion;
        jvmFieldClassId = companion.of(jvmFieldFqName);
        reflectionFactoryClassId = companion.of(new QualifiedName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl"));
        repeatableContainerClassId = ClassRef.Companion.ofPath$default(companion, "kotlin/jvm/internal/RepeatableContainer", false, 2, null);
    }
}
