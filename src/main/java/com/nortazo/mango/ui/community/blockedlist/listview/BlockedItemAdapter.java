/*
 * Shows a list of blocked users, where each row has a name, a round photo, a delete control that
 * asks before unblocking, and taps that open the user's public profile. onBindViewHolder reads the
 * name and photo from each item's extras map and stores the row position as a tag on the delete
 * view. A delete tap builds a confirmation dialog whose buttons send CONFIRM or CANCEL to a
 * ConfirmDeletedItem handler made for that click. On CONFIRM the handler runs the delete on a new
 * thread, then posts back to the main looper to raise a toast event, a deletion event and cache
 * clearing. The adapter never removes rows from dataList itself.
 */
package com.nortazo.mango.ui.community.blockedlist.listview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.LoginActivity;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyAlertDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.User;
import com.nortazo.mango.model.UserBlockedItem;
import com.nortazo.mango.model.event.OnDeleteBlockedUserEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.service.UserBlockListService;
import com.nortazo.mango.service.UserCacheService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.userdetailpublic.PublicUserDetailHelper;
import com.nortazo.mango.utils.LangUtils;
import com.rejowan.cutetoast.CuteToast;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BlockedItemAdapter extends RecyclerView.Adapter<BlockedItemViewHolder> {

    private LayoutInflater mInflater;
    private List<UserBlockedItem> dataList;
    private Context context;
    private AlertDialog progressDialog;

    public static final int CONFIRM = 0;
    public static final int CANCEL = 1;

    /**
     * Created inside a click listener, so it is bound to the main thread's looper and
     * handleMessage runs there. It holds the item chosen when the dialog opened. Only CONFIRM
     * starts work; CANCEL reaches handleMessage and does nothing.
     */
    private class ConfirmDeletedItem extends Handler {
        private Object object;
        private Integer position;

        public ConfirmDeletedItem(Object object, Integer position) {
            this.object = object;
            this.position = position;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CONFIRM) {
                try {
                    //call API delete blocked user
                    UserBlockedItem userBlockedItem = (UserBlockedItem) object;
                    // When signed out at this point nothing happens and no prompt appears. The
                    // worker thread checks again, and only that second check leads to askLogin.
                    if (UserService.getInstance().isSignedIn()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    User currentUser;
                                    if (UserService.getInstance().isSignedIn() == false) {
                                        askLogin(context);
                                        return;
                                    } else {
                                        currentUser = UserService.getInstance().getCurrentUser();
                                    }
                                    // Blocking service call kept off the main thread. If it
                                    // throws, the catch below logs it and posts an error toast,
                                    // and no success events are sent.
                                    UserBlockListService.getInstance().deleteBlockedUserId(currentUser.getId(), userBlockedItem.getId());
                                    // The success events and cache clearing run back on the main
                                    // thread, and only after the delete call has returned
                                    // normally.
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        try {
                                            //notify
                                            Map<String, Object> extras = userBlockedItem.getExtras();
                                            // The toast shows an empty name when extras lack
                                            // USER_NAME; a null extras map throws into the catch
                                            // below instead.
                                            String userName = "";
                                            if (extras.containsKey("USER_NAME")) {
                                                userName = (String) extras.get("USER_NAME");
                                            }
                                            // The resource named title_comment_unblock_success is
                                            // used as a format string with the user name as its
                                            // single argument.
                                            EventBusUtils.post(OnShowToastEvent.fromMsg(String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_comment_unblock_success"), userName), CuteToast.DELETE));
                                            // Announces the deleted id to subscribers; this
                                            // adapter does not drop the row or notify RecyclerView
                                            // itself.
                                            EventBusUtils.post(new OnDeleteBlockedUserEvent(userBlockedItem.getId()));

                                            // These three UserCacheService caches are cleared only
                                            // after a successful unblock.
                                            UserCacheService.getInstance().cleanAllActivityScreen();
                                            UserCacheService.getInstance().cleanMyselfActivityScreen();
                                            UserCacheService.getInstance().cleanAfterChangeComment();
                                        } catch (Exception e) {
                                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                        }
                                    });
                                } catch (Exception e) {
                                    Log.e("MANGO", "Unexpected error: " + e.getMessage(), e);
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                                }
                            }
                        }).start();
                    }
                } catch (Exception ex) {
                    Log.e("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
                }
            }
        }
    }

    /**
     * The context given here is later used for Glide, for the dialog and for starting
     * LoginActivity. dataList may be null, which getItemCount treats as an empty list.
     */
    public BlockedItemAdapter(Context context, List<UserBlockedItem> dataList) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public BlockedItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blocked_item, parent, false);
        return new BlockedItemViewHolder((view));
    }

    @Override
    public void onBindViewHolder(BlockedItemViewHolder holder, int position) {
        try {
            // A bad position or null list throws into the outer catch, and the row then keeps
            // whatever it last showed.
            final UserBlockedItem obj = dataList.get(position);
            Map<String, Object> extras = obj.getExtras();

            String userName = "";
            if (extras.containsKey("USER_NAME")) {
                userName = (String) extras.get("USER_NAME");
            }
            String userPhoto = "";
            if (extras.containsKey("USER_PHOTO")) {
                userPhoto = (String) extras.get("USER_PHOTO");
            }

            // The text is set to an empty string rather than left alone because a recycled holder
            // still carries the previous row's name.
            if (StringUtils.isNotBlank(userName))
                holder.txtTitle.setText(userName);
            else
                holder.txtTitle.setText("");

            String displayCoverImage = userPhoto;
            try {
                // Placeholder, error and fallback all use default_image, so a missing or failing
                // photo still shows an image. A Glide exception is caught here so the listeners
                // below are still attached.
                Glide.with(context)
                        .load(displayCoverImage)
                        .transform(new CircleCrop())
                        .apply(GlideConst.defaultRequestOptions()).placeholder(R.drawable.default_image).error(R.drawable.default_image).fallback(R.drawable.default_image).into(holder.imgCover);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

            //delete event
            String name = userName;
            // The position is read from the view tag when the row is clicked, but the name in the
            // dialog is the one captured at bind time. For example, a row bound at position 3 is
            // tagged 3, so a click loads dataList.get(3).
            View.OnClickListener deleteClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Integer position = (Integer) view.getTag();
                        UserBlockedItem obj = dataList.get(position);
                        newAskOption(new ConfirmDeletedItem(obj, position), name).show();
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            };
            holder.layoutDelete.setOnClickListener(deleteClickListener);
            // The tag is reset on every bind, so a recycled row points at its new position.
            holder.layoutDelete.setTag(Integer.valueOf(position));

            //user open event
            User user = new User();
            // The profile screen gets a minimal User with only the id, name and photo URL from
            // this item.
            user.setId(obj.getId());
            user.setName(userName);
            user.setPhotoUrl(userPhoto);
            holder.txtTitle.setOnClickListener(v -> {
                PublicUserDetailHelper.openUserDetail(context, user, false);
            });
            holder.imgCover.setOnClickListener(v -> {
                PublicUserDetailHelper.openUserDetail(context, user, false);
            });
        } catch (Exception ex) {
            Log.e("MANGO", ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * When called from the handler this runs on the worker thread. It posts an info toast and then
     * starts LoginActivity with an empty bundle. If the launch fails, it logs and posts the
     * sign-in error toast instead.
     */
    private void askLogin(Context context) {
        try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
            Bundle bundle = new Bundle();
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
        }
    }

    /**
     * Builds the dialog but does not show it; the caller calls show(). The text comes from string
     * resources looked up through MainActivity.mainActivityInstance, with the user name put into
     * the message. Each button sends its code to the handler and then dismisses the dialog.
     */
    private AlertDialog newAskOption(final Handler handler, String userName) {
        String message = String.format(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_comment_unblock_ask"), userName);
        String yes = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_yes");
        String no = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_ask_for_delete_no");
        AlertDialog dialog = new MyAlertDialog(this.context);
        dialog.setMessage(message);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.sendEmptyMessage(CONFIRM);
                dialog.dismiss();
            }
        });

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                handler.sendEmptyMessage(CANCEL);
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Only swaps the reference; the caller must notify the adapter for the list to redraw.
     */
    public void setDataList(List<UserBlockedItem> dataList) {
        this.dataList = dataList;
    }

    @Override
    public int getItemCount() {
        if (dataList == null)
            return 0;
        return dataList.size();
    }

    @Override
    public void onViewRecycled(BlockedItemViewHolder holder) {
        try {
            super.onViewRecycled(holder);
            // Cancels any pending image load so a late result cannot land in the view after it is
            // reused for another row.
            Glide.with(context).clear(holder.imgCover);
        } catch (Exception e) {
            Log.e("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
