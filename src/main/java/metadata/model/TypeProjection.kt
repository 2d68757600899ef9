/*
 * Mutable pair of variance and type for one type argument, where two nulls mean a star projection.
 * Equality and hash use both fields, so changing them alters the hash.
 */
package metadata.model

import kotlinx.metadata.KmType
import kotlinx.metadata.KmVariance

class TypeProjection(
    var variance: KmVariance?,
    var type: KmType?
) {
    companion object {
        /**
         * STAR equals any projection whose variance and type are both null.
         */
        @JvmField val STAR: TypeProjection = TypeProjection(null, null)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TypeProjection) return false

        if (variance != other.variance) return false
        if (type != other.type) return false

        return true
    }

    override fun hashCode(): Int {
        var result = variance?.hashCode() ?: 0
        result = 31 * result + (type?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "KmTypeProjection(variance=$variance, type=$type)"
    }
}
