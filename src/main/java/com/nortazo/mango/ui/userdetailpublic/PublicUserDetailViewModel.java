package com.nortazo.mango.ui.userdetailpublic;

import androidx.lifecycle.ViewModel;

/**
 * ViewModel field of PublicUserDetailActivity; the screen keeps no state in it.
 */
public class PublicUserDetailViewModel extends ViewModel {
}
