package com.nortazo.mango.ui.activity.bookrelated.top;

import com.nortazo.mango.model.RelatedTypeEnum;
import com.nortazo.mango.ui.activity.bookrelated.recent.RecentFragment;

import java.util.List;

/**
 * Tab 1 of the related-books screen: the same relation and filter as RecentFragment, ordered by
 * favourite count.
 */
public class TopFragment extends RecentFragment {

    public TopFragment() {
    }

    public TopFragment(RelatedTypeEnum relatedType, List<String> relatedIds, int tabIdx) {
        super(relatedType, relatedIds, tabIdx);
    }

    @Override
    protected boolean isNewest() {
        return false;
    }
}
