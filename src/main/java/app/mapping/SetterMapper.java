/*
 * Stateless predicate, shared as INSTANCE, that boxes isBuiltinPropertyAccessor, which also
 * requires a FunctionDescriptor. It is the predicate mapSpecialBuiltin passes to firstOverridden.
 */
package app.mapping;

import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;

import kotlin.jvm.functions.Function1;

public class SetterMapper implements Function1 {
    public static final SetterMapper INSTANCE = new SetterMapper();

    @Override
    public Object invoke(Object descriptor) {
        return Boolean.valueOf(BuiltinSpecials.isBuiltinPropertyAccessor((CallableMemberDescriptor) descriptor));
    }
}
