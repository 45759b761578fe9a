package com.nortazo.mango.service;

import android.util.Log;

import com.nortazo.mango.MyApplication;
import com.nortazo.mango.model.RealmFavouriteCategory;
import com.nortazo.mango.model.event.OnSaveFavouriteCategoryEvent;
import com.nortazo.mango.repository.FavouriteCategoryRepository;

/**
 * Remembers the categories the user looks at; the home "today" row, the reels and the
 * suggestions are searched by them. Rows older than the cleaner's interval are dropped by
 * CacheCleanerService.
 */
public class FavouriteCategoryService {

    /**
     * Saves the category with the current time, so seeing it again moves it to the front of the
     * newest-first list.
     */
    public void saveFavouriteCategory(OnSaveFavouriteCategoryEvent event) {
        try {
            RealmFavouriteCategory favouriteCategory = new RealmFavouriteCategory();
            favouriteCategory.setId(event.getCategoryId());
            favouriteCategory.setTime(System.currentTimeMillis());

            FavouriteCategoryRepository repository = new FavouriteCategoryRepository(MyApplication.getAppContext().getApplicationContext());
            repository.save(favouriteCategory);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
