/*
 * RecyclerView adapter for subscription products, with each row showing a name, an optional
 * description and a formatted price. A row whose item is registered shows the registered label and
 * hides the buy control. Otherwise, tapping buy posts an OnPurchaseBuyEvent carrying the item on
 * the EventBus, and the purchase is left to whichever subscriber handles that event. setDataList
 * only swaps the list reference and does not notify, so callers must notify the adapter
 * themselves.
 */
package com.nortazo.mango.ui.activity.subscriptionplan.listview;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortazo.mango.R;
import com.nortazo.mango.model.event.OnPurchaseBuyEvent;
import com.nortazo.mango.model.subscriptionplan.SubscriptionProductItem;
import com.nortazo.mango.ui.common.EventBusUtils;
import com.nortazo.mango.utils.AlphaAnimationUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Subscription plans with name, description and price. The plan the user already has is marked
 * and cannot be bought again; tapping buy on another posts OnPurchaseBuyEvent, on which
 * SubscriptionPlanActivity starts the billing flow.
 */
public class SubscriptionProductItemAdapter extends RecyclerView.Adapter<SubscriptionProductItemAdapter.SubscriptionProductItemViewHolder> {

    private Activity activity;
    private List<SubscriptionProductItem> dataList;

    /**
     * The caller's list is stored as given, not copied, so later changes to it appear after a
     * notify call.
     */
    public SubscriptionProductItemAdapter(Activity activity, List<SubscriptionProductItem> dataList) {
        this.activity = activity;
        this.dataList = dataList;
    }

    public void setDataList(List<SubscriptionProductItem> dataList) {
        this.dataList = dataList;
    }

    @NonNull
    @Override
    public SubscriptionProductItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subscription_product_item, parent, false);
        return new SubscriptionProductItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SubscriptionProductItemViewHolder holder, int position) {
        try {
            // An exception here, such as a position no longer in the list, is logged. The row then
            // keeps whatever its recycled views last showed.
            SubscriptionProductItem item = dataList.get(position);

            // defaultString turns a null name or price into an empty string. Without it, a
            // recycled row would keep an older item's text.
            holder.txtName.setText(StringUtils.defaultString(item.getName()));
            // A blank description hides the view, so the row collapses instead of showing an empty
            // line.
            if (StringUtils.isNotBlank(item.getDescription())) {
                holder.txtDescription.setVisibility(View.VISIBLE);
                holder.txtDescription.setText(item.getDescription());
            } else {
                holder.txtDescription.setVisibility(View.GONE);
            }
            holder.txtPrice.setText(StringUtils.defaultString(item.getFormattedPrice()));

            if (item.isRegistered()) {
                holder.txtRegistered.setVisibility(View.VISIBLE);
                holder.layoutBuy.setVisibility(View.GONE);
                // Row views are recycled. Clearing the listener stops a holder that earlier showed
                // a buyable plan from still posting that plan's event.
                holder.layoutBuy.setOnClickListener(null);
            } else {
                holder.txtRegistered.setVisibility(View.GONE);
                holder.layoutBuy.setVisibility(View.VISIBLE);
                holder.layoutBuy.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlphaAnimationUtils.start(v);
                        // The event carries the item bound at this position to its subscribers.
                        EventBusUtils.post(new OnPurchaseBuyEvent(item));
                    }
                });
            }
        } catch (Exception e) {
            Log.w("MANGO", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return dataList == null ? 0 : dataList.size();
    }

    /**
     * Looks up the row's views once per inflated layout, so binding needs no findViewById calls.
     */
    static class SubscriptionProductItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtName;
        private final TextView txtDescription;
        private final TextView txtPrice;
        private final TextView txtRegistered;
        private final LinearLayout layoutBuy;

        SubscriptionProductItemViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtName);
            txtDescription = itemView.findViewById(R.id.txtDescription);
            txtPrice = itemView.findViewById(R.id.txtPrice);
            txtRegistered = itemView.findViewById(R.id.txtRegistered);
            layoutBuy = itemView.findViewById(R.id.layoutBuy);
        }
    }
}
