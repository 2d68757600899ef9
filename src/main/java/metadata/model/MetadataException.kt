/*
 * Reports invalid metadata as an IllegalArgumentException, optionally wrapping a cause.
 */
package metadata.model

class MetadataException(message: String, cause: Throwable? = null) : IllegalArgumentException(message, cause)
