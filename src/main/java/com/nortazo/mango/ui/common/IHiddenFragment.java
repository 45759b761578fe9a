package com.nortazo.mango.ui.common;

/**
 * A tab fragment of MainActivity that is told when it is hidden behind another tab.
 */
public interface IHiddenFragment {
    void setHidden(boolean hidden);
}
