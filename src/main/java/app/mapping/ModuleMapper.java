package app.mapping;

import app.descriptors.MemberDescriptor;
import app.descriptors.ModuleDescriptor;

import kotlin.jvm.functions.Function1;

public class ModuleMapper implements Function1 {
    public final ModuleDescriptor module;

    public ModuleMapper(ModuleDescriptor module) {
        this.module = module;
    }

    @Override
    public Object invoke(Object obj) {
        // The argument must be a MemberDescriptor; every call checks it against the same captured
        // module.
        return ModuleUtils.matches(module, (MemberDescriptor) obj);
    }
}
