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
    a_2 a = a_2.a;

    j_2 a();

    void b(KmFunction p0, ProtoBuf.Function p1, ReadContext p2);

    d_2 c();

    void d(KmModuleFragment p0, ProtoBuf.PackageFragment p1, ReadContext p2);

    void e(KmTypeAlias p0, ProtoBuf.TypeAlias p1, ReadContext p2);

    h_2 f();

    void g(KmConstructor p0, ProtoBuf.Constructor p1, ReadContext p2);

    void h(KmTypeParameter p0, ProtoBuf.TypeParameter p1, ReadContext p2);

    void i(KmType p0, ProtoBuf.Type p1, ReadContext p2);

    b_2 j();

    c_2 k();

    k_2 l();

    void m(KmClass p0, ProtoBuf.Class p1, ReadContext p2);

    void n(KmProperty p0, ProtoBuf.Property p1, ReadContext p2);

    l_2 o();

    m_2 p();

    void q(KmValueParameter p0, ProtoBuf.ValueParameter p1, ReadContext p2);

    i_2 r();

    void s(KmPackage p0, ProtoBuf.Package p1, ReadContext p2);

    g_2 t();

    final class a_2 {
        public static final a_2 a = new a_2();
        // Lazily loaded list of all registered implementations
        public static final Lazy b = LazyKt.lazy(n_2.r);

        /** Loads all implementations registered through ServiceLoader. */
        public static final List a() {
            // The interface's own class loader decides which service registrations are visible.
            ServiceLoader loader = ServiceLoader.load(MetadataExtensions.class, MetadataExtensions.class.getClassLoader());
            List list = CollectionsKt.toList(loader);
            // An empty result throws IllegalStateException.
            if (!list.isEmpty()) {
                return list;
            }
            throw new IllegalStateException("No MetadataExtensions instances found in the classpath. Please ensure that the META-INF/services/ is not stripped from your application and that the Java virtual machine is not running under a security manager");
        }

        public static List b() {
            return a();
        }

        public final List c() {
            // Unchecked cast of whatever n_2 produced, which is the result of a_2.b().
            return (List) b.getValue();
        }
    }
}
