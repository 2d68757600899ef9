package app.mapping;

import app.lookup.Resolver;
import kotlin.reflect.jvm.internal.impl.name.FqName;

import kotlin.jvm.functions.Function1;

public class DescriptorMapper implements Function1 {
    public final Resolver resolver;

    public DescriptorMapper(Resolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public Object invoke(Object name) {
        // The argument must be a FqName, or the cast throws before any lookup.
        return QualifiedNameResolver.Lookup.resolve(resolver, (FqName) name);
    }
}
