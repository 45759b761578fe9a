package com.nortazo.mango.ui.favourite.favourite;

import androidx.lifecycle.ViewModel;

/**
 * ViewModel obtained by FavouriteFragment; the screen keeps no state in it.
 */
public class FavouriteViewModel extends ViewModel {
}
