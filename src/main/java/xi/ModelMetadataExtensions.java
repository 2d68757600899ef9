/*
 * Implements the MetadataExtensions hooks in two groups. The factories each return the extension
 * node for one metadata element kind. The read hooks are each given a Km node, its protobuf and a
 * ReadContext. The class has no fields, so results never depend on call order, and reading the
 * same node again changes nothing.
 */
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
    public static final class ValueParameterExtension implements KmValueParameterExtension {
        /**
         * Every instance shares this one TYPE, so getType tells which extension kind a node is,
         * not which instance.
         */
        public static final KmExtensionType TYPE = new KmExtensionType(ValueParameterExtension.class);

        @Override
        public KmExtensionType getType() {
            return TYPE;
        }
    }

    @Override
    public KmValueParameterExtension createValueParameterExtension() {
        return new ValueParameterExtension();
    }

    /**
     * Each factory from here through r() returns null, so these element kinds are given no
     * extension node.
     */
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

    /**
     * Every read hook is empty: the parsed proto and the read context are ignored, and the Km node
     * is left as it was, value parameters included.
     */
    @Override
    public void readFunctionExtensions(KmFunction function, ProtoBuf.Function proto, ReadContext context) {
    }

    @Override
    public void readModuleFragmentExtensions(KmModuleFragment moduleFragment, ProtoBuf.PackageFragment proto, ReadContext context) {
    }

    @Override
    public void readTypeAliasExtensions(KmTypeAlias typeAlias, ProtoBuf.TypeAlias proto, ReadContext context) {
    }

    @Override
    public void readConstructorExtensions(KmConstructor constructor, ProtoBuf.Constructor proto, ReadContext context) {
    }

    @Override
    public void readTypeParameterExtensions(KmTypeParameter typeParameter, ProtoBuf.TypeParameter proto, ReadContext context) {
    }

    @Override
    public void readTypeExtensions(KmType type, ProtoBuf.Type proto, ReadContext context) {
    }

    @Override
    public void readClassExtensions(KmClass klass, ProtoBuf.Class proto, ReadContext context) {
    }

    @Override
    public void readPropertyExtensions(KmProperty property, ProtoBuf.Property proto, ReadContext context) {
    }

    @Override
    public void readValueParameterExtensions(KmValueParameter valueParameter, ProtoBuf.ValueParameter proto, ReadContext context) {
    }

    @Override
    public void readPackageExtensions(KmPackage pkg, ProtoBuf.Package proto, ReadContext context) {
    }
}
