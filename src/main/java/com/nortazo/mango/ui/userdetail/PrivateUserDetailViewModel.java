/*
 * Holds one LiveData string, set to a fixed text in the constructor and exposed read-only through
 * getText.
 */
package com.nortazo.mango.ui.userdetail;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class PrivateUserDetailViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public PrivateUserDetailViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is notifications fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
