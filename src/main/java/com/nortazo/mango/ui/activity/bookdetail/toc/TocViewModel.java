package com.nortazo.mango.ui.activity.bookdetail.toc;

import androidx.lifecycle.ViewModel;

/**
 * View model of the table-of-contents tabs; the chapter list itself lives in the fragment.
 */
public class TocViewModel extends ViewModel {
}
