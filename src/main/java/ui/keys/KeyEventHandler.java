/*
 * Contract for a Compose modifier node that receives key events in a normal pass and a preview
 * pass.
 */
package ui.keys;

import android.view.KeyEvent;

import androidx.compose.ui.node.DelegatableNode;

public interface KeyEventHandler extends DelegatableNode {
    boolean onKeyEvent(KeyEvent event);

    boolean onPreviewKeyEvent(KeyEvent event);
}
