package xi;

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

/**
 * The metadata model's extensions, registered in META-INF/services/xi.MetadataExtensions.
 * Only value parameters (metadata.model.ValueParameter) get an extension; the other element kinds
 * have none, and reading adds nothing.
 */
public final class ModelMetadataExtensions implements MetadataExtensions {
    /** The value-parameter extension: a fresh one for every value parameter. */
    public static final class ValueParameterExtension implements g_2 {
        public static final f_2 TYPE = new f_2(ValueParameterExtension.class);

        @Override
        public f_2 getType() {
            return TYPE;
        }
    }

    @Override
    public g_2 t() {
        return new ValueParameterExtension();
    }

    @Override
    public j_2 a() {
        return null;
    }

    @Override
    public d_2 c() {
        return null;
    }

    @Override
    public h_2 f() {
        return null;
    }

    @Override
    public b_2 j() {
        return null;
    }

    @Override
    public c_2 k() {
        return null;
    }

    @Override
    public k_2 l() {
        return null;
    }

    @Override
    public l_2 o() {
        return null;
    }

    @Override
    public m_2 p() {
        return null;
    }

    @Override
    public i_2 r() {
        return null;
    }

    @Override
    public void b(KmFunction p0, ProtoBuf.Function p1, ReadContext p2) {
    }

    @Override
    public void d(KmModuleFragment p0, ProtoBuf.PackageFragment p1, ReadContext p2) {
    }

    @Override
    public void e(KmTypeAlias p0, ProtoBuf.TypeAlias p1, ReadContext p2) {
    }

    @Override
    public void g(KmConstructor p0, ProtoBuf.Constructor p1, ReadContext p2) {
    }

    @Override
    public void h(KmTypeParameter p0, ProtoBuf.TypeParameter p1, ReadContext p2) {
    }

    @Override
    public void i(KmType p0, ProtoBuf.Type p1, ReadContext p2) {
    }

    @Override
    public void m(KmClass p0, ProtoBuf.Class p1, ReadContext p2) {
    }

    @Override
    public void n(KmProperty p0, ProtoBuf.Property p1, ReadContext p2) {
    }

    @Override
    public void q(KmValueParameter p0, ProtoBuf.ValueParameter p1, ReadContext p2) {
    }

    @Override
    public void s(KmPackage p0, ProtoBuf.Package p1, ReadContext p2) {
    }
}
