package com.nortazo.mango.ui.community;

import com.nortazo.mango.ui.activity.bookrelated.CategoryFilterDismissListener;

/**
 * The comment filter's name for CategoryFilterDismissListener: onFilterApply() runs after
 * CommentFilterDialog applies a filter.
 */
public interface CommentFilterDismissListener extends CategoryFilterDismissListener {
}
