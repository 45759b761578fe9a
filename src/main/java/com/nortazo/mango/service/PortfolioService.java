package com.nortazo.mango.service;

import android.app.Activity;
import android.util.Log;

import com.nortazo.mango.Const;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.exception.IMaintenanceException;
import com.nortazo.mango.exception.ISearchException;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserPortfolio;
import com.nortazo.mango.model.UserPortfolioBook;
import com.nortazo.mango.model.event.OnReloadPortfolioEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

/**
 * Each user has at most one portfolio (Firestore "user_portfolio"), whose id is the user's id.
 * This keeps the signed-in user's portfolio in memory for the profile screens, with a copy in the
 * state store under IS_CHECK_WHETHER_PORTFOLIO_IS_CREATED_<uid> for offline starts; that key is
 * dropped on logout and whenever the user's favourites change. Other users' portfolios are cached
 * under LAST_USER_PORTFOLIO_<uid> for an hour.
 */
public class PortfolioService {

    public static final String CURRENT_PORTFOLIO_PREFIX = "IS_CHECK_WHETHER_PORTFOLIO_IS_CREATED_";
    public static final String USER_PORTFOLIO_PREFIX = "LAST_USER_PORTFOLIO_";

    private static final PortfolioService INSTANCE = new PortfolioService();

    private volatile Optional<UserPortfolio> currentUserPortfolio = Optional.empty();

    private volatile int generation;

    public static PortfolioService getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the signed-in user's portfolio on a worker thread, from the server or, when that
     * fails, from the stored copy, then asks the profile screen to redraw it.
     */
    public void init() {
        final int startGeneration = generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!UserService.getInstance().isSignedIn()) {
                        currentUserPortfolio = Optional.empty();
                        return;
                    }
                    String userId = UserService.getInstance().getCurrentUser().getId();
                    try {
                        if (!storeIfCurrent(startGeneration, fetchPortfolio(userId))) {
                            return;
                        }
                        saveCacheKey();
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        if (!storeIfCurrent(startGeneration, loadCached(CURRENT_PORTFOLIO_PREFIX + userId))) {
                            return;
                        }
                    }
                    EventBusUtils.post(new OnReloadPortfolioEvent());
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    public void clear() {
        synchronized (this) {
            generation++;
            currentUserPortfolio = Optional.empty();
        }
    }

    private synchronized boolean storeIfCurrent(int startGeneration, Optional<UserPortfolio> portfolio) {
        if (generation != startGeneration) {
            return false;
        }
        currentUserPortfolio = portfolio;
        return true;
    }

    public Optional<UserPortfolio> getCurrentUserPortfolio() {
        return currentUserPortfolio;
    }

    public void setCurrentUserPortfolio(Optional<UserPortfolio> userPortfolio) {
        currentUserPortfolio = userPortfolio != null ? userPortfolio : Optional.empty();
    }

    /**
     * Stores the current portfolio as the signed-in user's copy, or drops the copy when there is
     * no portfolio.
     */
    public void saveCacheKey() {
        try {
            if (!UserService.getInstance().isSignedIn()) {
                return;
            }
            String key = CURRENT_PORTFOLIO_PREFIX + UserService.getInstance().getCurrentUser().getId();
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            Optional<UserPortfolio> portfolio = currentUserPortfolio;
            if (portfolio.isPresent()) {
                stateRepository.save(new RealmState(key, JsonUtils.objectToJson(portfolio.get())));
            } else {
                stateRepository.delete(key);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Another user's portfolio: the cached copy while younger than an hour, else the server's,
     * which is then cached. When the server cannot be reached an older copy is used. Blocks.
     */
    public Optional<UserPortfolio> getUserPortfolioWithCache(User user) {
        String key = USER_PORTFOLIO_PREFIX + user.getId();
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            if (stateRepository.isExistsWithExpiration(key, Const._1_HOUR)) {
                return loadCached(key);
            }
            Optional<UserPortfolio> portfolio = fetchPortfolio(user.getId());
            if (portfolio.isPresent()) {
                stateRepository.save(new RealmState(key, JsonUtils.objectToJson(portfolio.get())));
            } else {
                stateRepository.delete(key);
            }
            return portfolio;
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return loadCached(key);
    }

    /**
     * Creates the user's empty portfolio, named with the default portfolio title, and returns it
     * as stored (an existing one is kept as it was). Fails when the server call fails. Blocks.
     */
    public Optional<UserPortfolio> addDefaultPortfolio(Activity activity, User user) throws ISearchException, IMaintenanceException {
        UserPortfolio portfolio = new UserPortfolio();
        portfolio.setId(user.getId());
        portfolio.setName(new LangUtils(activity).getStringResourceByName("title_user_detail_portfolio"));
        portfolio.setPortfolioBooks(new HashMap<>());

        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).addPortfolio(portfolio);
        Optional<UserPortfolio> stored = fetchPortfolio(user.getId());
        return stored.isPresent() ? stored : Optional.of(portfolio);
    }

    /**
     * Puts the book (by its id) into the current portfolio and its stored copy. The server is
     * updated by the caller.
     */
    public void updateCurrentUserPortfolioBook(UserPortfolioBook portfolioBook) {
        Optional<UserPortfolio> portfolio = currentUserPortfolio;
        if (!portfolio.isPresent()) {
            return;
        }
        if (portfolio.get().getPortfolioBooks() == null) {
            portfolio.get().setPortfolioBooks(new HashMap<>());
        }
        portfolio.get().getPortfolioBooks().put(portfolioBook.getId(), portfolioBook);
        saveCacheKey();
    }

    /**
     * Renames the current portfolio and its stored copy. The server is updated by the caller.
     */
    public void updateCurrentUserPortfolioName(String name) {
        Optional<UserPortfolio> portfolio = currentUserPortfolio;
        if (!portfolio.isPresent()) {
            return;
        }
        portfolio.get().setName(name);
        saveCacheKey();
    }

    private Optional<UserPortfolio> fetchPortfolio(String userId) throws ISearchException, IMaintenanceException {
        List<UserPortfolio> portfolios = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getPortfolio(Arrays.asList(userId));
        if (portfolios.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(portfolios.get(0));
    }

    private Optional<UserPortfolio> loadCached(String key) {
        try {
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String json = stateRepository.getValueById(key);
            if (json != null) {
                return Optional.ofNullable(JsonUtils.jsonToObject(json, new TypeToken<UserPortfolio>() {
                }));
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
        return Optional.empty();
    }
}
