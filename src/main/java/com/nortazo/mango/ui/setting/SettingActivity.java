/*
 * Builds the settings screen: onCreate inflates the layout and init wires each row by finding its
 * view, setting its visibility from ConfigCacheService flags (many rows hide when
 * isFilterCopyright is true for the current version), and attaching a click listener that mostly
 * starts another activity. Each row setup catches its own errors and logs them or posts a toast
 * event through EventBusUtils, so one failing row does not stop the rest. The night and contrast
 * switches store their values in StateRepository and post a restart event two seconds later.
 * Deleting an account runs in two steps: the row opens DeleteAccountDialog, and an
 * OnConfirmDeleteUserEvent received on the main thread deletes the Firebase user on a worker
 * thread and then refreshes the screen. onResume refreshes the sign-in-dependent views and the
 * new-version banner, while the tooltip state lives in static fields shared by every instance of
 * the activity.
 */
package com.nortazo.mango.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.nortazo.mango.Const;
import com.nortazo.mango.HomeGuideActivity;
import com.nortazo.mango.HomeSettingActivity;
import com.nortazo.mango.LoginActivity;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.MySpotsDialog;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.PrivacySettingActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.SettingLanguageActivity;
import com.nortazo.mango.StorageActivity;
import com.nortazo.mango.WebViewActivity;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.dynamiclinks.PathEnum;
import com.nortazo.mango.model.event.OnConfirmDeleteUserEvent;
import com.nortazo.mango.model.event.OnDeleteCommentsByUserEvent;
import com.nortazo.mango.model.event.OnLogoutSuccessEvent;
import com.nortazo.mango.model.event.OnReLoginEvent;
import com.nortazo.mango.model.event.OnRestartMainActivityEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ConfigCacheService;
import com.nortazo.mango.service.UserService;
import com.nortazo.mango.ui.activity.backgroundsetting.BackgroundSettingActivity;
import com.nortazo.mango.ui.activity.backup.BackupActivity;
import com.nortazo.mango.ui.activity.requestbook.RequestBookActivity;
import com.nortazo.mango.ui.activity.subscriptionplan.SubscriptionPlanActivity;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppUtils;
import com.nortazo.mango.utils.DeviceUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.UIUtils;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;
import com.rejowan.cutetoast.CuteToast;
import com.tooltip.OnClickListener;
import com.tooltip.Tooltip;

import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingActivity extends NoInternetBarActivity {
  /**
   * Tooltip built for the home-setting row, kept so showCustomHomeTooltip can tell one is already
   * showing and not stack a second; being static, it is shared across every instance of this
   * activity.
   */
  private static Tooltip customHomeTooltip;
  /**
   * Becomes true once the user taps the custom-home tooltip; nothing here resets it, so the
   * tooltip is not rebuilt for the rest of the process.
   */
  private static boolean customHomeTooltipDismiss;
  /**
   * Same role as customHomeTooltip, for the old-version hint anchored on the version text;
   * checkOldVersion reads and replaces it.
   */
  private static Tooltip oldVersionTooltip;
  /**
   * Set when the old-version tooltip is tapped; keeps checkOldVersion from showing it again in
   * this process.
   */
  private static boolean oldVersionTooltipDismiss;
  public static final int CANCEL = 1;
  public static final int CONFIRM = 0;
  public static final int REQUEST_CODE_IMAGE_PICKER = 102;
  public String lastCacheCoverUrl = null;
  /**
   * Set to this in onCreate before init runs; listeners, dialogs and the review flow use it as
   * their context.
   */
  private Activity activity;
  private Switch btnContrastMode;
  private FloatingActionButton btnFbMessenger;
  private Switch btnNightMode;
  private FloatingActionButton btnTiktok;
  private FirebaseUser currentUser;
  private FirebaseAuth firebaseAuth;
  private LinearLayout layoutBackgroundSetting;
  private LinearLayout layoutBackupRestore;
  private CardView layoutBlockAds;
  private LinearLayout layoutCleanStorage;
  private LinearLayout layoutClose;
  private LinearLayout layoutDeleteAccount;
  private LinearLayout layoutGuide;
  private LinearLayout layoutHomeSetting;
  private LinearLayout layoutLanguage;
  private LinearLayout layoutPolicy;
  private LinearLayout layoutPrivacySetting;
  private LinearLayout layoutRequest;
  private LinearLayout layoutReview;
  private LinearLayout layoutShare;
  private LinearLayout layoutTermsOfUse;
  /**
   * Waiting dialog created fresh on each tap of the share row and dismissed by that tap's worker
   * thread when it finishes.
   */
  private AlertDialog progressDialog;
  /**
   * The main container; the version and tooltip code search for views under it and pass it to
   * UIUtils.isVisible as the reference view.
   */
  private View root;
  private TextView txtAppVersion;
  private SettingViewModel viewModel;
  private Gson gson = new Gson();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The screen draws its own header and close row, so the support action bar is hidden.
    getSupportActionBar().hide();
    setContentView(R.layout.activity_setting);
    root = findViewById(R.id.mainContainer);
    // Must be assigned before init, because init reads the package info through activity straight
    // away.
    this.activity = this;
    init(this, savedInstanceState);
  }

  /**
   * Runs from init and again from every onResume, so the button tracks the current UserService
   * user after a return from LoginActivity; each call also replaces the click listener.
   */
  private void checkSupport(Activity hostActivity) {
    try {

      btnFbMessenger = hostActivity.findViewById(R.id.btnFbMessenger);

      if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
        btnFbMessenger.setVisibility(View.GONE);
      } else {
        if (UserService.getInstance().getCurrentUser() == null) {
          btnFbMessenger.setVisibility(View.GONE);
        } else {
          btnFbMessenger.setVisibility(View.VISIBLE);
        }
      }

      btnFbMessenger.setOnClickListener(view -> {
        AlphaAnimationUtils.start(view);
        try {
          // When the setting key is absent the id stays null, and string concatenation then puts
          // the text null at the end of the deep link.
          String fbMessengerId = null;
          if (ConfigCacheService.hasSettingKey("SETTING_SUPPORT_FB_MESSENGER_ID")) {
            fbMessengerId = (String) ConfigCacheService.getSettingValue("SETTING_SUPPORT_FB_MESSENGER_ID");
          }
          final Intent fbMessenger = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://messaging/" + fbMessengerId));
          // With no app registered for this scheme, startActivity throws
          // ActivityNotFoundException, which the catch below turns into an error toast.
          startActivity(fbMessenger);
        } catch (Exception ex) {
          Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
          EventBusUtils.post(new OnShowToastEvent("title_setting_open_fb_messenger_error", CuteToast.ERROR));
        }
      });

    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  private void checkTiktok(Activity hostActivity) {
    try {
      btnTiktok = hostActivity.findViewById(R.id.btnTiktok);
      if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
        btnTiktok.setVisibility(View.GONE);
      } else {
        btnTiktok.setVisibility(View.VISIBLE);
      }
      btnTiktok.setOnClickListener(view -> {
        AlphaAnimationUtils.start(view);
        try {
          String tiktokId = null;
          if (ConfigCacheService.hasSettingKey("SETTING_SUPPORT_TIKTOK_ID")) {
            Object settingValue = ConfigCacheService.getSettingValue("SETTING_SUPPORT_TIKTOK_ID");
            tiktokId = (String) settingValue;
          }
          // Uses an https URL, so a browser can open it when no dedicated app is installed; a
          // missing key again yields the text null in the path.
          Uri uri = Uri.parse("https://www.tiktok.com/" + tiktokId);
          final Intent fbMessenger = new Intent(Intent.ACTION_VIEW, uri);
          startActivity(fbMessenger);
        } catch (Exception ex) {
          Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
          EventBusUtils.post(new OnShowToastEvent("title_setting_open_tiktok_error", CuteToast.ERROR));
        }
      });
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  /**
   * Shows the review row when the remote enable-review flag is on; a tap starts askRatings.
   */
  private void checkReview(Activity hostActivity) {
    try {
      layoutReview = hostActivity.findViewById(R.id.layoutReview);

      if (ConfigCacheService.getSettingEnableReview()) {
        layoutReview.setVisibility(View.VISIBLE);
      } else {
        layoutReview.setVisibility(View.GONE);
      }

      layoutReview.setOnClickListener(view -> {
        AlphaAnimationUtils.start(view);
        askRatings();
      });
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  /**
   * Asks Play Core for a ReviewInfo, then launches the in-app review with it; both steps are
   * asynchronous and report through completion listeners on the returned tasks.
   */
  private void askRatings() {
    // Taken before requestReviewFlow, so the two-second window covers both the request and the
    // launch; for example 300 ms to get the info plus 500 ms for the launch gives 800 ms, below
    // 2000, so openChPlay runs, while a user who spends ten seconds in the review dialog gets no
    // store page.
    long startTime = System.currentTimeMillis();
    ReviewManager reviewManager = ReviewManagerFactory.create(activity);
    Task<ReviewInfo> task = reviewManager.requestReviewFlow();
    task.addOnCompleteListener(task1 -> {
      if (task1.isSuccessful()) {
        ReviewInfo reviewInfo = task1.getResult();
        Task<Void> task2 = reviewManager.launchReviewFlow(activity, reviewInfo);
        task2.addOnCompleteListener(task3 -> {
          // This listener fires when the launch task completes, whether or not a review dialog
          // actually appeared.
          Log.i("MANGO", "Review done!");
          long endTime = System.currentTimeMillis();
          // a flow that finishes almost at once was likely not shown, so fall back to the store page
          if (endTime - startTime < 2000L) {
            openChPlay();
          }
        });
      } else {
        // Only a failed request ends here; it shows a warning toast and does not fall back to the
        // store page.
        EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_open_chplay", CuteToast.WARN));
      }
    });
  }

  /**
   * Opens the app's own store listing, built from getPackageName(), trying the https listing URL
   * first.
   */
  private void openChPlay() {
    try {
      String appPackageName = activity.getPackageName();
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
      } catch (ActivityNotFoundException e) {
        // Runs only when no activity handles the https URL; if the market scheme also fails, the
        // outer catch just logs it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
      }
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  /**
   * Shows the share row when the remote flag is on; a tap shows a waiting dialog, builds the share
   * text on a worker thread and opens the system chooser.
   */
  private void checkShare(Activity hostActivity) {
    try {
      layoutShare = hostActivity.findViewById(R.id.layoutShare);

      if (ConfigCacheService.getSettingEnableShare()) {
        layoutShare.setVisibility(View.VISIBLE);
      } else {
        layoutShare.setVisibility(View.GONE);
      }

      layoutShare.setOnClickListener(view -> {
        AlphaAnimationUtils.start(view);
        try {
          progressDialog = new MySpotsDialog(activity, R.style.CustomWaiting);
          // Not cancelable, so the user cannot dismiss it by hand; the finally block in the worker
          // is what closes it.
          progressDialog.setCancelable(false);
          progressDialog.show();
          new Thread(
              new Runnable() {
                @Override
                public void run() {
                  try {
                    // The invite link is the cloudflare_links_uri string resource followed by a
                    // slash and the name of PathEnum.invite, giving a path ending in /invite.
                    Uri uri = Uri.parse(
                        new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("cloudflare_links_uri") + "/"
                            + PathEnum.invite.name());
                    String subject = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name");
                    String app_name_description =
                        new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("app_name_description");
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    // The shared text has three parts, app name, description and invite link,
                    // separated by blank lines; the app name also becomes the subject.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, subject
                        + "\n\n"
                        + app_name_description
                        + "\n\n"
                        + uri);
                    try {
                      // When no app can receive ACTION_SEND text/plain, the chooser start throws
                      // ActivityNotFoundException and the user sees a warning toast rather than a
                      // logged error.
                      startActivity(Intent.createChooser(shareIntent, "Chia sẻ"));
                    } catch (ActivityNotFoundException e) {
                      EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_found_share_app", CuteToast.WARN));
                    }
                  } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                  } finally {
                    // Runs on success, on a caught error and on a missing share app, so the
                    // non-cancelable dialog is closed in every case the worker reaches.
                    progressDialog.dismiss();
                  }
                }
              })
              .start();
        } catch (Exception ex) {
          // Only failures while creating or showing the dialog or starting the thread land here;
          // errors inside the worker are logged there instead.
          EventBusUtils.post(OnShowToastEvent.fromMsgId("title_can_not_share", CuteToast.ERROR));
        }
      });
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  /**
   * Request row, visible by remote flag; a tap needs a signed-in Firebase user, checked directly
   * through FirebaseAuth and not through UserService.
   */
  private void checkRequest(Activity hostActivity) {
    try {
      layoutRequest = hostActivity.findViewById(R.id.layoutRequest);

      if (ConfigCacheService.getSettingEnableRequest()) {
        layoutRequest.setVisibility(View.VISIBLE);
      } else {
        layoutRequest.setVisibility(View.GONE);
      }

      layoutRequest.setOnClickListener(view -> {
        AlphaAnimationUtils.start(view);
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
          try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
            Bundle bundle = new Bundle();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
          } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
          }
          // After sending the user to LoginActivity the tap ends; RequestBookActivity opens only
          // on a later tap once a user is signed in.
          return;
        }
        try {
          Bundle bundle = new Bundle();
          Intent intent = new Intent(activity, RequestBookActivity.class);
          intent.putExtras(bundle);
          activity.startActivity(intent);
        } catch (Exception ex) {
          EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
        }
      });
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  private void checkGuide(Activity hostActivity) {
    try {
      layoutGuide = hostActivity.findViewById(R.id.layoutGuide);

      if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion()) && ConfigCacheService.getSettingEnableGuide()) {
        layoutGuide.setVisibility(View.VISIBLE);
      } else {
        layoutGuide.setVisibility(View.GONE);
      }

      layoutGuide.setOnClickListener(view -> {
        AlphaAnimationUtils.start(view);
        try {
          Bundle bundle = new Bundle();
          Intent intent = new Intent(activity, HomeGuideActivity.class);
          intent.putExtras(bundle);
          activity.startActivity(intent);
        } catch (Exception ex) {
          EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
        }
      });
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  private void checkPrivacyPolicy(Activity hostActivity) {
    try {
      layoutPolicy = hostActivity.findViewById(R.id.layoutPolicy);

      // Hidden unless the flag is on and the policy URL is not blank, so WebViewActivity never
      // receives an empty URL from a visible row.
      if (ConfigCacheService.getSettingEnablePolicy() && StringUtils.isNotBlank(ConfigCacheService.getSettingEnablePolicyUrl())) {
        layoutPolicy.setVisibility(View.VISIBLE);
      } else {
        layoutPolicy.setVisibility(View.GONE);
      }

      layoutPolicy.setOnClickListener(view -> {
        AlphaAnimationUtils.start(view);
        try {
          Bundle bundle = new Bundle();
          // The URL is read again at tap time rather than captured during setup, so the latest
          // cached value is the one opened.
          bundle.putString("url", ConfigCacheService.getSettingEnablePolicyUrl());
          Intent intent = new Intent(activity, WebViewActivity.class);
          intent.putExtras(bundle);
          activity.startActivity(intent);
        } catch (Exception ex) {
          EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
        }
      });
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  private void checkTermsOfUse(Activity hostActivity) {
    try {
      layoutTermsOfUse = hostActivity.findViewById(R.id.layoutTermsOfUse);

      if (!ConfigCacheService.isFilterCopyright(AppUtils.getVersion())
          && ConfigCacheService.getSettingEnableTermsOfUse()
          && StringUtils.isNotBlank(ConfigCacheService.getSettingTermsOfUseUrl())) {
        layoutTermsOfUse.setVisibility(View.VISIBLE);
      } else {
        layoutTermsOfUse.setVisibility(View.GONE);
      }

      layoutTermsOfUse.setOnClickListener(view -> {
        AlphaAnimationUtils.start(view);
        try {
          Bundle bundle = new Bundle();
          // Passed under the same url extra key the policy row uses for WebViewActivity.
          bundle.putString("url", ConfigCacheService.getSettingTermsOfUseUrl());
          Intent intent = new Intent(activity, WebViewActivity.class);
          intent.putExtras(bundle);
          activity.startActivity(intent);
        } catch (Exception ex) {
          EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
        }
      });
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  private void checkCleanStorage(Activity hostActivity) {
    try {
      layoutCleanStorage = hostActivity.findViewById(R.id.layoutCleanStorage);

      if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
        layoutCleanStorage.setVisibility(View.GONE);
      } else if (ConfigCacheService.getSettingEnableCleanStorage()) {
        layoutCleanStorage.setVisibility(View.VISIBLE);
      } else {
        layoutCleanStorage.setVisibility(View.GONE);
      }

      layoutCleanStorage.setOnClickListener(view -> {
        AlphaAnimationUtils.start(view);
        try {
          Bundle bundle = new Bundle();
          Intent intent = new Intent(activity, StorageActivity.class);
          intent.putExtras(bundle);
          activity.startActivity(intent);
        } catch (Exception ex) {
          EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
        }
      });
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  private void checkNightMode(Activity hostActivity) {
    try {
      btnNightMode = hostActivity.findViewById(R.id.btnNightMode);
      // Night mode is stored as the string form of a boolean under NIGHT_MODE.
      StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
      Boolean valueBool = false;
      if (stateRepository.isExists("NIGHT_MODE")) {
        // Boolean.valueOf is true only for the text true, ignoring case; any other stored text
        // reads as false.
        valueBool = Boolean.valueOf(stateRepository.getValueById("NIGHT_MODE"));
      } else {
        // The first run seeds the stored value with false, so later reads always find the key.
        stateRepository.save(new RealmState("NIGHT_MODE", valueBool.toString()));
      }
      // Set before the listener is attached, so restoring the saved state does not itself trigger
      // a save, toast and restart.
      btnNightMode.setChecked(valueBool.booleanValue());
      btnNightMode.setOnCheckedChangeListener((compoundButton, isChecked) -> {
        try {
          stateRepository.save(new RealmState("NIGHT_MODE", ((Boolean) isChecked).toString()));
          EventBusUtils.post(new OnShowToastEvent("title_restart_when_change_night_mode", CuteToast.INFO));
          // The restart event goes out two seconds later on the main looper, giving the toast time
          // to be seen before MainActivity restarts.
          new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnRestartMainActivityEvent()), 2000);

        } catch (Exception ex) {
          Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
      });
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  // high contrast mode
  private void checkContrastMode(Activity hostActivity) {
    // Same flow as checkNightMode, under the HIGH_CONTRAST_MODE key; it reuses the night-mode
    // toast message and the same two-second restart.
    try {
      btnContrastMode = hostActivity.findViewById(R.id.btnContrastMode);
      StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
      Boolean valueBool = false;
      if (stateRepository.isExists("HIGH_CONTRAST_MODE")) {
        valueBool = Boolean.valueOf(stateRepository.getValueById("HIGH_CONTRAST_MODE"));
      } else {
        stateRepository.save(new RealmState("HIGH_CONTRAST_MODE", valueBool.toString()));
      }
      // As with night mode, the stored state is applied before the listener exists so it does not
      // fire a restart.
      btnContrastMode.setChecked(valueBool.booleanValue());
      btnContrastMode.setOnCheckedChangeListener((compoundButton, isChecked) -> {
        try {
          stateRepository.save(new RealmState("HIGH_CONTRAST_MODE", ((Boolean) isChecked).toString()));
          EventBusUtils.post(new OnShowToastEvent("title_restart_when_change_night_mode", CuteToast.INFO));
          new Handler(Looper.getMainLooper()).postDelayed(() -> EventBusUtils.post(new OnRestartMainActivityEvent()), 2000);

        } catch (Exception ex) {
          Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
      });
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  private void checkPrivacySetting(Activity hostActivity) {
    try {
      layoutPrivacySetting = hostActivity.findViewById(R.id.layoutPrivacySetting);

      if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
        layoutPrivacySetting.setVisibility(View.GONE);
      } else {
        layoutPrivacySetting.setVisibility(View.VISIBLE);
      }

      layoutPrivacySetting.setOnClickListener(view -> {
        AlphaAnimationUtils.start(view);
        try {
          Bundle bundle = new Bundle();
          Intent intent = new Intent(activity, PrivacySettingActivity.class);
          intent.putExtras(bundle);
          activity.startActivity(intent);
        } catch (Exception ex) {
          EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
        }
      });
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  /**
   * The row's visibility is never changed here, so it keeps whatever the layout declares; only the
   * click listener is set.
   */
  private void checkBackgroundSetting(Activity hostActivity) {
    try {
      layoutBackgroundSetting = hostActivity.findViewById(R.id.layoutBackgroundSetting);
      layoutBackgroundSetting.setOnClickListener(view -> {
        AlphaAnimationUtils.start(view);
        try {
          Bundle bundle = new Bundle();
          Intent intent = new Intent(activity, BackgroundSettingActivity.class);
          intent.putExtras(bundle);
          activity.startActivity(intent);
          // Recording HAS_READ_CUSTOM_HOME_HINT as soon as the background screen opens makes
          // showCustomHomeTooltip stop offering the custom-home hint from then on.
          StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
          stateRepository.save(new RealmState("HAS_READ_CUSTOM_HOME_HINT", Boolean.TRUE.toString()));
        } catch (Exception ex) {
          EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
        }
      });
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  private void checkHomeSetting(Activity hostActivity) {
    try {
      layoutHomeSetting = hostActivity.findViewById(R.id.layoutHomeSetting);

      if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
        layoutHomeSetting.setVisibility(View.GONE);
      } else {
        layoutHomeSetting.setVisibility(View.VISIBLE);
      }

      layoutHomeSetting.setOnClickListener(view -> {
        AlphaAnimationUtils.start(view);
        try {
          Bundle bundle = new Bundle();
          Intent intent = new Intent(activity, HomeSettingActivity.class);
          intent.putExtras(bundle);
          activity.startActivity(intent);
        } catch (Exception ex) {
          EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
        }
      });
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  private void checkBlockAds(Activity hostActivity) {
    try {
      layoutBlockAds = hostActivity.findViewById(R.id.layoutBlockAds);

      if (ConfigCacheService.getSettingEnableBlockAds()) {
        if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
          if (ConfigCacheService.getSettingEnableBlockAdsInReview()) {
            layoutBlockAds.setVisibility(View.VISIBLE);
          } else {
            layoutBlockAds.setVisibility(View.GONE);
          }
        } else {
          layoutBlockAds.setVisibility(View.VISIBLE);
        }
      } else {
        // Integer.MAX_VALUE as the default means that without the force key no version code can
        // reach the threshold, so the row stays hidden.
        int versionMinRequire = Integer.MAX_VALUE;
        if (ConfigCacheService.hasSettingKey("SETTING_FORCE_ENABLE_BLOCK_ADS_VERSION_CODE")) {
          // Example: a stored value of 120 and an app version code of 125 pass the check below,
          // and the row is then decided as if the flag were on; text that is not a number makes
          // parseInt throw, and the outer catch leaves the row as the layout declares it, with no
          // click listener.
          versionMinRequire = Integer.parseInt((String) ConfigCacheService.getSettingValue("SETTING_FORCE_ENABLE_BLOCK_ADS_VERSION_CODE"));
        }
        if (AppUtils.getVersionCode() >= versionMinRequire) {
          if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
            if (ConfigCacheService.getSettingEnableBlockAdsInReview()) {
              layoutBlockAds.setVisibility(View.VISIBLE);
            } else {
              layoutBlockAds.setVisibility(View.GONE);
            }
          } else {
            layoutBlockAds.setVisibility(View.VISIBLE);
          }
        } else {
          layoutBlockAds.setVisibility(View.GONE);
        }
      }

      layoutBlockAds.setOnClickListener(view -> {
        AlphaAnimationUtils.start(view);
        // Subscription plans require a signed-in Firebase user; without one the user is sent to
        // LoginActivity and the tap ends there.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
          try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
            Bundle bundle = new Bundle();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
          } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
          }
          return;
        }
        try {
          Bundle bundle = new Bundle();
          Intent intent = new Intent(activity, SubscriptionPlanActivity.class);
          intent.putExtras(bundle);
          activity.startActivity(intent);
        } catch (Exception ex) {
          EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
        }
      });
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  private void checkBackupRestore(Activity hostActivity) {
    try {
      layoutBackupRestore = hostActivity.findViewById(R.id.layoutBackupRestore);

      if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
        layoutBackupRestore.setVisibility(View.GONE);
      } else {
        layoutBackupRestore.setVisibility(View.VISIBLE);
      }

      layoutBackupRestore.setOnClickListener(view -> {
        AlphaAnimationUtils.start(view);
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
          try {
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_require", CuteToast.INFO));
            Bundle bundle = new Bundle();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
          } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            EventBusUtils.post(OnShowToastEvent.fromMsgId("title_setting_signin_error", CuteToast.ERROR));
          }
          return;
        }
        try {
          Bundle bundle = new Bundle();
          Intent intent = new Intent(activity, BackupActivity.class);
          intent.putExtras(bundle);
          activity.startActivity(intent);
        } catch (Exception ex) {
          EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
        }
      });
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  private void checkLanguage(Activity hostActivity) {
    try {
      layoutLanguage = hostActivity.findViewById(R.id.layoutLanguage);

      // The row is hidden when the DeviceUtils device check returns true and shown otherwise;
      // config flags do not affect it.
      if (DeviceUtils.isXiaomi()) {
        layoutLanguage.setVisibility(View.GONE);

      } else {
        layoutLanguage.setVisibility(View.VISIBLE);
      }

      layoutLanguage.setOnClickListener(view -> {
        AlphaAnimationUtils.start(view);
        try {
          Bundle bundle = new Bundle();
          Intent intent = new Intent(activity, SettingLanguageActivity.class);
          intent.putExtras(bundle);
          activity.startActivity(intent);
        } catch (Exception ex) {
          EventBusUtils.post(OnShowToastEvent.fromMsgId("title_error", CuteToast.ERROR));
        }
      });
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  /**
   * Unlike the other setup methods it has no try/catch, so an exception here leaves init and
   * onCreate.
   */
  private void checkLogin(Activity hostActivity) {
    layoutDeleteAccount = hostActivity.findViewById(R.id.layoutDeleteAccount);
    // Init FirebaseAuth
    firebaseAuth = FirebaseAuth.getInstance();
    currentUser = FirebaseAuth.getInstance().getCurrentUser();

    layoutDeleteAccount.setOnClickListener(view -> {
      AlphaAnimationUtils.start(view);
      final DeleteAccountDialog deleteAccountDialog = new DeleteAccountDialog(activity);
      deleteAccountDialog.setCancelable(false);
      // The cast works because this activity is a FragmentActivity subclass; the dialog's
      // confirmation comes back as an OnConfirmDeleteUserEvent, handled below.
      deleteAccountDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "deleteAccountDialog");
    });

    showLoginResult();
  }

  /**
   * Delivered on the main thread; the deletion itself moves to a worker thread because Tasks.await
   * blocks and must not run on the main thread.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(OnConfirmDeleteUserEvent event) {
    try {
      currentUser = firebaseAuth.getCurrentUser();
      if (currentUser != null) {
        new Thread(
            new Runnable() {
              @Override
              public void run() {
                try {
                  // The uid is captured before the delete, because currentUser is cleared
                  // afterwards and the comment-cleanup event still needs it.
                  String userUid = currentUser.getUid();
                  Task task = currentUser.delete();
                  // block this worker thread until the deletion completes
                  Tasks.await(task);
                  currentUser = null;
                  // Refreshing views and posting the follow-up events happens back on the UI
                  // thread: sign out, delete the user's comments, hide the delete row, then show
                  // the success toast.
                  activity.runOnUiThread(
                      new Runnable() {
                        @Override
                        public void run() {
                          EventBusUtils.post(new OnLogoutSuccessEvent());
                          EventBusUtils.post(new OnDeleteCommentsByUserEvent(userUid));
                          showLoginResult();
                          EventBusUtils.post(new OnShowToastEvent("title_setting_delete_account_success", CuteToast.SAD));
                        }
                      });
                } catch (Exception ex) {
                  if (ex instanceof ExecutionException) {
                    // Firebase wraps task failures in ExecutionException; a message naming the
                    // recent-login exception posts OnReLoginEvent so the user can sign in again,
                    // and any other failure is only logged with no toast.
                    if (ex.getMessage().contains("com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException")) {
                      EventBusUtils.post(new OnReLoginEvent());
                    }
                  }
                  Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
              }
            })
            .start();
      }
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  /**
   * Shows the delete-account row only while FirebaseAuth has a current user, and refreshes the
   * currentUser field as a side effect.
   */
  private void showLoginResult() {
    currentUser = firebaseAuth.getCurrentUser();
    if (currentUser != null) {
      // log on
      layoutDeleteAccount.setVisibility(View.VISIBLE);
    } else {
      // not logged in
      layoutDeleteAccount.setVisibility(View.GONE);
    }
  }

  private void init(Activity hostActivity, Bundle savedInstanceState) {
    txtAppVersion = hostActivity.findViewById(R.id.txtAppVersion);
    activity.getPackageManager();
    try {
      // The label is the title_version string followed by a space and versionName; a
      // NameNotFoundException leaves the text as the layout set it.
      String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
      String titleVersion = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_version");
      txtAppVersion.setText(titleVersion + " " + version);
    } catch (PackageManager.NameNotFoundException ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }

    txtAppVersion = hostActivity.findViewById(R.id.txtAppVersion);

    layoutClose = hostActivity.findViewById(R.id.layoutClose);
    layoutClose.setOnClickListener(view -> {
      AlphaAnimationUtils.start(view);
      finish();
    });
    // The switches are set up first, then each row; every check except checkLogin catches its own
    // errors, so one failure does not skip the rows after it.
    checkNightMode(hostActivity);
    checkContrastMode(hostActivity);

    checkBlockAds(hostActivity);
    checkHomeSetting(hostActivity);
    checkPrivacySetting(hostActivity);
    checkBackgroundSetting(hostActivity);
    checkBackupRestore(hostActivity);
    checkLanguage(hostActivity);
    checkSupport(hostActivity);
    checkTiktok(hostActivity);
    checkReview(hostActivity);
    checkShare(hostActivity);
    checkRequest(hostActivity);
    checkGuide(hostActivity);
    checkPrivacyPolicy(hostActivity);
    checkTermsOfUse(hostActivity);
    checkCleanStorage(hostActivity);
    checkLogin(hostActivity);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Sign-in state can change while another screen is in front, so the delete row and support
    // button are recomputed on every resume.
    showLoginResult();
    checkSupport(activity);
    setBookCoverAlpha(0.15f);
    doOnChangeHomeCover();

    // Schedules the new-version banner check, which runs two seconds after each resume.
    checkShowNewVersion();
  }

  private void checkShowOldVersionHint() {
    if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
      return;
    }
    Timer timer = new Timer();
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        // TimerTask runs on the timer's own thread, so each tick posts its work to the main looper
        // before touching views.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          try {
            TextView txtAppVersion = root.findViewById(R.id.txtAppVersion);
            if (UIUtils.isVisible(root, txtAppVersion)) {
              // The return only ends this tick; the timer keeps firing, and the guards in
              // checkOldVersion keep it from stacking tooltips.
              checkOldVersion();
              return;
            }

          } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
          }
        }, 0);
      }
    };
    timer.scheduleAtFixedRate(timerTask, 2000, 4000);
  }

  /**
   * Shows the old-version tooltip on the version text when the config marks this version as old,
   * the text is on screen, no such tooltip is showing and the user has not dismissed it before.
   */
  private void checkOldVersion() {
    try {
      if (ConfigCacheService.isOldVersion(AppUtils.getVersion())) {
        Optional<String> newestVersion = ConfigCacheService.getNewestVersion();
        TextView txtAppVersion = root.findViewById(R.id.txtAppVersion);
        if (UIUtils.isVisible(root, txtAppVersion)) {
          // show hint
          if (oldVersionTooltip == null || !oldVersionTooltip.isShowing()) {
            if (!oldVersionTooltipDismiss) {
              // Colors are resolved from MainActivity's instance when it exists, else from the
              // application context.
              Context context = null;
              if (MainActivity.mainActivityInstance != null) {
                context = MainActivity.mainActivityInstance;
              } else {
                context = MyApplication.getAppContext();
              }
              int bkgColor = context.getResources().getColor(R.color.colorSearchNewestVersion, null);
              int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);

              LangUtils langUtils = new LangUtils(MainActivity.mainActivityInstance);
              String titleTooltipOldVersionFormat = langUtils.getStringResourceByName("title_tooltip_old_version");
              // The format string receives the newest version, or an empty string when the config
              // has none.
              String titleTooltipOldVersion = String.format(titleTooltipOldVersionFormat,
                  newestVersion.isPresent() ? newestVersion.get() : "");

              oldVersionTooltip = new Tooltip.Builder(txtAppVersion)
                  .setText(titleTooltipOldVersion)
                  .setTextColor(textColor)
                  .setBackgroundColor(bkgColor)
                  .setCornerRadius(16)
                  .setPadding(14)
                  .setCancelable(true)
                  .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(Tooltip tooltip) {
                      try {
                        // open chplay
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                          openChPlay();
                        }, 0);

                      } catch (Exception ex) {
                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                      } finally {
                        // The dismissed flag and the dismiss call are in finally, so the hint goes
                        // away and stays away even if posting openChPlay throws.
                        oldVersionTooltipDismiss = true;
                        oldVersionTooltip.dismiss();
                      }
                    }
                  })
                  .show();

            }
          }
        }
      }
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  private void checkShowNewVersion() {
    if (ConfigCacheService.isFilterCopyright(AppUtils.getVersion())) {
      return;
    }
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      try {
        checkNewVersion();
      } catch (Exception ex) {
        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
      }
    }, 2000);
  }

  /**
   * Shows the new-version banner with the newest version filled into its text, or hides it when
   * the version is current; it runs after every resume and replaces the click listener each time.
   */
  private void checkNewVersion() {
    try {
      LinearLayout layoutNewVersion = root.findViewById(R.id.layoutNewVersion);
      if (ConfigCacheService.isOldVersion(AppUtils.getVersion())) {
        Optional<String> newestVersion = ConfigCacheService.getNewestVersion();

        layoutNewVersion.setVisibility(View.VISIBLE);
        TextView txtNewVersion = root.findViewById(R.id.txtNewVersion);
        // As with the tooltip, an absent newest version is formatted as an empty string.
        txtNewVersion.setText(String.format(
            new LangUtils(MainActivity.mainActivityInstance)
                .getStringResourceByName("title_tooltip_install_new_version_"),
            newestVersion.isPresent() ? newestVersion.get() : ""));

        layoutNewVersion.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            try {
              new Handler(Looper.getMainLooper()).postDelayed(() -> {
                openChPlay();
              }, 0);

            } catch (Exception ex) {
              Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            }
          }
        });
      } else {
        layoutNewVersion.setVisibility(View.GONE);
      }
    } catch (Exception ex) {
      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
    }
  }

  /**
   * Polls every 1000 ms after a 2000 ms delay and, whenever the home-setting row is on screen,
   * tries to show the custom-home tooltip on the main looper.
   */
  private void checkShowCustomHomeHint() {
    Timer timer = new Timer();
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
          try {
            LinearLayout layoutHomeSetting = root.findViewById(R.id.layoutHomeSetting);
            if (UIUtils.isVisible(root, layoutHomeSetting)) {
              showCustomHomeTooltip();
              return;
            }

          } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
          }
        }, 0);
      }
    };
    timer.scheduleAtFixedRate(timerTask, 2000, 1000);
  }

  /**
   * Shows the custom-home hint only when none is showing, it was not tapped in this process,
   * HAS_READ_CUSTOM_HOME_HINT is unset, and the first-seen time lies within the allowed window.
   */
  private void showCustomHomeTooltip() {
    if (customHomeTooltip == null || !customHomeTooltip.isShowing()) {
      if (!customHomeTooltipDismiss) {
        LinearLayout layoutHomeSetting = root.findViewById(R.id.layoutHomeSetting);
        Context context = null;
        if (MainActivity.mainActivityInstance != null) {
          context = MainActivity.mainActivityInstance;
        } else {
          context = MyApplication.getAppContext();
        }
        int bkgColor = context.getResources().getColor(R.color.colorSearchTooltip, null);
        int textColor = context.getResources().getColor(R.color.colorTextPrimaryLight, null);
        String titleHomeSettingHint = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName(
            "title_home_setting_hint_tooltip");

        StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
        // The first time the hint is considered, the current time is saved as its first-seen
        // timestamp; later calls keep that original value.
        if (!stateRepository.isExists("READ_CUSTOM_HOME_HINT_FIRST_TIME")) {
          stateRepository.save(
              new RealmState("READ_CUSTOM_HOME_HINT_FIRST_TIME", String.valueOf(System.currentTimeMillis())));
        }
        if (!stateRepository.isExists("HAS_READ_CUSTOM_HOME_HINT")) {
          long currentTimeMillis = System.currentTimeMillis();
          long fistReadCustomHomeHintTime = currentTimeMillis;
          // Always true here, because the key was written just above if it was missing; on the
          // very first showing the difference is therefore 0.
          if (stateRepository.isExists("READ_CUSTOM_HOME_HINT_FIRST_TIME")) {
            fistReadCustomHomeHintTime =
                Long.parseLong(stateRepository.getValueById("READ_CUSTOM_HOME_HINT_FIRST_TIME"));
          }
          long diffTime = currentTimeMillis - fistReadCustomHomeHintTime;
          // diffTime is in milliseconds, so ONE_DAY must be a millisecond count for this product
          // to be a number of days; the hint still shows when the difference exactly equals the
          // limit.
          long maxDiffTime = Const.ONE_DAY * Const.READ_CUSTOM_HOME_HINT_MAX_DAYS;
          if (diffTime <= maxDiffTime) {
            customHomeTooltip = new Tooltip.Builder(layoutHomeSetting)
                .setText(titleHomeSettingHint)
                .setTextColor(textColor)
                .setBackgroundColor(bkgColor)
                .setCornerRadius(16)
                .setPadding(14)
                .setCancelable(true)
                .setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(Tooltip tooltip) {
                    try {
                      // The persisted flag stops the hint across restarts, while
                      // customHomeTooltipDismiss in finally stops it for the rest of this process
                      // even if the save fails.
                      stateRepository.save(new RealmState("HAS_READ_CUSTOM_HOME_HINT", Boolean.TRUE.toString()));
                    } catch (Exception ex) {
                      Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                    } finally {
                      customHomeTooltipDismiss = true;
                      customHomeTooltip.dismiss();
                    }
                  }
                })
                .show();
          }
        }
      }
    }
  }
}
