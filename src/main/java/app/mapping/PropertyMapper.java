/*
 * Stateless predicate, shared as INSTANCE, that boxes BuiltinSpecials.isBuiltinAccessor for a
 * CallableMemberDescriptor. It is the predicate mapOverriddenBuiltin passes to firstOverridden.
 */
package app.mapping;

import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;

import kotlin.jvm.functions.Function1;

public class PropertyMapper implements Function1 {
    public static final PropertyMapper INSTANCE = new PropertyMapper();

    @Override
    public Object invoke(Object descriptor) {
        return Boolean.valueOf(BuiltinSpecials.isBuiltinAccessor((CallableMemberDescriptor) descriptor));
    }
}
