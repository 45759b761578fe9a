package com.nortazo.mango.ui.home.category;

import androidx.lifecycle.ViewModel;

/**
 * ViewModel scoped to the category grid fragments. They keep their data in static fields, so
 * nothing is held here.
 */
public class CategoryViewModel extends ViewModel {
}
