/*
 * Bottom sheet that shows the start and due dates of the user's whitelist entry, together with its
 * note. SubscriptionPlanActivity creates it through the four-argument constructor, and the values
 * are kept only in fields. If the fragment is recreated through the no-argument constructor, those
 * fields are null and each one is shown as "-". onCreateView inflates the layout, and init fills
 * in the texts and wires up the close control.
 */
package com.nortazo.mango.ui.activity.subscriptionplan;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nortazo.mango.BaseBottomSheetDialogFragment;
import com.nortazo.mango.Const;
import com.nortazo.mango.MainActivity;
import com.nortazo.mango.R;
import com.nortazo.mango.utils.AlphaAnimationUtils;
import com.nortazo.mango.utils.DateTimeUtils;
import com.nortazo.mango.utils.LangUtils;

import org.apache.commons.lang3.StringUtils;

public class SubscriptionPlanWhitelistBottomDialog extends BaseBottomSheetDialogFragment {

    private Activity activity;
    private View root;
    private Long createdTime;
    private Long expiredTime;
    private String note;
    private TextView txtDialogTitle;
    private LinearLayout layoutClose;
    private TextView txtSubscriptionPlanWhitelistContent;
    private TextView txtSubscriptionPlanWhitelistNote;

    /**
     * Used when Android recreates the fragment; the time and note fields stay null, so the texts
     * fall back to "-".
     */
    public SubscriptionPlanWhitelistBottomDialog() {
        super();
    }

    public SubscriptionPlanWhitelistBottomDialog(Activity activity, Long createdTime, Long expiredTime, String note) {
        super();
        this.activity = activity;
        this.createdTime = createdTime;
        this.expiredTime = expiredTime;
        this.note = note;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME together with the custom theme controls how the sheet is drawn.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeOverlay_App_BottomSheetDialogSubsPlanWhitelist);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, because the dialog attaches
        // it.
        this.root = inflater.inflate(R.layout.dialog_subscription_plan_whitelist, container, false);

        init(this.root);

        return this.root;
    }

    private void init(View root) {
        try {
            txtDialogTitle = (TextView) root.findViewById(R.id.txtDialogTitle);
            layoutClose = (LinearLayout) root.findViewById(R.id.layoutClose);
            txtSubscriptionPlanWhitelistContent = (TextView) root.findViewById(R.id.txtSubscriptionPlanWhitelistContent);
            txtSubscriptionPlanWhitelistNote = (TextView) root.findViewById(R.id.txtSubscriptionPlanWhitelistNote);

            String content = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_subscription_plan_whitelist_content");
            // A null time becomes "-"; otherwise it is formatted with the Const.YYYY__MM__DD
            // pattern.
            String startDate = createdTime == null ? "-" : DateTimeUtils.formatTime(createdTime, Const.YYYY__MM__DD);
            String dueDate = expiredTime == null ? "-" : DateTimeUtils.formatTime(expiredTime, Const.YYYY__MM__DD);
            // The resource string takes the start date first and the due date second.
            content = String.format(content, startDate, dueDate);
            txtSubscriptionPlanWhitelistContent.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT));

            String txtNote = new LangUtils(MainActivity.mainActivityInstance).getStringResourceByName("title_subscription_plan_whitelist_note");
            // The note is HTML-escaped before it goes into the markup, so characters such as <
            // show literally; a null or blank note becomes "-".
            txtNote = String.format(txtNote, StringUtils.isNotBlank(note) ? Html.escapeHtml(note) : "-");
            txtSubscriptionPlanWhitelistNote.setText(Html.fromHtml(txtNote, Html.FROM_HTML_MODE_COMPACT));

            layoutClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlphaAnimationUtils.start(v);
                    dismiss();
                }
            });
        } catch (Exception e) {
            // A failure part-way through leaves the texts set up to that point and is only logged.
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

}
