package app.mapping;

import app.collections.CollectionUtils;
import app.descriptors.MemberDescriptor;
import app.descriptors.PropertyDescriptor;
import app.jvm.SignatureUtils;
import app.names.Name;
import app.resolve.DescriptorUtils;

public final class BuiltinSpecials extends SpecialNameTable {
    public static final BuiltinSpecials INSTANCE = new BuiltinSpecials();

    public static boolean isBuiltinAccessor(MemberDescriptor descriptor) {
        return isSpecialBuiltin(descriptor);
    }

    public static boolean isBuiltinPropertyAccessor(MemberDescriptor setterDescriptor) {
        return isBuiltinProperty(setterDescriptor);
    }

    public static final PropertyDescriptor mapOverriddenBuiltin(PropertyDescriptor property) {
        // The cheap name check comes first, so findOverridden runs only for special names; other
        // names give null.
        if (!INSTANCE.isSpecialName(property.getName())) {
            return null;
        }
        // PropertyMapper accepts any descriptor with a special signature, not just properties.
        return (PropertyDescriptor) DescriptorUtils.findOverridden$default(property, false, PropertyMapper.INSTANCE, 1, (Object) null);
    }

    public static final boolean isSpecialBuiltin(MemberDescriptor descriptor) {
        return INSTANCE.hasSpecialAccessorName(descriptor);
    }

    public static final SpecialNameTable.Entry mapSpecialBuiltin(MemberDescriptor descriptor) {
        SpecialNameTable.Companion table = SpecialNameTable.Companion;
        if (!table.getSpecialNames().contains(descriptor.getName())) {
            return null;
        }
        MemberDescriptor overridden = (MemberDescriptor) DescriptorUtils.findOverridden$default(descriptor, false, SetterMapper.INSTANCE, 1, (Object) null);
        // The entry is looked up by the overridden descriptor's signature, not the argument's; no
        // overridden match gives null.
        String signature = overridden != null ? SignatureUtils.computeSignature(overridden) : null;
        if (signature != null) {
            return table.entryFor(signature);
        }
        return null;
    }

    public static final boolean isBuiltinProperty(MemberDescriptor descriptor) {
        // Functions with a special signature do not count; only properties do.
        return (descriptor instanceof PropertyDescriptor) && INSTANCE.hasSpecialAccessorName(descriptor);
    }

    public final boolean hasSpecialAccessorName(MemberDescriptor descriptor) {
        // Matches on the computed signature, whereas isSpecialName matches on the name alone.
        return CollectionUtils.contains((Iterable) SpecialNameTable.Companion.getSpecialSignatures(), SignatureUtils.computeSignature(descriptor));
    }

    public final boolean isSpecialName(Name name) {
        return SpecialNameTable.Companion.getSpecialNames().contains(name);
    }
}
