/*
 * Runs the sign-in screen: a Google One Tap flow that trades the returned ID token for a Firebase
 * session, an email sign-in dialog and a close button. A Google click shows a waiting dialog and
 * starts One Tap. The system result comes back through onActivityResult, is re-posted on the event
 * bus as OnMainActivityResultEvent, and reaches delegateActivityResult through the main-thread
 * subscriber, which is registered only between onStart and onStop. A successful Firebase sign-in
 * posts toast, login-success and FCM-token events and closes the screen. Failures post toast and
 * error-log events instead of throwing, and progressDialog is the state shared by the click
 * handler and the result path.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.nortazo.mango.model.ErrorLogType;
import com.nortazo.mango.model.event.OnAddFcmTokenEvent;
import com.nortazo.mango.model.event.OnLoginSuccessEvent;
import com.nortazo.mango.model.event.OnMainActivityResultEvent;
import com.nortazo.mango.model.event.OnSaveErrorLogEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.ui.activity.login.SignInEmailDialog;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppDialog;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.UnsupportedApiCallException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.rejowan.cutetoast.CuteToast;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends NoInternetBarActivity {

    private FirebaseAuth firebaseAuth;
    private FirebaseUser currentUser;
    private SignInClient oneTapClient;
    /**
     * Request code passed to startIntentSenderForResult for the One Tap UI; delegateActivityResult
     * acts only on results carrying this value, so both sides must use the same constant.
     */
    private final static int REQ_ONE_TAP = 2;

    /**
     * Replaced by a new waiting dialog on each Google button click and null until the first click,
     * a case hideProgressDialog tolerates.
     */
    private AlertDialog progressDialog;
    /**
     * Always this activity; kept as a field so the anonymous listeners and the helper methods can
     * reach it.
     */
    private Activity activity;
    private LinearLayout signInButtonGoogle;
    private LinearLayout signInButtonEmail;
    private FloatingActionButton btnClose;

    public String lastCacheCoverUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_login);

        activity = this;
        firebaseAuth = FirebaseAuth.getInstance();
        // The same client starts sign-in and, in delegateActivityResult, decodes the returned
        // intent, so it must exist before any result arrives.
        oneTapClient = Identity.getSignInClient(activity);

        // Adjust bottom height
        setAdjustMarginBottom(false);

        init(activity, savedInstanceState);
    }

    private void init(Activity activity, Bundle savedInstanceState) {
        // Sign in button
        signInButtonGoogle = activity.findViewById(R.id.signInButtonGoogle);
        signInButtonEmail = activity.findViewById(R.id.signInButtonEmail);

        // Close button
        btnClose = activity.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);
                finish();
            }
        });

        // Sign in button google onclick
        signInButtonGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlphaAnimationUtils.start(view);

                // Show progress dialog
                progressDialog = new MySpotsDialog(activity, R.style.CustomWaiting);
                // Hidden by hideProgressDialog as soon as the One Tap UI is launched or the
                // request fails, and again when the result is handled.
                progressDialog.show();

                // Offers both saved passwords and Google ID tokens. The server client ID from
                // resources ties the ID token to the web client that GoogleAuthProvider later
                // checks, and turning off authorized-account filtering lists every account on the
                // device, not only ones used before.
                BeginSignInRequest signInRequest = BeginSignInRequest.builder()
                        .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                                .setSupported(true).build())
                        .setGoogleIdTokenRequestOptions(BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
                                .setSupported(true)
                                .setServerClientId(activity.getString(R.string.firebase_gg_web_client_id))
                                .setFilterByAuthorizedAccounts(false)
                                .build())
                        .setAutoSelectEnabled(false) // Always show account list even if only one account
                        .build();

                Task<BeginSignInResult> signInResult = oneTapClient.beginSignIn(signInRequest);
                signInResult
                        .addOnSuccessListener(new OnSuccessListener<BeginSignInResult>() {
                            @Override
                            public void onSuccess(BeginSignInResult beginSignInResult) {
                                try {
                                    // Launches the account chooser, whose result returns to
                                    // onActivityResult with REQ_ONE_TAP. The finally block hides
                                    // the waiting dialog once the chooser is launched, not when it
                                    // returns.
                                    activity.startIntentSenderForResult(
                                            beginSignInResult.getPendingIntent().getIntentSender(), REQ_ONE_TAP,
                                            null, 0, 0, 0, null);
                                } catch (Exception e) {
                                    Log.e("MANGO", "Couldn't start One Tap UI: " + e.getMessage());
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                                    EventBusUtils.post(new OnSaveErrorLogEvent(ErrorLogType.login, ExceptionUtils.getStackTrace(e)));
                                } finally {
                                    hideProgressDialog();
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                hideProgressDialog();
                                Log.w("MANGO", "Login failed: " + e.getMessage());
                                // An unsupported API and an ApiException whose message reports no
                                // matching credential both show the same explanatory dialog; any
                                // other failure gets a generic toast. Every failure is also posted
                                // as a login error log.
                                if (e instanceof UnsupportedApiCallException) {
                                    AppDialog.showDialog(activity, "title_google_error_unsupported_api_call_exception");
                                } else if (e instanceof ApiException
                                        && e.getMessage().contains("Cannot find a matching credential.")) {
                                    AppDialog.showDialog(activity, "title_google_error_unsupported_api_call_exception");
                                } else {
                                    EventBusUtils.post(OnShowToastEvent.fromMsgId("title_google_error_common", CuteToast.ERROR));
                                }
                                EventBusUtils.post(new OnSaveErrorLogEvent(ErrorLogType.login, ExceptionUtils.getStackTrace(e)));
                            }
                        });
            }
        });

        // Sign in button email onclick
        signInButtonEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Not cancelable, so the user must leave through the dialog's own controls.
                    // The cast requires the activity to be a FragmentActivity, and any exception
                    // while building or showing the dialog is only logged.
                    SignInEmailDialog signInEmailDialog = new SignInEmailDialog(activity);
                    signInEmailDialog.setCancelable(false);
                    signInEmailDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "signInEmailDialog");
                } catch (Exception e) {
                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                }
            }
        });

        // Both only change visibility and orientation, after the listeners are attached.
        adjustFilterCopyright();
        adjustOrientation();

        setBlurTransformationSampling(24);
        doOnChangeHomeCover();
    }

    private void adjustFilterCopyright() {
        String currentConfigVersion = AppUtils.getVersion();
        if (ConfigCacheService.isFilterCopyright(currentConfigVersion)){
            signInButtonGoogle.setVisibility(View.VISIBLE);
            signInButtonEmail.setVisibility(View.GONE);
        }else{
            signInButtonGoogle.setVisibility(View.VISIBLE);
            signInButtonEmail.setVisibility(View.VISIBLE);
        }
    }

    private void adjustOrientation() {
        // Check if the device is a tablet
        if (!UIUtils.isTablet(activity)) {
            // Force portrait mode for phones
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is re-posted on the event bus instead of being handled here, so the
        // subscriber below processes it on the main thread. If this activity is not registered at
        // that moment, nothing here processes it.
        EventBusUtils.post(new OnMainActivityResultEvent(requestCode, resultCode, data));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnMainActivityResultEvent event) {
        delegateActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration spans onStart to onStop, and the One Tap result must arrive in that window
        // to reach delegateActivityResult.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Only REQ_ONE_TAP results are acted on. Any other request code falls through with no effect
     * and leaves the waiting dialog untouched.
     */
    private void delegateActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_ONE_TAP:
                try {
                    // Throws ApiException when the user cancelled or the credential could not be
                    // read, and the catch below sorts these by status code.
                    SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
                    String idToken = credential.getGoogleIdToken();
                    // A credential without an ID token, such as a saved password, is silently
                    // ignored: there is no Firebase sign-in and no toast, and only the dialog is
                    // hidden.
                    if (idToken !=  null) {
                        AuthCredential firebaseCredential = GoogleAuthProvider.getCredential(idToken, null);
                        // The listener is scoped to this activity, so it is dropped once the
                        // activity stops. The finally block below runs before this asynchronous
                        // callback fires.
                        firebaseAuth.signInWithCredential(firebaseCredential)
                                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            // Sign in success, update UI with the signed-in user's information
                                            Log.d("MANGO", "signInWithCredential:success");
                                            currentUser = firebaseAuth.getCurrentUser();
                                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_success", CuteToast.SUCCESS));
                                            EventBusUtils.post(new OnLoginSuccessEvent());
                                            EventBusUtils.post(new OnAddFcmTokenEvent());
                                            // The three events are posted before the screen
                                            // closes. A failed sign-in leaves the screen open for
                                            // another try.
                                            finish();
                                        } else {
                                            // If sign in fails, display a message to the user.
                                            Log.w("MANGO", "signInWithCredential:failure", task.getException());
                                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                                            EventBusUtils.post(new OnSaveErrorLogEvent(ErrorLogType.login, ExceptionUtils.getStackTrace(task.getException())));
                                        }
                                    }
                                });
                    }
                } catch (ApiException e) {
                    // A cancel is only logged, a network error gets a toast but no error log, and
                    // any other status code gets both.
                    switch (e.getStatusCode()) {
                        case CommonStatusCodes.CANCELED:
                            Log.d("MANGO", "One-tap dialog was closed.");
                            break;
                        case CommonStatusCodes.NETWORK_ERROR:
                            Log.w("MANGO", "One-tap encountered a network error.");
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                            break;
                        default:
                            Log.w("MANGO", "Couldn't get credential from result."
                                    + e.getLocalizedMessage());
                            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
                            EventBusUtils.post(new OnSaveErrorLogEvent(ErrorLogType.login, ExceptionUtils.getStackTrace(e)));
                            break;
                    }
                } finally {
                    // Runs whether decoding succeeded or threw, so the waiting dialog is hidden
                    // for every REQ_ONE_TAP result.
                    hideProgressDialog();
                }
                break;
        }
    }

    private void hideProgressDialog(){
        try{
            // progressDialog is null if the Google button was never pressed, and several paths
            // dismiss it. Any exception, including the NullPointerException in the null case, is
            // logged and swallowed.
            progressDialog.dismiss();
        }catch (Exception e){
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
