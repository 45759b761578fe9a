package com.nortazo.mango.ui.common;

import androidx.fragment.app.Fragment;

/**
 * Common base of the app's book screens hosted as fragments (NoInternetFragment and the tab
 * fragments built on it). Subclasses use only the plain Fragment API.
 */
public abstract class BaseBookFragment extends Fragment {
}
