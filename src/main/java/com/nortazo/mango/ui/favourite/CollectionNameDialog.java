/*
 * Edits the name of the collection it was given and enables send only while the field holds
 * non-blank text. On send, a signed-in user takes createCollection when the collection has no id,
 * or renameCollection otherwise. Creation is local: the object gets its fields, is serialized to
 * JSON and handed to the detail screen. Renaming runs on a worker thread: it reads the stored
 * copy, writes the new name and keywords, mirrors them into the caller's object and posts
 * OnUpdateCollectionEvent. Once that event is posted, FavouriteParentFragment reloads My
 * collections.
 */
package com.nortazo.mango.ui.favourite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.nortazo.mango.BaseDialogFragment;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.R;
import com.nortazo.mango.UserCollectionDetailActivity;
import com.nortazo.mango.model.NewsProvider;
import com.nortazo.mango.model.PublicAccessEnum;
import com.nortazo.mango.model.UserCollection;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.model.event.OnUpdateCollectionEvent;
import com.nortazo.mango.service.INewsSearchService;
import com.nortazo.mango.service.NewsSearchFactory;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.Normalizer;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Names a user collection. A collection without an id is a new one: it gets an id, owner and empty
 * book set, and UserCollectionDetailActivity opens to pick its books (that screen saves it). A
 * stored collection is renamed in place: only the name and its keywords are written, so books
 * picked but not yet saved on the detail screen stay unsaved.
 */
public class CollectionNameDialog extends BaseDialogFragment {

    /**
     * Context for the progress dialog and the detail screen, and the thread used for runOnUiThread
     * after the rename; unset when the no-argument constructor is used.
     */
    private Activity activity;
    /**
     * The caller's object, changed in place by both paths so that the caller sees the new id or
     * name.
     */
    private UserCollection collection;

    private LinearLayout layoutSend;
    private LinearLayout layoutSendParent;
    private TextInputLayout txtName;
    private AlertDialog progressDialog;

    /**
     * Needed by the fragment framework to recreate the dialog; such an instance has no activity or
     * collection.
     */
    public CollectionNameDialog() {
    }

    public CollectionNameDialog(Activity activity, UserCollection collection) {
        this.activity = activity;
        this.collection = collection;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_collection_name, container, false);
        init(root);
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * createCollection assigns an id, so this is true only until the first send of a new
     * collection.
     */
    private boolean isNew() {
        return collection.getId() == null;
    }

    private void init(View root) {
        TextView txtDialogTitle = root.findViewById(R.id.txtDialogTitle);
        LinearLayout layoutClose = root.findViewById(R.id.layoutClose);
        layoutSend = root.findViewById(R.id.layoutSend);
        layoutSendParent = root.findViewById(R.id.layoutSendParent);
        txtName = root.findViewById(R.id.txtName);

        txtDialogTitle.setText(isNew() ? R.string.title_collection_create : R.string.lbl_update_name);
        txtName.getEditText().setText(collection.getName());
        // Sets the starting state before the watcher is added, so an empty name starts with send
        // disabled and a prefilled one enabled.
        checkButtonStatus();

        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                dismiss();
            }
        });

        txtName.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkButtonStatus();
            }
        });

        layoutSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlphaAnimationUtils.start(v);
                // Signed out, the tap does nothing and the dialog stays open.
                if (!UserService.getInstance().isSignedIn()) {
                    return;
                }
                // The typed name is trimmed before saving, e.g. "  Poems " is stored as "Poems";
                // send is enabled only for non-blank text, so the trimmed name is not empty here.
                String name = txtName.getEditText().getText().toString().trim();
                if (isNew()) {
                    createCollection(name);
                } else {
                    renameCollection(name);
                }
            }
        });
    }

    private void createCollection(String name) {
        try {
            long now = System.currentTimeMillis();
            collection.setId(UUID.randomUUID().toString());
            collection.setName(name);
            // Both keyword lists are derived from the name, so every change of name rebuilds them,
            // as renameCollection does too.
            collection.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(name)));
            collection.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(name)));
            collection.setUser(UserService.getInstance().getCurrentUser());
            // A new collection starts public, with its time and createdTime both set from the same
            // clock reading.
            collection.setPublicAccess(PublicAccessEnum.public_mode);
            collection.setTime(now);
            collection.setCreatedTime(now);
            collection.setCovers(new ArrayList<>());
            // Starts with no covers and no books; the detail screen picks the books.
            collection.setCollectionBooks(new HashSet<>());

            Bundle bundle = new Bundle();
            // Passed as JSON under the "collection" key, the same key FavouriteParentFragment uses
            // when it opens a collection for editing.
            bundle.putString("collection", JsonUtils.objectToJson(collection));
            Intent intent = new Intent(activity, UserCollectionDetailActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
            dismiss();
        } catch (Exception e) {
            // On failure the dialog stays open, with the id and other fields already set on the
            // caller's object.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void renameCollection(final String name) {
        // Shown on the main thread before the worker starts; both the success and error branches
        // dismiss it.
        progressDialog = new MySpotsDialog(activity, R.style.CustomWaiting);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    INewsSearchService service = NewsSearchFactory.pickService(NewsProvider.TAMARIND_FIREBASE);
                    // Rewrites the stored copy, so fields edited only in the caller's object are
                    // not written; when no stored copy is found, the caller's object itself is
                    // written.
                    List<UserCollection> stored = service.getCollections(Arrays.asList(collection.getId()));
                    UserCollection target = CollectionUtils.isEmpty(stored) ? collection : stored.get(0);
                    target.setName(name);
                    target.setKeywords(Arrays.asList(Normalizer.buildSequenceKeyword(name)));
                    target.setExactKeywords(Arrays.asList(Normalizer.buildExactKeyword(name)));
                    service.addUserCollection(target);

                    // The caller's object is the one its screen shows and later saves.
                    collection.setName(name);
                    collection.setKeywords(target.getKeywords());
                    collection.setExactKeywords(target.getExactKeywords());
                    // FavouriteParentFragment subscribes to this event and reloads My collections.
                    EventBusUtils.post(new OnUpdateCollectionEvent(collection));

                    // Views may be touched only on the main thread, so both dialogs are closed
                    // there.
                    activity.runOnUiThread(() -> {
                        progressDialog.dismiss();
                        dismiss();
                    });
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    // The error toast goes through the event bus, and this dialog stays open with
                    // the typed name so the user can try again.
                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_update_displayname_error", CuteToast.ERROR));
                    progressDialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * isBlank treats whitespace as empty, e.g. "   " disables send; enabled, clickable and the
     * background colour are always switched together.
     */
    private void checkButtonStatus() {
        if (StringUtils.isBlank(txtName.getEditText().getText().toString())) {
            layoutSend.setEnabled(false);
            layoutSend.setClickable(false);
            layoutSend.setBackgroundResource(R.drawable.background_button_gray);
        } else {
            layoutSend.setEnabled(true);
            layoutSend.setClickable(true);
            layoutSend.setBackgroundResource(R.drawable.background_button_organe);
        }
        layoutSendParent.setVisibility(View.VISIBLE);
    }
}
