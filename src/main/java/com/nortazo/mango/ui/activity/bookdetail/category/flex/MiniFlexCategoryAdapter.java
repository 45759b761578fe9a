package com.nortazo.mango.ui.activity.bookdetail.category.flex;

import android.content.Context;

import com.nortazo.mango.model.Category;
import com.nortazo.mango.ui.activity.bookdetail.category.normal.MiniCategoryAdapter;

import java.util.List;

/**
 * The category chips of MiniCategoryAdapter, used in wrapping FlexboxLayoutManager lists.
 */
public class MiniFlexCategoryAdapter extends MiniCategoryAdapter {

    public MiniFlexCategoryAdapter(Context context, List<Category> dataList) {
        super(context, dataList);
    }
}
