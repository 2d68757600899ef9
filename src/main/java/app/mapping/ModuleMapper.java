package app.mapping;

import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.ModuleDescriptor;

import kotlin.jvm.functions.Function1;

public class ModuleMapper implements Function1 {
    public final ModuleDescriptor module;

    public ModuleMapper(ModuleDescriptor module) {
        this.module = module;
    }

    @Override
    public Object invoke(Object member) {
        // The argument must be a CallableMemberDescriptor; every call checks it against the same captured
        // module.
        return ModuleUtils.matches(module, (CallableMemberDescriptor) member);
    }
}
