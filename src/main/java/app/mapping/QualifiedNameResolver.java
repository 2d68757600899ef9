package app.mapping;

import app.lookup.Resolver;

import kotlin.reflect.jvm.internal.impl.name.FqName;

public final class QualifiedNameResolver {
    public static final class Lookup {
        public static Object resolve(Resolver resolver, FqName name) {
            return resolver.resolve(name);
        }
    }
}
