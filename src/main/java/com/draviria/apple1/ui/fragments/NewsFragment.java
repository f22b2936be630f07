/*
 * Supplies the news settings to GridListFragment: a NewsAdapter for the rows, plus the layout,
 * data type, banner placement and screen title. When views are set up, it shows progress and asks
 * the repository to load the news list with this fragment as the receiver.
 */
package com.draviria.apple1.ui.fragments;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.model.BaseItem;
import com.draviria.apple1.model.ContentItem;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.NewsAdapter;

import java.util.List;

public class NewsFragment extends GridListFragment {

    public NewsFragment() { /* Required empty public constructor */ }

    /**
     * Sets the inherited context field; the no-argument constructor leaves that field untouched.
     */
    public NewsFragment(Context context) {
        this.context = context;
    }

    @Override
    protected ArrayAdapter<ContentItem> createAdapter(Context context, List<ContentItem> itemList) {
        // Hands the item list from the superclass to NewsAdapter, with 0 passed as the resource id
        // argument.
        return new NewsAdapter(context, 0, itemList);
    }

    @Override
    protected void setupViews() {
        // Progress shows before loadNewsList is asked for data, and this fragment is passed to that
        // call.
        showProgress();
        repository.loadNewsList(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.news_fragment;
    }

    @Override
    protected BaseItem.DataType getScreen() {
        return BaseItem.DataType.TYPE_NEWS;
    }

    @Override
    protected AdPlacement getBannerType() {
        return AdPlacement.NEWS_SCREEN_BANNER;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings_news_title);
    }
}
