package com.nortazo.mango.ui.search;

import androidx.lifecycle.ViewModel;

/**
 * ViewModel obtained by SearchFragment; the screen keeps no state in it.
 */
public class SearchViewModel extends ViewModel {
}
