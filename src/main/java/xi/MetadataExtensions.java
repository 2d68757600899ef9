package xi;

import gh.f0_2;

import java.util.List;
import java.util.ServiceLoader;

import lj.p_2;
import lj.t_2;
import lj.v_2;

import pm.o0_2;

import metadata.model.b0_2;
import metadata.model.q_2;
import metadata.model.s_2;
import metadata.model.u_2;
import metadata.model.x_2;
import metadata.model.y_2;
import metadata.model.z_2;

public interface MetadataExtensions {
    a_2 a = a_2.a;

    j_2 a();

    void b(q_2 p0, lj.i_2 p1, wi.e_2 p2);

    d_2 c();

    void d(u_2 p0, lj.n_2 p1, wi.e_2 p2);

    void e(y_2 p0, lj.u_2 p1, wi.e_2 p2);

    h_2 f();

    void g(vi.j_2 p0, lj.f_2 p1, wi.e_2 p2);

    void h(z_2 p0, v_2 p1, wi.e_2 p2);

    void i(x_2 p0, t_2 p1, wi.e_2 p2);

    b_2 j();

    c_2 k();

    k_2 l();

    void m(vi.g_2 p0, lj.d_2 p1, wi.e_2 p2);

    void n(vi.v_2 p0, p_2 p1, wi.e_2 p2);

    l_2 o();

    m_2 p();

    void q(b0_2 p0, lj.x_2 p1, wi.e_2 p2);

    i_2 r();

    void s(s_2 p0, lj.k_2 p1, wi.e_2 p2);

    g_2 t();

    final class a_2 {
        public static final a_2 a = new a_2();
        // Lazily loaded list of all registered implementations
        public static final fh.n_2 b = fh.o_2.b(n_2.r);

        /** Loads all implementations registered through ServiceLoader. */
        public static final List a() {
            // The interface's own class loader decides which service registrations are visible.
            ServiceLoader loader = ServiceLoader.load(MetadataExtensions.class, MetadataExtensions.class.getClassLoader());
            List list = f0_2.d1(loader);
            // On an empty result, o0_2.a is called and then null is returned, so a(), b() and c()
            // can yield null.
            if (!list.isEmpty()) {
                return list;
            }
            o0_2.a("No MetadataExtensions instances found in the classpath. Please ensure that the META-INF/services/ is not stripped from your application and that the Java virtual machine is not running under a security manager");
            return null;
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
