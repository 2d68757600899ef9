/*
 * Function1 adapter, shared as INSTANCE, that passes each element to MappingUtils.mapDefault and
 * returns its result.
 */
package app.mapping;

import kotlin.jvm.functions.Function1;

public class ClassifierMapper implements Function1 {
    public static final ClassifierMapper INSTANCE = new ClassifierMapper();

    @Override
    public Object invoke(Object element) {
        return MappingUtils.mapDefault(element);
    }
}
