package com.nortazo.mango.service;

import android.util.Log;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.RealmFavouriteSubject;
import com.nortazo.mango.model.event.OnSaveFavouriteSubjectEvent;
import com.nortazo.mango.repository.FavouriteSubjectRepository;

/**
 * Remembers the quotation subjects the user looks at; the quotations slideshow is searched by
 * them. Rows older than the cleaner's interval are dropped by CacheCleanerService.
 */
public class FavouriteSubjectService {

    /**
     * Saves the subject with the current time, so seeing it again moves it to the front of the
     * newest-first list.
     */
    public void saveFavouriteSubject(OnSaveFavouriteSubjectEvent event) {
        try {
            RealmFavouriteSubject favouriteSubject = new RealmFavouriteSubject();
            favouriteSubject.setId(event.getSubjectId());
            favouriteSubject.setTime(System.currentTimeMillis());

            FavouriteSubjectRepository repository = new FavouriteSubjectRepository(MyApplication.getAppContext().getApplicationContext());
            repository.save(favouriteSubject);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
