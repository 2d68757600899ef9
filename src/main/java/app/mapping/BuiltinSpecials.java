/*
 * Classifies Kotlin callable descriptors against the erased-value-parameter tables of
 * SpecialGenericSignatures, either by computed JVM signature in hasSpecialAccessorName or by short
 * name in isSpecialName. The mapping methods pair a cheap name check with
 * DescriptorUtilsKt.firstOverridden. They pass PropertyMapper or SetterMapper as its predicate,
 * and those call back into this class's signature checks.
 */
package app.mapping;

import kotlin.collections.CollectionsKt;
import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.FunctionDescriptor;
import kotlin.reflect.jvm.internal.impl.load.java.SpecialGenericSignatures;
import kotlin.reflect.jvm.internal.impl.load.kotlin.MethodSignatureMappingKt;
import kotlin.reflect.jvm.internal.impl.name.Name;
import kotlin.reflect.jvm.internal.impl.resolve.descriptorUtil.DescriptorUtilsKt;

public final class BuiltinSpecials extends SpecialGenericSignatures {
    public static final BuiltinSpecials INSTANCE = new BuiltinSpecials();

    /**
     * Same test as isSpecialBuiltin; PropertyMapper reaches it through here.
     */
    public static boolean isBuiltinAccessor(CallableMemberDescriptor descriptor) {
        return isSpecialBuiltin(descriptor);
    }

    /**
     * Unlike isBuiltinAccessor, the delegate also requires a FunctionDescriptor; SetterMapper
     * reaches it through here.
     */
    public static boolean isBuiltinPropertyAccessor(CallableMemberDescriptor descriptor) {
        return isBuiltinProperty(descriptor);
    }

    public static final FunctionDescriptor mapOverriddenBuiltin(FunctionDescriptor function) {
        // The short-name check rejects functions whose name is not listed before any override
        // walk, returning null.
        if (!INSTANCE.isSpecialName(function.getName())) {
            return null;
        }
        // With PropertyMapper as the predicate, an accepted descriptor is one whose JVM signature
        // is in the erased-signature list; whatever firstOverridden returns is cast to
        // FunctionDescriptor.
        return (FunctionDescriptor) DescriptorUtilsKt.firstOverridden(function, false, PropertyMapper.INSTANCE);
    }

    public static final boolean isSpecialBuiltin(CallableMemberDescriptor descriptor) {
        return INSTANCE.hasSpecialAccessorName(descriptor);
    }

    public static final SpecialGenericSignatures.SpecialSignatureInfo mapSpecialBuiltin(CallableMemberDescriptor descriptor) {
        SpecialGenericSignatures.Companion table = SpecialGenericSignatures.Companion;
        if (!table.getERASED_VALUE_PARAMETERS_SHORT_NAMES().contains(descriptor.getName())) {
            return null;
        }
        CallableMemberDescriptor overridden = DescriptorUtilsKt.firstOverridden(descriptor, false, SetterMapper.INSTANCE);
        // An unlisted name, no overridden member from firstOverridden or no signature each yield
        // null instead of a table lookup.
        String signature = overridden != null ? MethodSignatureMappingKt.computeJvmSignature(overridden) : null;
        if (signature != null) {
            return table.getSpecialSignatureInfo(signature);
        }
        return null;
    }

    public static final boolean isBuiltinProperty(CallableMemberDescriptor descriptor) {
        return (descriptor instanceof FunctionDescriptor) && INSTANCE.hasSpecialAccessorName(descriptor);
    }

    public final boolean hasSpecialAccessorName(CallableMemberDescriptor descriptor) {
        return CollectionsKt.contains(SpecialGenericSignatures.Companion.getERASED_VALUE_PARAMETERS_SIGNATURES(), MethodSignatureMappingKt.computeJvmSignature(descriptor));
    }

    public final boolean isSpecialName(Name name) {
        return SpecialGenericSignatures.Companion.getERASED_VALUE_PARAMETERS_SHORT_NAMES().contains(name);
    }
}
