package com.nortazo.mango.ui.home.all;

import androidx.lifecycle.ViewModel;

/**
 * ViewModel scoped to AllFragment. The fragment keeps its data in static fields, so nothing is
 * held here.
 */
public class AllViewModel extends ViewModel {
}
