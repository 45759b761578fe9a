/*
 * Lets the user choose the app background: a book cover, a picked image, or a random or custom
 * color palette, with alpha, blur and gradient options. The activity first reads the
 * BackgroundSetting from StateRepository on a worker thread, or stores a default if none exists.
 * It then wires the views in init on the main thread. Each control changes the shared setting,
 * saves it with saveSetting on a new thread, and posts doOnChangeHomeCover 200 ms later. The color
 * grid is backed by the static colorList and lastSelectColorIdx, which are restored from and saved
 * to the repository. EventBus handlers, registered only between onStart and onStop, handle color
 * selections, hex color input and image-picker results re-posted from onActivityResult.
 */
package com.nortazo.mango.ui.activity.backgroundsetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.MyApplication;
import com.nortazo.mango.NoInternetBarActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.model.BackgroundImageType;
import com.nortazo.mango.model.BackgroundSetting;
import com.nortazo.mango.model.BackgroundSettingDefaultHolder;
import com.nortazo.mango.model.BackgroundSettingToExport;
import com.nortazo.mango.model.BackgroundType;
import com.nortazo.mango.model.ColorSetting;
import com.nortazo.mango.model.RealmState;
import com.nortazo.mango.model.event.OnColorSettingSelectEvent;
import com.nortazo.mango.model.event.OnMainActivityResultEvent;
import com.nortazo.mango.model.event.OnNewInputColorHexEvent;
import com.nortazo.mango.model.event.OnShowToastEvent;
import com.nortazo.mango.repository.StateRepository;
import com.nortazo.mango.ui.activity.backgroundsetting.listview.ColorSettingAdapter;
import com.nortazo.mango.ui.activity.bookdetail.bookrelated.BookRelatedViewModel;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.ui.common.NoCrashGridLayoutManager;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.AppToast;
import com.nortazo.mango.utils.JsonUtils;
import com.nortazo.mango.utils.LangUtils;
import com.nortazo.mango.utils.UIUtils;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.slider.Slider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rejowan.cutetoast.CuteToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BackgroundSettingActivity extends NoInternetBarActivity {

    /**
     * Passed to the image picker as its request code, and matched again in the
     * OnMainActivityResultEvent handler to tell the picker result apart from other activity
     * results.
     */
    public static final int REQUEST_CODE_IMAGE_PICKER = 103;

    /**
     * Both alpha sliders ignore change callbacks whose value falls outside this 0 to 100 range, so
     * setting only ever stores values within it.
     */
    private static final int MIN_SLIDER_VALUE = 0;
    private static final int MAX_SLIDER_VALUE = 100;
    /**
     * Span counts for the color grid. The grid scrolls horizontally, so the span count is the
     * number of rows: 5 on tablets, 3 on phones in landscape, and 4 otherwise.
     */
    private static final int NUMBER_COLOR_ROWS = 4;
    private static final int NUMBER_COLOR_ROWS_LANDSCAPE = 3;
    private static final int NUMBER_COLOR_ROWS_TABLET = 5;
    /**
     * How many random palettes prepareColorList generates: 80 on tablets, 48 on phones in
     * landscape and 40 otherwise, minus one when a current custom color is kept.
     */
    private static final int MAX_COLOR_SIZE = 40;
    private static final int MAX_COLOR_SIZE_TABLET = 80;
    private static final int MAX_COLOR_SIZE_TABLET_LANDSCAPE = 48;

    private BookRelatedViewModel viewModel;
    private FloatingActionButton btnClose;
    private AlertDialog progressDialog;
    /**
     * Set to this in onCreate so the worker thread in loadSetting and the anonymous listeners can
     * reach the activity.
     */
    private Activity activity;

    public LinearLayout layoutSelectImage;
    public Slider customImageAlphaSlider;
    public Switch btnColorBlur;
    public RadioButton btnWallpaperBookCover;
    public RadioButton btnWallpaperCustomImage;
    public RadioButton btnColorAutoMode;
    public RadioButton btnColorCustom;
    public LinearLayout currentRandomCardViewColor;
    public RecyclerView recyclerViewColor;
    public ColorSettingAdapter colorSettingAdapter;
    public LinearLayout layoutWallpaperColorRandom;
    public LinearLayout layoutWallpaperColorAdd;
    /**
     * Stays null until loadSetting finishes; every handler reads and mutates this one instance,
     * and saveSetting serializes it whole.
     */
    public BackgroundSetting setting = null;
    /**
     * Index of the selected palette in colorList, or -1 (RecyclerView.NO_POSITION) when none is
     * selected. It is static, so it is shared by every instance in the process, and it is
     * persisted under LAST_COLOR_SETTING_SELECTED_IDX.
     */
    public static int lastSelectColorIdx = -1;
    /**
     * Static, so a list built by an earlier instance is reused when no stored list is loaded, and
     * prepareColorList(false) only regenerates it when it is empty.
     */
    public static List<ColorSetting> colorList = new ArrayList<>();
    public Slider colorAlphaSlider;
    public Switch btnColorGradient;

    private Gson gson = new Gson();
    private View root;
    public String lastCacheCoverUrl = null;

    /**
     * Views are not wired here. loadSetting reads the stored setting off the main thread and only
     * then calls init, so no listener runs before setting is assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_background_setting);
        activity = this;
        setAdjustMarginBottom(false);
        loadSetting();
    }

    /**
     * Reads SETTING_BACKGROUND on a new thread. On first use it stores the default setting and
     * resets the saved palette index to -1.
     */
    private void loadSetting() {
        new Thread(() -> {
            try {
                StateRepository stateRepo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                // First run: the default becomes the live setting and is written back at once, so
                // later reads find the key.
                if (!stateRepo.isExists("SETTING_BACKGROUND")) {
                    setting = BackgroundSettingDefaultHolder.getDefault();
                    RealmState realmState = new RealmState("SETTING_BACKGROUND", JsonUtils.objectToJson(setting));
                    stateRepo.save(realmState);
                    // A fresh setting has no palette chosen, so the stored selection index is
                    // cleared as well.
                    lastSelectColorIdx = -1;
                    realmState = new RealmState("LAST_COLOR_SETTING_SELECTED_IDX", String.valueOf(lastSelectColorIdx));
                    stateRepo.save(realmState);
                } else {
                    setting = JsonUtils.jsonToObject(stateRepo.getValueById("SETTING_BACKGROUND"), new TypeToken<BackgroundSetting>() {
                    });
                }
            } catch (Exception ex) {
                Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            } finally {
                // Runs in finally so the screen is always wired on the main looper, even if
                // loading threw. In that case setting may still be null, and the resulting
                // exception is caught and logged by init.
                new Handler(Looper.getMainLooper()).post(() -> {
                    init(activity);
                });
            }
        }).start();
    }

    /**
     * Looks up every view and attaches the close handler, then restores control state through
     * initView and refreshes the home cover once. Any failure is only logged, so a partly wired
     * screen is possible.
     */
    private void init(Activity activity) {
        try {
            btnClose = activity.findViewById(R.id.btnClose);
            btnWallpaperBookCover = activity.findViewById(R.id.btnWallpaperBookCover);
            btnWallpaperCustomImage = activity.findViewById(R.id.btnWallpaperCustomImage);
            layoutSelectImage = activity.findViewById(R.id.layoutSelectImage);
            customImageAlphaSlider = activity.findViewById(R.id.customImageAlphaSlider);
            btnColorBlur = activity.findViewById(R.id.btnColorBlur);
            btnColorAutoMode = activity.findViewById(R.id.btnColorAutoMode);
            btnColorCustom = activity.findViewById(R.id.btnColorCustom);
            currentRandomCardViewColor = activity.findViewById(R.id.currentRandomCardViewColor);
            recyclerViewColor = activity.findViewById(R.id.recyclerViewColor);
            layoutWallpaperColorRandom = activity.findViewById(R.id.layoutWallpaperColorRandom);
            layoutWallpaperColorAdd = activity.findViewById(R.id.layoutWallpaperColorAdd);
            colorAlphaSlider = activity.findViewById(R.id.colorAlphaSlider);
            btnColorGradient = activity.findViewById(R.id.btnColorGradient);

            // Closing saves both the setting and the palette list before finishing, the same pair
            // of saves that onBackPressed does.
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    saveSetting();
                    savePrevColor();
                    finish();
                }
            });

            initView();
            doOnChangeHomeCover();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Checks the radio button that matches the stored type pair, restores each sub-control, then
     * attaches click handlers. The four radio buttons are kept mutually exclusive by hand in every
     * handler.
     */
    private void initView() {
        // Mapping: image with book_cover checks the book-cover button, and image with any other
        // subtype checks custom image. Color with random_color checks auto mode, and color with
        // any other subtype checks custom color.
        if (BackgroundType.image == setting.getBackgroundType()) {
            if (BackgroundImageType.book_cover == setting.getBackgroundImageType()) {
                btnWallpaperBookCover.setChecked(true);
                btnWallpaperCustomImage.setChecked(false);
            } else {
                btnWallpaperBookCover.setChecked(false);
                btnWallpaperCustomImage.setChecked(true);
            }

            btnColorAutoMode.setChecked(false);
            btnColorCustom.setChecked(false);
        } else {
            if (BackgroundImageType.random_color == setting.getBackgroundImageType()) {
                btnColorAutoMode.setChecked(true);
                btnColorCustom.setChecked(false);
            } else {
                btnColorAutoMode.setChecked(false);
                btnColorCustom.setChecked(true);
            }

            btnWallpaperBookCover.setChecked(false);
            btnWallpaperCustomImage.setChecked(false);
        }

        // loadPrevColor must run before initColor so the stored palettes fill colorList before
        // prepareColorList decides whether to regenerate it.
        initCustomImageAlphaSlider();
        initCustomImageBlur();
        loadPrevColor();
        initColor(false);
        initColorGradient();
        checkCurrentRandomCardViewColor();

        // Each mode handler follows the same order: update the type pair, fix the radio states,
        // rebuild the grid, clear or set the selection, repaint the preview, save, then refresh
        // the home cover after 200 ms.
        btnWallpaperBookCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setting.setBackgroundType(BackgroundType.image);
                    setting.setBackgroundImageType(BackgroundImageType.book_cover);
                    btnWallpaperBookCover.setChecked(true);
                    btnWallpaperCustomImage.setChecked(false);
                    btnColorAutoMode.setChecked(false);
                    btnColorCustom.setChecked(false);
                    initColor(false);
                    resetSelectColor(RecyclerView.NO_POSITION);
                    checkCurrentRandomCardViewColor();

                    saveSetting();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        btnWallpaperCustomImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setting.setBackgroundType(BackgroundType.image);
                    setting.setBackgroundImageType(BackgroundImageType.custom_image);
                    btnWallpaperBookCover.setChecked(false);
                    btnWallpaperCustomImage.setChecked(true);
                    btnColorAutoMode.setChecked(false);
                    btnColorCustom.setChecked(false);
                    initColor(false);
                    resetSelectColor(RecyclerView.NO_POSITION);
                    checkCurrentRandomCardViewColor();

                    saveSetting();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        btnColorAutoMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setting.setBackgroundType(BackgroundType.color);
                    setting.setBackgroundImageType(BackgroundImageType.random_color);
                    btnWallpaperBookCover.setChecked(false);
                    btnWallpaperCustomImage.setChecked(false);
                    btnColorAutoMode.setChecked(true);
                    btnColorCustom.setChecked(false);
                    initColor(false);
                    resetSelectColor(RecyclerView.NO_POSITION);
                    checkCurrentRandomCardViewColor();

                    saveSetting();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        // Custom color is the only mode that selects a palette on entry. resetSelectColor(0) marks
        // the first entry and copies its four colors into setting.
        btnColorCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    setting.setBackgroundType(BackgroundType.color);
                    setting.setBackgroundImageType(BackgroundImageType.custom_color);
                    btnWallpaperBookCover.setChecked(false);
                    btnWallpaperCustomImage.setChecked(false);
                    btnColorAutoMode.setChecked(false);
                    btnColorCustom.setChecked(true);
                    initColor(false);
                    resetSelectColor(0);
                    checkCurrentRandomCardViewColor();

                    saveSetting();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        // Opens the image picker; the chosen image comes back through onActivityResult and then
        // the OnMainActivityResultEvent handler.
        View.OnClickListener onClickSelectImage = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlphaAnimationUtils.start(v);
                    List<String> fileTypes = Arrays.asList("image/png", "image/jpg", "image/jpeg");
                    String[] fileList = fileTypes.toArray(new String[fileTypes.size()]);

                    int width = UIUtils.getScreenWidth(activity);
                    int height = UIUtils.getScreenHeight(activity);

                    // Crops to the screen's width and height, caps the result at 5000 KB through
                    // the picker's compress option, and limits the gallery to PNG and JPEG.
                    ImagePicker.with(activity)
                            .crop(width, height)
                            .compress(5000)
                            .galleryMimeTypes(fileList)
                            .start(REQUEST_CODE_IMAGE_PICKER);
                } catch (Exception ex) {
                    // Only a failure to start the picker reaches here; picker errors after launch
                    // are reported by the result handler.
                    AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
                }
            }
        };
        layoutSelectImage.setOnClickListener(onClickSelectImage);
    }

    /**
     * The stored alpha is applied before the listeners are attached, so restoring it does not call
     * back into setting.
     */
    private void initCustomImageAlphaSlider() {
        customImageAlphaSlider.setValue(setting.getCustomImageAlpha());
        customImageAlphaSlider.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(Slider slider, float value, boolean fromUser) {
                // Each change only updates setting in memory. Saving happens in
                // onStopTrackingTouch, so dragging does not start a save thread per step.
                if (value < MIN_SLIDER_VALUE || value > MAX_SLIDER_VALUE) {
                    return;
                }

                setting.setCustomImageAlpha(value);
            }
        });

        customImageAlphaSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider slider) {
            }

            // Persists and refreshes once per drag, when the finger is lifted.
            @Override
            public void onStopTrackingTouch(Slider slider) {
                try {
                    saveSetting();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * setChecked runs before the listener is attached, so restoring the stored state does not
     * trigger a save or a cover refresh. Later toggles persist immediately.
     */
    private void initCustomImageBlur() {
        btnColorBlur.setChecked(setting.isCustomImageBlur());
        btnColorBlur.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    setting.setCustomImageBlur(isChecked);
                    saveSetting();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Called again by every mode change and by the picker result, so it rebuilds the layout
     * manager and adapter each time and replaces or clears its listeners.
     */
    private void initColor(boolean forceReload) {
        int columns = NUMBER_COLOR_ROWS;
        if (UIUtils.isTablet(activity)) {
            columns = NUMBER_COLOR_ROWS_TABLET;
        } else {
            if (UIUtils.isLandscape(activity)) {
                columns = NUMBER_COLOR_ROWS_LANDSCAPE;
            }
        }
        recyclerViewColor.setLayoutManager(new NoCrashGridLayoutManager(activity, columns, RecyclerView.HORIZONTAL, false));

        // With forceReload false the existing colorList is kept unless it is empty, so a restored
        // or earlier list survives mode changes.
        prepareColorList(forceReload);
        colorSettingAdapter = new ColorSettingAdapter(activity, colorList);
        recyclerViewColor.setAdapter(colorSettingAdapter);

        // The random button always regenerates the palettes and swaps them into the existing
        // adapter. It does not change the selection or setting.
        layoutWallpaperColorRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AlphaAnimationUtils.start(v);
                    prepareColorList(true);
                    colorSettingAdapter.setDataList(colorList);
                    colorSettingAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        // setValue runs before the old listeners are cleared, so a listener from the previous call
        // may receive this value; it writes back the same alpha.
        colorAlphaSlider.setValue(setting.getColorAlpha());
        // Clearing is needed because initColor runs many times; without it, each call would stack
        // another pair of listeners, and a single release would trigger several saves.
        colorAlphaSlider.clearOnChangeListeners();
        colorAlphaSlider.clearOnSliderTouchListeners();
        colorAlphaSlider.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(Slider slider, float value, boolean fromUser) {
                if (value < MIN_SLIDER_VALUE || value > MAX_SLIDER_VALUE) {
                    return;
                }

                setting.setColorAlpha(value);
            }
        });

        colorAlphaSlider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
            @Override
            public void onStartTrackingTouch(Slider slider) {
            }

            @Override
            public void onStopTrackingTouch(Slider slider) {
                try {
                    saveSetting();
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });

        // Opens the hex input dialog as a non-cancelable fragment. Its result arrives as an
        // OnNewInputColorHexEvent.
        layoutWallpaperColorAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    InputColorHexDialog dialog = new InputColorHexDialog(activity);
                    dialog.setCancelable(false);
                    dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "inputColorHexDialog");
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Toggling gradient updates every palette tile and the preview, then persists. The state is
     * restored before the listener is attached, so restoring causes no save.
     */
    private void initColorGradient() {
        btnColorGradient.setChecked(setting.isColorGradient());
        btnColorGradient.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                try {
                    setting.setColorGradient(isChecked);
                    setGradientColorList(isChecked);
                    checkCurrentRandomCardViewColor();

                    saveSetting();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }
        });
    }

    /**
     * Restores the palette list saved under LAST_COLOR_SETTING, but only while the repository
     * reports it present within Const.ONE_MONTH. The saved selection index is restored
     * independently of that age check.
     */
    private void loadPrevColor() {
        try {
            StateRepository stateRepo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
            if (stateRepo.isExistsWithExpiration("LAST_COLOR_SETTING", Const.ONE_MONTH)) {
                colorList = JsonUtils.jsonToObject(stateRepo.getValueById("LAST_COLOR_SETTING"), new TypeToken<List<ColorSetting>>() {
                });
            }

            if (stateRepo.isExists("LAST_COLOR_SETTING_SELECTED_IDX")) {
                // A non-numeric stored value makes Integer.valueOf throw, which skips the rest and
                // is only logged. Otherwise exactly the entry at that position is marked selected;
                // an index of -1 or past the end leaves nothing selected.
                lastSelectColorIdx = Integer.valueOf(stateRepo.getValueById("LAST_COLOR_SETTING_SELECTED_IDX"));
                int index = 0;
                for (ColorSetting colorSetting : colorList) {
                    if (index++ == lastSelectColorIdx) {
                        colorSetting.setSelected(true);
                    } else {
                        colorSetting.setSelected(false);
                    }
                }
            }

            // Stored palettes keep their own gradient flag, so each is overwritten with the
            // current setting to match the gradient switch.
            for (ColorSetting prevColor : colorList) {
                prevColor.setColorGradient(setting.isColorGradient());
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Writes colorList and lastSelectColorIdx on a new thread. The list is serialized when that
     * thread runs, not when this method is called.
     */
    private void savePrevColor() {
        try {
            new Thread(() -> {
                try {
                    StateRepository stateRepo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    RealmState realmState = new RealmState("LAST_COLOR_SETTING", JsonUtils.objectToJson(colorList));
                    stateRepo.save(realmState);
                    realmState = new RealmState("LAST_COLOR_SETTING_SELECTED_IDX", String.valueOf(lastSelectColorIdx));
                    stateRepo.save(realmState);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }).start();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Regenerates colorList when asked or when it is empty; otherwise it leaves the list
     * untouched. When the background is a color, the current palette is reinserted at the saved
     * index.
     */
    private void prepareColorList(boolean reload) {
        if (reload || CollectionUtils.isEmpty(colorList)) {
            // Example: a phone in portrait whose background is a color with color1 set generates
            // 40 - 1 = 39 random palettes. The current one is then added at index
            // min(lastSelectColorIdx, 39), giving 40 again.
            int dataSize = MAX_COLOR_SIZE;
            if (UIUtils.isTablet(activity)) {
                dataSize = MAX_COLOR_SIZE_TABLET;
            } else {
                if (UIUtils.isLandscape(activity)) {
                    dataSize = MAX_COLOR_SIZE_TABLET_LANDSCAPE;
                }
            }
            // Keep one slot free for the currently applied color
            if (BackgroundType.color == setting.getBackgroundType() && setting.getColor1() != null) {
                dataSize--;
            }

            // A new list replaces the old reference, so the adapter keeps showing the old list
            // until setDataList or a new adapter receives this one.
            colorList = new LinkedList<>();
            Set<Integer> allColorHexList = new HashSet<>();
            for (int i = 0; i < dataSize; i++) {
                // Math.random() * 0xFFFFFF truncates to 0 through 0xFFFFFE, and OR with 0xFF000000
                // sets the alpha byte, so every generated color is fully opaque.
                int color1 = (int) (Math.random() * 0xFFFFFF) | 0xFF000000;
                int color2 = (int) (Math.random() * 0xFFFFFF) | 0xFF000000;
                int color3 = (int) (Math.random() * 0xFFFFFF) | 0xFF000000;
                int color4 = (int) (Math.random() * 0xFFFFFF) | 0xFF000000;

                // Only color1 is kept unique across the list, using the set; color2 to color4 may
                // repeat.
                if (allColorHexList.contains(color1)) {
                    while (allColorHexList.contains(color1)) {
                        color1 = (int) (Math.random() * 0xFFFFFF) | 0xFF000000;
                    }
                }
                allColorHexList.add(color1);

                ColorSetting colorSetting = new ColorSetting(color1);
                colorSetting.setColor2(color2);
                colorSetting.setColor3(color3);
                colorSetting.setColor4(color4);
                colorSetting.setColorGradient(setting.isColorGradient());
                colorList.add(colorSetting);
            }

            // The current palette is reinserted as the selected entry only when a saved index
            // exists; with lastSelectColorIdx at -1 the list keeps just the generated palettes.
            if (BackgroundType.color == setting.getBackgroundType() && setting.getColor1() != null) {
                ColorSetting customSetting = new ColorSetting(setting.getColor1());
                customSetting.setColor2(setting.getColor2());
                customSetting.setColor3(setting.getColor3());
                customSetting.setColor4(setting.getColor4());
                customSetting.setSelected(true);
                customSetting.setColorGradient(setting.isColorGradient());
                if (lastSelectColorIdx != -1) {
                    // Clamped to the list size so add never throws. Example: an index of 45 with
                    // 39 entries inserts at 39, the end of the list.
                    lastSelectColorIdx = Math.min(lastSelectColorIdx, colorList.size());
                    colorList.add(lastSelectColorIdx, customSetting);
                }
            }
        }
    }

    /**
     * Marks only the entry at selectedIdx as selected and records that index. For any real
     * position it also copies that palette's four colors into setting. Passing NO_POSITION (-1)
     * just clears every selection.
     */
    private void resetSelectColor(int selectedIdx) {
        if (null == colorList) {
            return;
        }

        lastSelectColorIdx = selectedIdx;
        for (ColorSetting colorSetting : colorList) {
            colorSetting.setSelected(false);
        }

        int index = 0;
        for (int i = 0; i < colorList.size(); i++) {
            if (selectedIdx == index++) {
                colorList.get(i).setSelected(true);
            }
        }

        // An index at or past the list size makes get throw; callers catch and log it.
        if (selectedIdx != RecyclerView.NO_POSITION) {
            ColorSetting colorSetting = colorList.get(selectedIdx);
            setting.setColor1(colorSetting.getColor1());
            setting.setColor2(colorSetting.getColor2());
            setting.setColor3(colorSetting.getColor3());
            setting.setColor4(colorSetting.getColor4());
        }

        // Requires colorSettingAdapter, which initColor creates, so initColor must have run first.
        colorSettingAdapter.setDataList(colorList);
        colorSettingAdapter.notifyDataSetChanged();
    }

    /**
     * Applies one gradient flag to every palette so all tiles draw in the same style, then redraws
     * the grid.
     */
    private void setGradientColorList(boolean colorGradient) {
        if (null == colorList) {
            return;
        }

        for (ColorSetting colorSetting : colorList) {
            colorSetting.setColorGradient(colorGradient);
        }

        colorSettingAdapter.setDataList(colorList);
        colorSettingAdapter.notifyDataSetChanged();
    }

    /**
     * Paints the preview tile and attaches its long-press menu. The colors come from
     * BackgroundSettingDefaultHolder.getDefault(), while the gradient flag comes from the
     * activity's setting.
     */
    private void checkCurrentRandomCardViewColor() {
        try {
            // This local shadows the field, so setting in this method means the default holder's
            // value and this.setting means the live one.
            BackgroundSetting setting = BackgroundSettingDefaultHolder.getDefault();
            if (this.setting.isColorGradient()) {
                int[] colors = new int[]{
                        setting.getColor1(),
                        setting.getColor2(),
                        setting.getColor3(),
                        setting.getColor4(),
                };
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                // Eight values are x/y radius pairs for the four corners, giving 30 px rounding on
                // each corner.
                float[] corners = {30, 30, 30, 30, 30, 30, 30, 30};
                gradient.setCornerRadii(corners);
                gradient.setShape(GradientDrawable.RECTANGLE);
                // A stroke width of 0 draws no visible border; only the color is set.
                gradient.setStroke(0, activity.getColor(R.color.colorBackgroundSettingSelectedItemBorder));
                currentRandomCardViewColor.setBackground(gradient);
            } else {
                // Passing color1 twice yields a uniform fill, so the preview shows a solid color
                // when gradient is off.
                int[] colors = new int[]{
                        setting.getColor1(),
                        setting.getColor1(),
                };
                GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
                float[] corners = {30, 30, 30, 30, 30, 30, 30, 30};
                gradient.setCornerRadii(corners);
                gradient.setShape(GradientDrawable.RECTANGLE);
                gradient.setStroke(0, activity.getColor(R.color.colorBackgroundSettingSelectedItemBorder));
                currentRandomCardViewColor.setBackground(gradient);
            }

            // setOnLongClickListener replaces any earlier listener, so repeated calls leave one
            // menu handler.
            currentRandomCardViewColor.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        PopupMenu popup = new PopupMenu(activity, currentRandomCardViewColor);
                        MenuInflater inflater = popup.getMenuInflater();
                        inflater.inflate(R.menu.color_setting_options_menu_for_random, popup.getMenu());

                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int itemId = item.getItemId();
                                // Apply serializes a selected ColorSetting and posts it as hex
                                // input. The OnNewInputColorHexEvent handler then sees the text
                                // selected and parses it straight back as a ColorSetting.
                                if (itemId == R.id.btnApply) {
                                    try {
                                        BackgroundSetting setting = BackgroundSettingDefaultHolder.getDefault();
                                        ColorSetting colorSetting = new ColorSetting(setting.getColor1());
                                        colorSetting.setColor2(setting.getColor2());
                                        colorSetting.setColor3(setting.getColor3());
                                        colorSetting.setColor4(setting.getColor4());
                                        colorSetting.setColorGradient(BackgroundSettingActivity.this.setting.isColorGradient());
                                        colorSetting.setSelected(true);
                                        EventBusUtils.post(new OnNewInputColorHexEvent(JsonUtils.objectToJson(colorSetting)));
                                    } catch (Exception ex) {
                                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                                    }
                                } else if (itemId == R.id.btnCopy) {
                                    // Copy puts the default holder's setting on the clipboard in
                                    // the BackgroundSettingToExport JSON form, the same form the
                                    // hex input handler parses. A toast is then shown through an
                                    // event.
                                    try {
                                        BackgroundSetting setting = BackgroundSettingDefaultHolder.getDefault();
                                        ClipData clip = ClipData.newPlainText("colorHex", JsonUtils.objectToJson(BackgroundSettingToExport.toExport(setting)));
                                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setPrimaryClip(clip);
                                        EventBusUtils.post(OnShowToastEvent.fromMsg(new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_background_setting_color_hex") + " " +
                                                new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_copied"),
                                                CuteToast.INFO));
                                    } catch (Exception ex) {
                                        Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                                    }
                                }
                                return true;
                            }
                        });
                        popup.show();
                    } catch (Exception e) {
                        Log.e("MANGO", e.getLocalizedMessage(), e);
                    }
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns the active network from ConnectivityManager, which is null when there is no default
     * network.
     */
    private NetworkInfo getNetwork(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves after the superclass handles back, mirroring the close button. Both saves run on their
     * own threads, so they do not block finishing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        saveSetting();
        savePrevColor();
    }

    /**
     * Each call starts its own thread, and the setting is serialized when that thread runs. Quick
     * successive calls are therefore not ordered against each other.
     */
    private void saveSetting() {
        try {
            new Thread(() -> {
                try {
                    StateRepository stateRepo = new StateRepository(MyApplication.getAppContext().getApplicationContext());
                    RealmState realmState = new RealmState("SETTING_BACKGROUND", JsonUtils.objectToJson(setting));
                    stateRepo.save(realmState);
                } catch (Exception ex) {
                    Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
                }
            }).start();
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Subscribers run only while the activity is started; events posted outside that window are
     * not handled here.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBusUtils.register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EventBusUtils.post(new OnMainActivityResultEvent(requestCode, resultCode, data));
    }

    /**
     * Applies a palette chosen from the grid or from hex input. It switches to custom color mode,
     * stores the four colors and the index, repaints the preview and saves.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnColorSettingSelectEvent event) {
        try {
            // The index comes from the event. The hex input handler sets it to 0 because it
            // inserts the new palette at the front.
            lastSelectColorIdx = event.getIdx();

            setting.setBackgroundType(BackgroundType.color);
            setting.setBackgroundImageType(BackgroundImageType.custom_color);
            setting.setColor1(event.getColor1());
            setting.setColor2(event.getColor2());
            setting.setColor3(event.getColor3());
            setting.setColor4(event.getColor4());

            btnWallpaperBookCover.setChecked(false);
            btnWallpaperCustomImage.setChecked(false);
            btnColorAutoMode.setChecked(false);
            btnColorCustom.setChecked(true);
            checkCurrentRandomCardViewColor();

            saveSetting();

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                doOnChangeHomeCover();
            }, 200);
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
        }
    }

    /**
     * Only results for REQUEST_CODE_IMAGE_PICKER are handled. RESULT_OK switches to custom image
     * mode and stores the URI, ImagePicker.RESULT_ERROR shows an error, and any other result code,
     * such as a cancel, does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnMainActivityResultEvent event) {
        try {
            if (event.getRequestCode() == REQUEST_CODE_IMAGE_PICKER) {
                if (event.getResultCode() == Activity.RESULT_OK) {
                    // The content URI is stored as a string in setting.imageUri; a missing Intent
                    // or URI throws and ends in the error dialog below.
                    Uri fileUri = event.getData().getData();

                    setting.setBackgroundType(BackgroundType.image);
                    setting.setBackgroundImageType(BackgroundImageType.custom_image);
                    setting.setImageUri(fileUri.toString());
                    btnWallpaperBookCover.setChecked(false);
                    btnWallpaperCustomImage.setChecked(true);
                    btnColorAutoMode.setChecked(false);
                    btnColorCustom.setChecked(false);
                    initColor(false);
                    resetSelectColor(RecyclerView.NO_POSITION);
                    checkCurrentRandomCardViewColor();

                    saveSetting();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        doOnChangeHomeCover();
                    }, 200);
                } else if (event.getResultCode() == ImagePicker.RESULT_ERROR) {
                    AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
                }
            }
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
        }
    }

    /**
     * Handles palettes typed as hex or applied from the preview menu. It frees a slot, deselects
     * everything, parses the input, puts it first and selects it through
     * OnColorSettingSelectEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnNewInputColorHexEvent event) {
        try {
            // Drop the last unselected color to make room for the new one
            int removeIdx = -1;
            for (int i = 0; i < colorList.size(); i++) {
                if (!colorList.get(i).isSelected()) {
                    removeIdx = i;
                }
            }
            if (removeIdx != -1) {
                colorList.remove(removeIdx);
            }
            // Clears every selection and sets lastSelectColorIdx to -1 before the new palette is
            // added; the posted event later sets it to 0.
            resetSelectColor(RecyclerView.NO_POSITION);

            ColorSetting colorSetting = null;
            // Text containing selected is treated as a serialized ColorSetting, as posted by the
            // preview's Apply item; anything else is parsed as the BackgroundSettingToExport form
            // produced by Copy.
            if (event.getColorHex().contains("selected")) {
                colorSetting = JsonUtils.jsonToObject(event.getColorHex(), new TypeToken<ColorSetting>() {
                });
            } else {
                BackgroundSettingToExport obj = JsonUtils.jsonToObject(event.getColorHex(), new TypeToken<BackgroundSettingToExport>() {
                });

                // Color.parseColor throws IllegalArgumentException for strings it cannot read,
                // which lands in the catch below and shows the error dialog.
                int color1 = Color.parseColor(obj.getColor1());
                int color2 = Color.parseColor(obj.getColor2());
                int color3 = Color.parseColor(obj.getColor3());
                int color4 = Color.parseColor(obj.getColor4());

                colorSetting = new ColorSetting(color1);
                colorSetting.setColor2(color2);
                colorSetting.setColor3(color3);
                colorSetting.setColor4(color4);
                colorSetting.setColorGradient(obj.isColorGradient());
                colorSetting.setSelected(true);
            }

            colorSetting.setSelected(true);
            // Inserting at the front shifts every other palette one index later, which is why the
            // selection event below uses index 0.
            colorList.add(0, colorSetting);

            colorSettingAdapter.setDataList(colorList);
            colorSettingAdapter.notifyDataSetChanged();

            OnColorSettingSelectEvent onColorSettingSelectEvent = new OnColorSettingSelectEvent(
                    colorSetting.getColor1(),
                    colorSetting.getColor2(),
                    colorSetting.getColor3(),
                    colorSetting.getColor4()
            );
            onColorSettingSelectEvent.setIdx(0);
            // The subscriber runs with ThreadMode.MAIN and this is posted from the main thread, so
            // EventBus calls the OnColorSettingSelectEvent handler directly, before the next line
            // runs.
            EventBusUtils.post(onColorSettingSelectEvent);
            setting.setColorGradient(colorSetting.isColorGradient());
            // If the checked state changes, setChecked fires the gradient listener, which
            // reapplies the flag to every palette, repaints the preview and saves again.
            btnColorGradient.setChecked(setting.isColorGradient());
        } catch (Exception ex) {
            Log.w("MANGO", "Unexpected error: " + ex.getMessage(), ex);
            AppToast.showDialog(activity, "title_error", CuteToast.ERROR);
        }
    }

}
