/*
 * Declares the hooks through which Kotlin metadata reading is extended for each kind of node. Each
 * read method receives the Km node being built, the matching ProtoBuf message and a ReadContext,
 * and returns nothing, so an implementation must write its result into the node it is given. The
 * other methods hand out KmExtension-derived objects, and createValueParameterExtension supplies a
 * KmValueParameterExtension. Companion discovers implementations through ServiceLoader and caches
 * them lazily, and callers reach them through getInstances.
 */
package xi;

import java.util.List;
import java.util.ServiceLoader;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlinx.metadata.KmClass;
import kotlinx.metadata.KmConstructor;
import kotlinx.metadata.KmFunction;
import kotlinx.metadata.KmPackage;
import kotlinx.metadata.KmProperty;
import kotlinx.metadata.KmType;
import kotlinx.metadata.KmTypeAlias;
import kotlinx.metadata.KmTypeParameter;
import kotlinx.metadata.KmValueParameter;
import kotlinx.metadata.internal.ReadContext;
import kotlinx.metadata.internal.common.KmModuleFragment;
import kotlinx.metadata.internal.metadata.ProtoBuf;

public interface MetadataExtensions {
    /**
     * Interface fields are implicitly public static final, so this constant exposes the single
     * Companion instance, as in MetadataExtensions.Companion.getInstances().
     */
    Companion Companion = MetadataExtensions.Companion.INSTANCE;

    j_2 a();

    void readFunctionExtensions(KmFunction function, ProtoBuf.Function proto, ReadContext context);

    d_2 c();

    void readModuleFragmentExtensions(KmModuleFragment moduleFragment, ProtoBuf.PackageFragment proto, ReadContext context);

    void readTypeAliasExtensions(KmTypeAlias typeAlias, ProtoBuf.TypeAlias proto, ReadContext context);

    h_2 f();

    void readConstructorExtensions(KmConstructor constructor, ProtoBuf.Constructor proto, ReadContext context);

    void readTypeParameterExtensions(KmTypeParameter typeParameter, ProtoBuf.TypeParameter proto, ReadContext context);

    void readTypeExtensions(KmType type, ProtoBuf.Type proto, ReadContext context);

    b_2 j();

    c_2 k();

    k_2 l();

    void readClassExtensions(KmClass klass, ProtoBuf.Class proto, ReadContext context);

    void readPropertyExtensions(KmProperty property, ProtoBuf.Property proto, ReadContext context);

    l_2 o();

    m_2 p();

    void readValueParameterExtensions(KmValueParameter valueParameter, ProtoBuf.ValueParameter proto, ReadContext context);

    i_2 r();

    void readPackageExtensions(KmPackage pkg, ProtoBuf.Package proto, ReadContext context);

    KmValueParameterExtension createValueParameterExtension();

    final class Companion {
        public static final Companion INSTANCE = new Companion();
        // Lazily loaded list of all registered implementations
        public static final Lazy instances = LazyKt.lazy(InstancesLoader.INSTANCE);

        /** Loads all implementations registered through ServiceLoader. */
        public static final List loadInstances() {
            // Providers are looked up with this interface's own class loader, so an implementation
            // must be visible to the loader that loaded MetadataExtensions; being visible only to
            // the thread context loader is not enough.
            ServiceLoader loader = ServiceLoader.load(MetadataExtensions.class, MetadataExtensions.class.getClassLoader());
            // Copying the loader into a list instantiates every provider eagerly. A provider entry
            // that cannot be loaded makes ServiceLoader throw ServiceConfigurationError at this
            // point.
            List list = CollectionsKt.toList(loader);
            // An empty result throws IllegalStateException.
            if (!list.isEmpty()) {
                return list;
            }
            throw new IllegalStateException("No MetadataExtensions instances found in the classpath. Please ensure that the META-INF/services/ is not stripped from your application and that the Java virtual machine is not running under a security manager");
        }

        /**
         * Because instances is a Kotlin lazy value, loading runs on the first call and later calls
         * reuse the same list once it succeeds. An exception thrown during loading reaches the
         * caller here.
         */
        public final List getInstances() {
            // Unchecked cast of whatever InstancesLoader produced, which is the result of loadInstances().
            return (List) instances.getValue();
        }
    }
}
