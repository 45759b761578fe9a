/*
 * Shows the current or newly picked avatar in a circle and saves a picked image as the account
 * photo. A tap on the preview or the select row opens a square-cropping image picker, and the
 * picked image comes back through setSelectAvatarUri, which redraws the preview and enables the
 * save button. Saving runs on a worker thread because every step blocks: upload first, then a
 * profile update with the returned download URI, then the events, and finally the dialog closes
 * from the main thread. selectAvatarUri is the one piece of state shared by the preview, the
 * button state and the save action.
 */
package com.nortazo.mango.ui.activity.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.model.event.OnChangedAvatarEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.service.impl.FirebaseStorageServiceImpl;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.userdetail.PrivateUserDetailFragment;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppToast;
import com.rejowan.cutetoast.CuteToast;

import java.util.Optional;

/**
 * Changes the signed-in user's avatar. The picker result comes back through MainActivity as
 * OnMainActivityResultEvent, and PrivateUserDetailFragment hands the picked image to
 * setSelectAvatarUri. Saving uploads it to user_avatars/<uid>, sets the download URL as the Firebase
 * account photo and posts OnChangedAvatarEvent.
 */
public class UpdateAvatarDialog extends BaseDialogFragment {

    /**
     * Context for the picker, Glide and the progress dialog, and the way back to the main thread;
     * null after the no-argument constructor until onCreateView fills it from getActivity().
     */
    private Activity activity;
    /**
     * Shown while nothing has been picked; null after the no-argument constructor, in which case
     * Glide shows the fallback drawable.
     */
    private String avatarUrl;
    /**
     * Null until an image is picked; while null the save button stays disabled and the save click
     * returns at once.
     */
    private Uri selectAvatarUri;

    private ImageView imgAvatar;
    private LinearLayout layoutSend;
    private AlertDialog progressDialog;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; it
     * leaves activity and avatarUrl null.
     */
    public UpdateAvatarDialog() {
    }

    public UpdateAvatarDialog(Activity activity, String avatarUrl) {
        this.activity = activity;
        this.avatarUrl = avatarUrl;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null) {
            activity = getActivity();
        }
        View root = inflater.inflate(R.layout.dialog_update_avatar, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog gets its content, and onCreateDialog
        // runs before the fragment's view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private void init(View root) {
        imgAvatar = root.findViewById(R.id.imgAvatar);
        layoutSend = root.findViewById(R.id.layoutSend);
        LinearLayout layoutSelectImage = root.findViewById(R.id.layoutSelectImage);
        LinearLayout layoutClose = root.findViewById(R.id.layoutClose);

        // A pick made before the view existed wins over the stored URL (setSelectAvatarUri skips
        // drawing while imgAvatar is null), so the preview matches what saving would upload.
        showAvatar(selectAvatarUri != null ? selectAvatarUri : avatarUrl);
        checkButtonStatus();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        View.OnClickListener onSelectImage = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                // Picker failures become an error toast instead of a crash; the picked image
                // arrives later through the activity result with REQUEST_CODE_IMAGE_PICKER, not in
                // this listener.
                try {
                    // Square crop, PNG or JPEG only.
                    ImagePicker.with(activity)
                            .crop(1f, 1f)
                            .compress(1024)
                            .galleryMimeTypes(new String[]{"image/png", "image/jpg", "image/jpeg"})
                            .start(PrivateUserDetailFragment.REQUEST_CODE_IMAGE_PICKER);
                } catch (Exception e) {
                    AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
                }
            }
        };
        layoutSelectImage.setOnClickListener(onSelectImage);
        imgAvatar.setOnClickListener(onSelectImage);

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                // With no signed-in user or no pick, the tap does nothing and no progress dialog
                // opens.
                if (firebaseUser == null || selectAvatarUri == null) {
                    return;
                }
                // Copied to a final local so the worker uploads the image chosen at tap time, even
                // if a new pick replaces the field during the upload.
                final Uri uri = selectAvatarUri;
                progressDialog = new MySpotsDialog(activity, R.style.CustomWaiting);
                progressDialog.show();
                // Tasks.await blocks and throws when called on the main thread, so the upload and
                // the profile update run on a plain worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Optional<Uri> downloadUri = FirebaseStorageServiceImpl
                                    .getInstance(activity.getString(R.string.firebase_storage_bucket_uri))
                                    .uploadAvatar(uri, firebaseUser.getUid());
                            // The account photo is set only after the upload has returned its
                            // download URI; an empty Optional makes get() throw
                            // NoSuchElementException, which lands in the catch and shows the error
                            // toast.
                            Tasks.await(firebaseUser.updateProfile(new UserProfileChangeRequest.Builder()
                                    .setPhotoUri(downloadUri.get())
                                    .build()));
                            EventBusUtils.post(new OnChangedAvatarEvent(firebaseUser.getUid()));
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_update_avatar_success", CuteToast.SUCCESS));
                            // Views and dialogs must be touched on the main thread, so both
                            // dialogs are closed there.
                            activity.runOnUiThread(() -> {
                                progressDialog.dismiss();
                                dismiss();
                            });
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_update_displayname_error", CuteToast.ERROR));
                            // On failure only the progress dialog closes, so the picked image
                            // stays and the user can tap save again.
                            activity.runOnUiThread(() -> progressDialog.dismiss());
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * The image picked for the avatar; it is shown and can then be saved.
     */
    public void setSelectAvatarUri(Uri uri) {
        this.selectAvatarUri = uri;
        // imgAvatar is set in init, so before onCreateView this skips the drawing and button
        // updates, which need the views.
        if (imgAvatar != null) {
            showAvatar(uri);
            checkButtonStatus();
        }
    }

    /**
     * source is either a picked Uri or the avatar URL string; a null model gives the fallback
     * drawable and a failed load the error drawable, and both are the same user icon.
     */
    private void showAvatar(Object source) {
        try {
            Glide.with(activity)
                    .load(source)
                    .transform(new CircleCrop())
                    .apply(GlideConst.defaultRequestOptions())
                    .error(R.drawable.user)
                    .fallback(R.drawable.user)
                    .into(imgAvatar);
        } catch (Exception e) {
            // Load errors thrown at once, such as Glide.with on a destroyed activity, are only
            // logged.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Enabled state, clickability and background all follow selectAvatarUri; it uses layoutSend,
     * so it may run only after init.
     */
    private void checkButtonStatus() {
        if (selectAvatarUri == null) {
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }
    }
}
