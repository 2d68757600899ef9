/*
 * Mutable value-parameter holder: the name-only constructor sets flags to 0, and type is lateinit,
 * so reading it before assignment throws.
 */
package metadata.model

import kotlinx.metadata.KmAnnotationArgument
import kotlinx.metadata.KmType
import xi.MetadataExtensions
import xi.KmExtension

class ValueParameter(var flags: Int, var name: String) {
    constructor(name: String) : this(flags = 0, name = name)

    var abbreviatedType: KmType? = null
    val arguments: MutableList<TypeProjection> = ArrayList(0)
    /**
     * Starts with one value-parameter extension per registered MetadataExtensions instance.
     */
    @JvmField val extensions: MutableList<KmExtension> =
        MetadataExtensions.Companion.INSTANCE.getInstances().mapNotNullTo(ArrayList()) { (it as MetadataExtensions).createValueParameterExtension() }

    var classifier: KmAnnotationArgument? = null
    lateinit var type: KmType
}
