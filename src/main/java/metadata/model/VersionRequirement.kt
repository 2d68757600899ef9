package metadata.model

/**
 * kind, level and version must be set before toString, or it throws
 * UninitializedPropertyAccessException.
 */
class VersionRequirement {
    lateinit var kind: Kind
    lateinit var level: Level
    lateinit var version: Version
    var errorCode: Int? = null
    var message: String? = null

    override fun toString(): String {
        return "KmVersionRequirement(kind=$kind, level=$level, version=$version, errorCode=$errorCode, message=$message)"
    }
}
