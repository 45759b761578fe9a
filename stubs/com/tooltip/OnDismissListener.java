// Stand-in for the Tooltip library's dismiss listener.
package com.tooltip;

public interface OnDismissListener {
    void onDismiss();
}
