package app.mapping;

import kotlin.jvm.functions.Function1;

/** The mappings ClassifierMapper and FunctionBinding apply to each element. */
public class MappingUtils {
    /** With no mapping given, an element maps to itself. */
    public static Object mapDefault(Object element) {
        return element;
    }

    public static Object mapWith(MappingUtils mappingUtils, Function1 function1, Object element) {
        return function1.invoke(element);
    }
}
