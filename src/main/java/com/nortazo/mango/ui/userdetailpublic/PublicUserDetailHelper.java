package com.nortazo.mango.ui.userdetailpublic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.nortazo.mango.model.User;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.utils.JsonUtils;

/**
 * Opens a user's public profile (PublicUserDetailActivity, user as JSON in the "user" extra).
 */
public class PublicUserDetailHelper {

    public static void openUserDetail(Context context, User user) {
        openUserDetail(context, user, false);
    }

    /**
     * With refreshProfile the name and photo are first replaced by the user's remote profile
     * (cached for an hour). That lookup blocks, so callers pass true only from a worker thread,
     * as the activity log and the dynamic link handler do.
     */
    public static void openUserDetail(Context context, User user, boolean refreshProfile) {
        try {
            if (refreshProfile) {
                UserService.getInstance().mapUserFromRemoteProfile(user);
            }
            Bundle bundle = new Bundle();
            bundle.putString("user", JsonUtils.objectToJson(user));

            Intent intent = new Intent(context, PublicUserDetailActivity.class);
            intent.putExtras(bundle);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
