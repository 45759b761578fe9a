package com.nortazo.mango.ui.search.book;

import androidx.lifecycle.ViewModel;

/**
 * ViewModel obtained by SearchBookFragment; the screen keeps no state in it.
 */
public class SearchBookViewModel extends ViewModel {
}
