package com.nortazo.mango.ui.activity.bookdetail.bookrelated;

import androidx.lifecycle.ViewModel;

/**
 * View model type the list screens declare a field of; they keep no state in it.
 */
public class BookRelatedViewModel extends ViewModel {
}
