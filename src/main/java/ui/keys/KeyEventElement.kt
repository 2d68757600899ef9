/*
 * Compose modifier element for key handling. create builds the node once, and on recomposition
 * update copies the new handler lambdas into the existing node.
 */
package ui.keys

import androidx.compose.ui.node.ModifierNodeElement

/** The modifier element that creates a KeyEventNode and hands it new handlers on update. */
class KeyEventElement(
    val onKeyEvent: Function1<*, *>?,
    val onPreviewKeyEvent: Function1<*, *>?,
) : ModifierNodeElement<KeyEventNode>() {
    override fun create(): KeyEventNode = KeyEventNode(onKeyEvent, onPreviewKeyEvent)

    override fun update(node: KeyEventNode) {
        node.keyHandler = onKeyEvent
        node.previewKeyHandler = onPreviewKeyEvent
    }

    /**
     * Comparing the lambdas by identity lets Compose skip update when the same handler instances
     * are passed again.
     */
    override fun equals(other: Any?): Boolean =
        other is KeyEventElement && onKeyEvent === other.onKeyEvent && onPreviewKeyEvent === other.onPreviewKeyEvent

    override fun hashCode(): Int = 31 * (onKeyEvent?.hashCode() ?: 0) + (onPreviewKeyEvent?.hashCode() ?: 0)
}
