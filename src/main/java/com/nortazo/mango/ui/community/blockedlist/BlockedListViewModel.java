/*
 * Holds one LiveData string, set once when the model is built, for the fragment's
 * ViewModelProvider lookup.
 */
package com.nortazo.mango.ui.community.blockedlist;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class BlockedListViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public BlockedListViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
