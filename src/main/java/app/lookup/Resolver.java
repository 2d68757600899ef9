package app.lookup;

import kotlin.reflect.jvm.internal.impl.name.FqName;

/** Looks up the declaration a fully qualified name stands for (null when there is none). */
public interface Resolver {
    Object resolve(FqName name);
}
