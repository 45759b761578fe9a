/*
 * Base activity that keeps a no-internet bar in step with NetworkChangeReceiver and draws the
 * screen background from the stored background setting. It registers on the event bus in onStart
 * and unregisters in onStop, so OnNoInternetEvent posts reach onMessageEvent only while the
 * activity is visible. onResume re-checks the bar, sets the window flags and status bar colors,
 * and adjusts the bottom margin and contrast. Subclasses call doOnChangeHomeCover, which chooses
 * between a color or gradient layout, a custom image, or the last book cover shown blurred. Images
 * are fetched on a background thread and set through Glide on the UI thread.
 */
package com.nortazo.mango;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.nortazo.mango.model.BackgroundImageType;
import com.nortazo.mango.model.BackgroundSetting;
import com.nortazo.mango.model.BackgroundSettingDefaultHolder;
import com.nortazo.mango.model.BackgroundType;
import com.nortazo.mango.model.event.OnNoInternetEvent;
import com.nortazo.mango.receiver.network.NetworkChangeReceiver;
import com.nortazo.mango.receiver.network.NoInternetBarUtils;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ThemeService;
import com.nortazo.mango.ui.activity.bookdetail.BookQuickViewBottomDialogService;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.BitmapUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.UIContrastUtils;
import com.nortazo.mango.utils.UINavBottomUtils;
import com.google.gson.reflect.TypeToken;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoInternetBarActivity extends AppCompatActivity implements IResizableNavigationBar {
    /**
     * Set to this in onCreate and read by the background methods and their thread callbacks, so
     * those methods must run after onCreate.
     */
    private Activity currentActivity;

    /**
     * When false, setFullscreen leaves the status bar icon colors unchanged.
     */
    private boolean adjustLightStatusBar = true;
    /**
     * When false, adjustMarginBottom does nothing.
     */
    private boolean adjustMarginBottom = true;

    /**
     * Holds the URL of the last cover that was loaded, so doAutoChangeHomeCover skips the download
     * when the stored cover has not changed. It is null until the first load and after a custom
     * image is shown.
     */
    public String lastCacheCoverUrl = null;

    /**
     * Sampling factor passed to BlurTransformation next to the fixed radius 25; a larger value
     * shrinks the bitmap more before blurring. It is read when the Glide request is built, so a
     * change applies to the next load.
     */
    private int blurTransformationSampling = 1;
    /**
     * Alpha for the book cover image in doAutoChangeHomeCover, from 0 (invisible) to 1 (opaque).
     * Custom images use the alpha stored in the background setting instead.
     */
    private float bookCoverAlpha = 0.4f;
    /**
     * When true, every onResume dismisses the dialog held by BookQuickViewBottomDialogService.
     */
    private boolean checkBookQuickView = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The bus subscription ends in onStop, so network events posted while the activity was
        // stopped are missed; this check on each resume catches up with the current state.
        checkInternet(false);
        setFullscreen();
        adjustMarginBottom();
        adjustContrast();
        if (checkBookQuickView) {
            BookQuickViewBottomDialogService.getInstance().dismiss();
        }
    }

    private void setFullscreen() {
        try {
            // FLAG_LAYOUT_NO_LIMITS lets the window extend under the system bars. The mask and the
            // value are the same flag, so no other window flags change.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            // Set statusbar font color
            if (adjustLightStatusBar && !ThemeService.getInstance().getNightMode()) {
                // Dark icons are chosen three ways. From API R the insets controller sets light
                // status bars. From API O the view visibility flags set both light status and
                // light navigation bars. On older versions only the light status bar flag is set.
                // All of this is skipped in night mode.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    getWindow().getInsetsController().setSystemBarsAppearance(
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
                } else {
                    getWindow().getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void adjustMarginBottom() {
        try {
            if (adjustMarginBottom) {
                // The content root and the mainContainer view go to UINavBottomUtils. Any failure,
                // such as a layout without mainContainer, is logged instead of thrown.
                View focusedRootView = findViewById(android.R.id.content).getRootView();
                View resizableNavigationBar = findViewById(R.id.mainContainer);
                UINavBottomUtils.adjustBottomLegacy(currentActivity, focusedRootView, resizableNavigationBar);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    public void setAdjustLightStatusBar(boolean adjustLightStatusBar) {
        this.adjustLightStatusBar = adjustLightStatusBar;
    }

    public void setAdjustMarginBottom(boolean adjustMarginBottom) {
        this.adjustMarginBottom = adjustMarginBottom;
    }

    public void setBlurTransformationSampling(int blurTransformationSampling) {
        this.blurTransformationSampling = blurTransformationSampling;
    }

    public void setBookCoverAlpha(float bookCoverAlpha) {
        this.bookCoverAlpha = bookCoverAlpha;
    }

    public void setCheckBookQuickView(boolean checkBookQuickView) {
        this.checkBookQuickView = checkBookQuickView;
    }

    // Called on the main thread when an OnNoInternetEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNoInternetEvent event) {
        checkInternet(false);
    }

    /**
     * Reads the current connectivity state from NetworkChangeReceiver and hands it to
     * NoInternetBarUtils together with the noInternetBar view. showImmediate is forwarded
     * unchanged; both callers here pass false.
     */
    protected void checkInternet(boolean showImmediate) {
        try {
            View noInternetBar = this.findViewById(R.id.noInternetBar);
            NoInternetBarUtils.toggleNoInternetBar(this, noInternetBar, NetworkChangeReceiver.isNoInternet(), showImmediate);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the activity is on the bus only between onStart
        // and onStop.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Starts from the default setting and replaces it only when SETTING_BACKGROUND is stored,
     * parsing its JSON. For example, type image with image type book_cover goes to
     * doAutoChangeHomeCover, type image with any other image type goes to the custom image, and
     * any other background type goes to the color layout. Each branch hides the view the other
     * branches show.
     */
    protected void doOnChangeHomeCover() {
        try {
            // get setting from storage
            BackgroundSetting backgroundSetting = BackgroundSettingDefaultHolder.getDefault();
            StateRepository bookSourceRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String settingKey = "SETTING_BACKGROUND";
            if (bookSourceRepository.isExists(settingKey)) {
                String jsonData = bookSourceRepository.getValueById(settingKey);
                backgroundSetting = JsonUtils.jsonToObject(jsonData, new TypeToken<BackgroundSetting>() {
                });
            }
            // background type
            if (BackgroundType.image == backgroundSetting.getBackgroundType()) {
                if (BackgroundImageType.book_cover == backgroundSetting.getBackgroundImageType()) {
                    doAutoChangeHomeCover();
                } else {
                    doChangeBackgroundCustomImage(backgroundSetting);
                }
            } else {
                doChangeBackgroundColor(backgroundSetting);
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Shows the color layout and hides the cover image. The dark overlay is visible only in night
     * mode. Each view step has its own try, so one missing view does not stop the others.
     */
    private void doChangeBackgroundColor(BackgroundSetting backgroundSetting) {
        try {
            View linearLayoutDarkOverlay = null;
            LinearLayout linearLayoutBackground = currentActivity.findViewById(R.id.layoutBackground);

            // random color if require
            if (BackgroundImageType.random_color == backgroundSetting.getBackgroundImageType()){
                BackgroundSettingDefaultHolder.fillColorsFromDefault(backgroundSetting);
            }

            // set gradient background color
            if (backgroundSetting.isColorGradient()) {
                // The four colors blend from the top-left corner to the bottom-right corner.
                int[] colors = {backgroundSetting.getColor1(), backgroundSetting.getColor2(), backgroundSetting.getColor3(), backgroundSetting.getColor4()};
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);

                float[] floatArray = new float[8];
                for (int i = 0; i < 8; ++i) {
                    floatArray[i] = 30;
                }

                gd.setCornerRadii(floatArray);
                gd.setCornerRadius(0);
                linearLayoutBackground.setBackground(gd);
            } else {
                // A gradient from a color to itself gives a flat fill of color1.
                int[] colors = {backgroundSetting.getColor1(), backgroundSetting.getColor1()};
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);

                linearLayoutBackground.setBackground(gd);
            }

            // set alpha
            linearLayoutBackground.setAlpha(backgroundSetting.getColorAlpha() / Const.MAX_ALPHA);
            // show background color layout
            linearLayoutBackground.setVisibility(LinearLayout.VISIBLE);

            // hide cover layout
            try {
                ImageView coverHighlightImageView = currentActivity.findViewById(R.id.imgCoverHighlight);
                coverHighlightImageView.setVisibility(ImageView.GONE);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

            // update dark overlay
            try {
                linearLayoutDarkOverlay = currentActivity.findViewById(R.id.layoutBackgroundDarkOverlay);
                if (ThemeService.getInstance().getNightMode()) {
                    linearLayoutDarkOverlay.setVisibility(View.VISIBLE);
                } else {
                    linearLayoutDarkOverlay.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Shows the cover view with the alpha stored in the setting, hides the color layout, then
     * loads the image at getImageUri into the cover view.
     */
    private void doChangeBackgroundCustomImage(BackgroundSetting backgroundSetting) {
        try {
            // get cover image view
            ImageView coverHighlightImageView = currentActivity.findViewById(R.id.imgCoverHighlight);

            // show cover
            coverHighlightImageView.setVisibility(ImageView.VISIBLE);

            // set alpha
            coverHighlightImageView.setAlpha(backgroundSetting.getCustomImageAlpha() / Const.MAX_ALPHA);
            // the custom image replaces the cover, so the next book-cover load must download again
            lastCacheCoverUrl = null;

            // hide background color layout
            try {
                LinearLayout linearLayoutBackground = currentActivity.findViewById(R.id.layoutBackground);
                linearLayoutBackground.setVisibility(LinearLayout.GONE);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

            // The bitmap is fetched on a new thread, and the Glide load is posted back with
            // runOnUiThread because views may only be changed on the UI thread. A null bitmap
            // leaves the view as it was.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // get bitmap from url
                        Bitmap bitmap = BitmapUtils.getBitmapFromUrl(backgroundSetting.getImageUri());
                        if (bitmap != null) {
                            // show image
                            currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Blur is applied only when the setting asks for it. Both
                                        // paths show default_image when the load fails or the
                                        // model is null.
                                        if (backgroundSetting.isCustomImageBlur()) {
                                            Glide.with(currentActivity.getApplicationContext())
                                                    .load(bitmap)
                                                    .transform(new BlurTransformation(25, blurTransformationSampling))
                                                    .apply(GlideConst.defaultRequestOptions())
                                                    .error(R.drawable.default_image)
                                                    .fallback(R.drawable.default_image)
                                                    .into(coverHighlightImageView);
                                        } else {
                                            Glide.with(currentActivity.getApplicationContext())
                                                    .load(bitmap)
                                                    .apply(GlideConst.defaultRequestOptions())
                                                    .error(R.drawable.default_image)
                                                    .fallback(R.drawable.default_image)
                                                    .into(coverHighlightImageView);
                                        }
                                    } catch (Exception e) {
                                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }
                }
            });
            thread.start();

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * Shows the cover view at bookCoverAlpha and hides the color layout. It then loads the URL
     * stored under LAST_COVER_IMAGE_URL only if it differs from lastCacheCoverUrl. With no stored
     * URL, the view keeps whatever it showed before.
     */
    private void doAutoChangeHomeCover() {
        try {
            // get cover image view
            ImageView coverHighlightImageView = currentActivity.findViewById(R.id.imgCoverHighlight);

            // show cover
            coverHighlightImageView.setVisibility(ImageView.VISIBLE);

            // set alpha
            coverHighlightImageView.setAlpha(bookCoverAlpha);

            // hide background color layout
            try {
                LinearLayout linearLayoutBackground = currentActivity.findViewById(R.id.layoutBackground);
                linearLayoutBackground.setVisibility(LinearLayout.GONE);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

            // get last cover if require
            StateRepository bookSourceRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String cover = null;
            String coverRecentlyKey = "LAST_COVER_IMAGE_URL";
            if (bookSourceRepository.isExists(coverRecentlyKey)) {
                cover = bookSourceRepository.getValueById(coverRecentlyKey);
            }

            // check recently change
            if (cover != null && (lastCacheCoverUrl == null || !cover.equals(lastCacheCoverUrl))) {
                lastCacheCoverUrl = cover;
                // cover is reassigned above, so it is not effectively final; this copy can be
                // captured by the anonymous Runnable.
                String finalCover = cover;

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // get bitmap from url
                            Bitmap bitmap = BitmapUtils.getBitmapFromUrl(finalCover);
                            if (bitmap != null) {
                                // show image
                                currentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Glide.with(currentActivity.getApplicationContext())
                                                    .load(bitmap)
                                                    .transform(new BlurTransformation(25, blurTransformationSampling))
                                                    .apply(GlideConst.defaultRequestOptions())
                                                    .error(R.drawable.default_image)
                                                    .fallback(R.drawable.default_image)
                                                    .into(coverHighlightImageView);
                                        } catch (Exception e) {
                                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                });
                thread.start();
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    private void adjustContrast() {
        try {
            // update high contrast mode
            boolean isHighContrastMode = ThemeService.getInstance().getHighContrastMode();
            // The whole window is passed here, while the dialogs pass their decor view.
            UIContrastUtils.adjustContrast(getWindow(), isHighContrastMode);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
