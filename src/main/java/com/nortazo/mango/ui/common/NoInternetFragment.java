/*
 * Base fragment that keeps a no-internet bar in step with the network state and paints the screen
 * background from a saved background setting. The bar is refreshed on each resume, and also
 * whenever an OnNoInternetEvent arrives while the fragment is registered on the event bus between
 * onStart and onStop. doOnChangeHomeCover is the protected entry point for the background. It
 * reads the stored setting, or the default holder's when none is stored. It then takes one of
 * three paths: a blurred last book cover, a custom image URI, or a solid or gradient colour layer.
 * Last, it applies high-contrast mode. Both image paths fetch the bitmap on a new thread and post
 * it back to the main looper, where Glide loads it into imgCoverHighlight.
 */
package com.nortazo.mango.ui.common;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.nortazo.mango.Const;
import com.nortazo.mango.GlideConst;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.R;
import com.nortazo.mango.model.BackgroundImageType;
import com.nortazo.mango.model.BackgroundSetting;
import com.nortazo.mango.model.BackgroundSettingDefaultHolder;
import com.nortazo.mango.model.BackgroundType;
import com.nortazo.mango.model.event.OnNoInternetEvent;
import com.nortazo.mango.receiver.network.NetworkChangeReceiver;
import com.nortazo.mango.receiver.network.NoInternetBarUtils;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.service.ThemeService;
import com.nortazo.mango.utils.BitmapUtils;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.UIContrastUtils;
import com.google.gson.reflect.TypeToken;

import jp.wasabeef.glide.transformations.BlurTransformation;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoInternetFragment extends BaseBookFragment {

    /**
     * Sampling factor handed, with a fixed radius of 25, to every BlurTransformation in this
     * class; a subclass can change it through the setter before the background is drawn.
     */
    private int blurTransformationSampling = 1;
    /**
     * Alpha used for imgCoverHighlight only on the book-cover path; the custom-image path takes
     * its alpha from the stored setting instead.
     */
    private float bookCoverAlpha = 0.4F;

    public void setBlurTransformationSampling(int blurTransformationSampling) {
        this.blurTransformationSampling = blurTransformationSampling;
    }

    public void setBookCoverAlpha(float bookCoverAlpha) {
        this.bookCoverAlpha = bookCoverAlpha;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes false for animation, so coming back to the screen sets the bar straight to the
        // current state from NetworkChangeReceiver.isNoInternet().
        checkInternet(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNoInternetEvent event) {
        checkInternet(false);
    }

    /**
     * getView() is null before the view exists and after it is destroyed, so findViewById throws
     * there; the catch turns that into a logged warning instead of a crash.
     */
    protected void checkInternet(boolean animation) {
        try {
            NoInternetBarUtils.toggleNoInternetBar(getContext(), getView().findViewById(R.id.noInternetBar), NetworkChangeReceiver.isNoInternet(), animation);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration matches onStop's unregister, so onMessageEvent receives events only while
        // the fragment is started.
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    /**
     * Any exception is logged and stops the whole update, including the adjustContrast call,
     * because adjustContrast sits inside the same try. Examples are a malformed stored JSON string
     * or a missing view.
     */
    protected void doOnChangeHomeCover() {
        try {
            BackgroundSetting backgroundSetting = BackgroundSettingDefaultHolder.getDefault();
            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());

            if (stateRepository.isExists("SETTING_BACKGROUND")) {
                String json = stateRepository.getValueById("SETTING_BACKGROUND");
                // The anonymous TypeToken subclass gives JsonUtils the concrete BackgroundSetting
                // type to parse into.
                backgroundSetting = JsonUtils.jsonToObject(json, new TypeToken<BackgroundSetting>() {
                });
            }

            // Only BackgroundType.image reaches an image path. Every other background type goes to
            // the colour path, which still reads the image type to detect random_color.
            if (BackgroundType.image == backgroundSetting.getBackgroundType()) {
                if (BackgroundImageType.book_cover == backgroundSetting.getBackgroundImageType()) {
                    doAutoChangeHomeCover();
                } else {
                    doChangeBackgroundCustomImage(backgroundSetting);
                }
            } else {
                doChangeBackgroundColor(backgroundSetting);
            }
            // Runs as soon as the chosen path returns; the image paths have only started their
            // download threads by then, so contrast is applied before the new bitmap is shown.
            adjustContrast();
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage());
        }
    }

    /**
     * Shows layoutBackground and hides imgCoverHighlight, the reverse of what both image paths do,
     * so only one of the two layers is visible at a time.
     */
    private void doChangeBackgroundColor(BackgroundSetting backgroundSetting) {
        try {
            LinearLayout layoutBackground = getView().findViewById(R.id.layoutBackground);
            if (BackgroundImageType.random_color == backgroundSetting.getBackgroundImageType()) {
                // For random_color the colours are refilled from the default holder before they
                // are read below; this changes the BackgroundSetting object passed in.
                BackgroundSettingDefaultHolder.fillColorsFromDefault(backgroundSetting);
            }

            if (backgroundSetting.isColorGradient()) {
                int[] colors = new int[4];
                colors[0] = backgroundSetting.getColor1();
                colors[1] = backgroundSetting.getColor2();
                colors[2] = backgroundSetting.getColor3();
                colors[3] = backgroundSetting.getColor4();
                // Four colour stops spread along the top-left to bottom-right diagonal in the
                // order color1 to color4.
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                float[] radius = new float[8];
                for (int i = 0; i < radius.length; i++) {
                    radius[i] = 30;
                }
                gradientDrawable.setCornerRadii(radius);
                gradientDrawable.setCornerRadius(0);
                layoutBackground.setBackground(gradientDrawable);
            } else {
                // A solid colour is drawn as a two-stop gradient with color1 at both ends, so both
                // branches set the same drawable type.
                int[] colors = new int[2];
                colors[0] = backgroundSetting.getColor1();
                colors[1] = backgroundSetting.getColor1();
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                layoutBackground.setBackground(gradientDrawable);
            }
            // A stored alpha equal to Const.MAX_ALPHA yields 1, fully opaque; smaller stored
            // values give a more transparent layer.
            layoutBackground.setAlpha(backgroundSetting.getColorAlpha() / Const.MAX_ALPHA);
            layoutBackground.setVisibility(View.VISIBLE);
            // Each optional view has its own try block, so a layout without that view does not
            // stop the remaining steps.
            try {
                ImageView imgCoverHighlight = getView().findViewById(R.id.imgCoverHighlight);
                imgCoverHighlight.setVisibility(View.GONE);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

            try {
                View layoutBackgroundDarkOverlay = getView().findViewById(R.id.layoutBackgroundDarkOverlay);
                // The overlay is visible only while ThemeService reports night mode and is hidden
                // otherwise.
                if (ThemeService.getInstance().getNightMode()) {
                    layoutBackgroundDarkOverlay.setVisibility(View.VISIBLE);
                } else {
                    layoutBackgroundDarkOverlay.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage());
        }
    }

    /**
     * The image view is made visible with the setting's custom alpha, and the colour layer is
     * hidden, before the download starts. The view keeps whatever it last showed until the new
     * bitmap loads, and keeps it for good if the fetch returns null.
     */
    private void doChangeBackgroundCustomImage(BackgroundSetting backgroundSetting) {

        try {
            ImageView imgCoverHighlight = getView().findViewById(R.id.imgCoverHighlight);
            imgCoverHighlight.setVisibility(View.VISIBLE);
            imgCoverHighlight.setAlpha(backgroundSetting.getCustomImageAlpha() / Const.MAX_ALPHA);

            try {
                LinearLayout layoutBackground = getView().findViewById(R.id.layoutBackground);
                layoutBackground.setVisibility(View.GONE);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

            // BitmapUtils.getBitmapFromUrl runs on this new thread rather than the main thread;
            // any exception it throws is logged inside run().
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bitmap bitmap = BitmapUtils.getBitmapFromUrl(backgroundSetting.getImageUri());

                        if (bitmap != null) {
                            // Glide and view access go through the main looper. getView() may be
                            // null by the time the post runs, and the inner catch logs that case.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(() -> {
                                try {
                                    // Blur is optional here, unlike the book-cover path, which
                                    // always blurs.
                                    if (backgroundSetting.isCustomImageBlur()) {
                                        Glide.with(getView().getContext().getApplicationContext())
                                                .load(bitmap)
                                                .transform(new BlurTransformation(25, blurTransformationSampling))
                                                .apply(GlideConst.defaultRequestOptions())
                                                .error(R.drawable.default_image)
                                                .fallback(R.drawable.default_image).
                                                into(imgCoverHighlight);
                                    } else {
                                        Glide.with(getView().getContext().getApplicationContext()).
                                                load(bitmap).
                                                apply(GlideConst.defaultRequestOptions())
                                                .error(R.drawable.default_image)
                                                .fallback(R.drawable.default_image).
                                                into(imgCoverHighlight);
                                    }
                                } catch (Exception e) {
                                    Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                    }

                }
            });
            t.start();

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    /**
     * The URL comes from the value stored under LAST_COVER_IMAGE_URL. When none is stored, the
     * image view is still made visible with bookCoverAlpha, but nothing new is loaded into it.
     */
    private void doAutoChangeHomeCover() {
        try {
            ImageView imgCoverHighlight = getView().findViewById(R.id.imgCoverHighlight);
            imgCoverHighlight.setVisibility(View.VISIBLE);
            imgCoverHighlight.setAlpha(bookCoverAlpha);

            try {
                LinearLayout layoutBackground = getView().findViewById(R.id.layoutBackground);
                layoutBackground.setVisibility(View.GONE);
            } catch (Exception e) {
                Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
            }

            StateRepository stateRepository = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            String cover = null;
            if (stateRepository.isExists("LAST_COVER_IMAGE_URL")) {
                cover = stateRepository.getValueById("LAST_COVER_IMAGE_URL");
            }

            if (cover != null) {
                final String finalCover = cover;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bitmap bitmap = BitmapUtils.getBitmapFromUrl(finalCover);

                            if (bitmap != null) {

                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(() -> {
                                    try {
                                        Glide.with(getView().getContext().getApplicationContext())
                                                .load(bitmap)
                                                .transform(new BlurTransformation(25, blurTransformationSampling))
                                                .apply(GlideConst.defaultRequestOptions())
                                                .error(R.drawable.default_image)
                                                .fallback(R.drawable.default_image).
                                                into(imgCoverHighlight);
                                    } catch (Exception e) {
                                        Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
                        }
                    }
                });
                t.start();
            }

        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage());
        }
    }

    /**
     * getActivity() is null once the fragment is detached; the catch absorbs the resulting
     * exception.
     */
    private void adjustContrast() {
        try {
            boolean contrast = ThemeService.getInstance().getHighContrastMode();
            UIContrastUtils.adjustContrast(getActivity().getWindow(), contrast);
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }
}
