package app.mapping;

import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor;
import kotlin.reflect.jvm.internal.impl.resolve.descriptorUtil.DescriptorUtilsKt;

public final class ModuleUtils {
    /** Whether the member is declared in the given module. */
    public static boolean matches(ModuleDescriptor module, CallableMemberDescriptor member) {
        return module.equals(DescriptorUtilsKt.getModule(member));
    }
}
