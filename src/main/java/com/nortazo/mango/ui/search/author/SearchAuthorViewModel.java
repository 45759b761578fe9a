package com.nortazo.mango.ui.search.author;

import androidx.lifecycle.ViewModel;

/**
 * ViewModel obtained by SearchAuthorFragment; the screen keeps no state in it.
 */
public class SearchAuthorViewModel extends ViewModel {
}
