/*
 * Function1 that captures a MappingUtils instance and another Function1. Each invoke forwards
 * both, with the element, to the static MappingUtils.mapWith.
 */
package app.mapping;

import kotlin.jvm.functions.Function1;

public class FunctionBinding implements Function1 {
    public final MappingUtils mappingUtils;
    public final Function1 function1;

    public FunctionBinding(MappingUtils mappingUtils, Function1 function1) {
        this.mappingUtils = mappingUtils;
        this.function1 = function1;
    }

    @Override
    public Object invoke(Object element) {
        return MappingUtils.mapWith(mappingUtils, function1, element);
    }
}
