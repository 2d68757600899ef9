/*
 * Mutable version-requirement record. Reading kind, level or version before they are set throws,
 * toString included, while errorCode and message may stay null.
 */
package metadata.model

import kotlinx.metadata.KmVersion
import kotlinx.metadata.KmVersionRequirementLevel
import kotlinx.metadata.KmVersionRequirementVersionKind

class VersionRequirement {
    lateinit var kind: KmVersionRequirementVersionKind
    lateinit var level: KmVersionRequirementLevel
    lateinit var version: KmVersion
    var errorCode: Int? = null
    var message: String? = null

    override fun toString(): String {
        return "KmVersionRequirement(kind=$kind, level=$level, version=$version, errorCode=$errorCode, message=$message)"
    }
}
