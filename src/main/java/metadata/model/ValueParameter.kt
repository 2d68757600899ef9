package metadata.model

import xi.MetadataExtensions

class ValueParameter(var flags: Int, var name: String) {
    constructor(name: String) : this(flags = 0, name = name)

    var abbreviatedType: KmType? = null
    val arguments: MutableList<TypeProjection> = ArrayList(0)
    /**
     * Starts with one entry per extension whose createVersionRequirement returns non-null.
     */
    @JvmField val versionRequirements: MutableList<VersionRequirement> =
        MetadataExtensions.instances().mapNotNullTo(ArrayList()) { it.createVersionRequirement() }

    var classifier: KmAnnotationArgument<*>? = null
    lateinit var type: KmType
}
