/*
 * Exposes one fixed text string to observers through read-only LiveData.
 */
package com.nortazo.mango.ui.setting;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SettingViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SettingViewModel() {
        mText = new MutableLiveData<>();
        // setValue only works on the main thread, so this ViewModel must be created there.
        mText.setValue("This is setting activity");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
