package com.nortazo.mango.service;

import android.util.Log;

import com.nortazo.mango.exception.IMaintenanceException;
import com.nortazo.mango.exception.ISearchException;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.Page;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserBlockedItem;
import com.nortazo.mango.model.UserBlockedList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory copy of the signed-in user's block list (Firestore "user_blocked_list/<uid>"). The
 * search service drops comments, collections and activity logs of blocked users through
 * isBlocked. The copy is loaded by init and reloaded on first use after clearAll; the loads block,
 * so isBlocked and findAll run on worker threads.
 */
public class UserBlockListService {

    private static final UserBlockListService INSTANCE = new UserBlockListService();

    private final Map<String, UserBlockedItem> blockedItems = new LinkedHashMap<>();
    private boolean loaded = false;

    public static UserBlockListService getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the list of the user signed in now, on a worker thread.
     */
    public void init() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    reload();
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Forgets the copy; the next use loads the list again, for whoever is signed in then.
     */
    public synchronized void clearAll() {
        blockedItems.clear();
        loaded = false;
    }

    public boolean isBlocked(String userId) {
        if (userId == null) {
            return false;
        }
        synchronized (this) {
            ensureLoaded();
            return blockedItems.containsKey(userId);
        }
    }

    /**
     * Blocks blockedUser for userId on the server, then in the copy. The item keeps the blocked
     * user's name and photo, which the blocked list shows. Fails when the server call fails.
     */
    public void addBlockedUserId(String userId, User blockedUser) throws ISearchException, IMaintenanceException {
        Map<String, Object> extras = new HashMap<>();
        extras.put("USER_NAME", blockedUser.getName());
        extras.put("USER_PHOTO", blockedUser.getPhotoUrl());

        UserBlockedItem item = new UserBlockedItem();
        item.setId(blockedUser.getId());
        item.setExtras(extras);

        INewsSearchService searchService = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
        // The list document must exist before an entry can be added to it; an existing one is
        // kept as it is.
        UserBlockedList emptyList = new UserBlockedList();
        emptyList.setBlockedList(new HashMap<>());
        searchService.addUserBlockedList(userId, emptyList);
        searchService.addBlockedUserId(userId, item);

        synchronized (this) {
            ensureLoaded();
            blockedItems.put(item.getId(), item);
        }

        // Cached comment lists were filtered before the block, so they are dropped.
        UserCacheService.getInstance().cleanAfterChangeComment();
    }

    /**
     * Unblocks on the server, then in the copy. Fails when the server call fails.
     */
    public void deleteBlockedUserId(String userId, String blockedUserId) throws ISearchException, IMaintenanceException {
        NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).deleteBlockedUserId(userId, blockedUserId);
        synchronized (this) {
            blockedItems.remove(blockedUserId);
        }
    }

    /**
     * One page of the blocked users, in list order. A page past the end is empty; total is the
     * number of blocked users.
     */
    public synchronized Page<UserBlockedItem> findAll(int page, int size) {
        ensureLoaded();
        List<UserBlockedItem> all = new ArrayList<>(blockedItems.values());
        int from = Math.min(all.size(), page * size);
        int to = Math.min(all.size(), from + size);
        return new Page<>(new ArrayList<>(all.subList(from, to)), page, size, all.size());
    }

    private synchronized void ensureLoaded() {
        if (!loaded) {
            reload();
        }
    }

    /**
     * Signed out, the list is empty. The server call reports a missing list, and any failure, as
     * an empty one.
     */
    private synchronized void reload() {
        blockedItems.clear();
        if (UserService.getInstance().isSignedIn()) {
            String userId = UserService.getInstance().getCurrentUser().getId();
            Map<String, UserBlockedItem> remote = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE).getUserBlockedList(userId);
            if (remote != null) {
                blockedItems.putAll(remote);
            }
        }
        loaded = true;
    }
}
