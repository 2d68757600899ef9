/*
 * Value object pairing an annotation name with its named arguments; equality and hash cover both,
 * and toString renders it as "@name(a = 1, b = 2)".
 */
package metadata.model

import kotlinx.metadata.KmAnnotationArgument

class Annotation(val name: String, val arguments: Map<String, KmAnnotationArgument>) {
    override fun equals(other: Any?): Boolean {
        return this === other ||
            (other is Annotation && name == other.name && arguments == other.arguments)
    }

    override fun hashCode(): Int {
        return 31 * name.hashCode() + arguments.hashCode()
    }

    override fun toString(): String {
        val args = arguments.toList().joinToString { (name, value) ->
            "$name = $value"
        }
        return "@$name($args)"
    }
}
