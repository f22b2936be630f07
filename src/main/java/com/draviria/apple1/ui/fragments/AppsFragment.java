/*
 * Supplies the app-list settings to GridListFragment: a MoreAppsAdapter for the rows, plus the
 * layout, data type, banner placement and screen title. When the superclass asks for views, it
 * shows progress and asks the repository to load the app list with this fragment as the receiver.
 */
package com.draviria.apple1.ui.fragments;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.draviria.apple1.ads.AdPlacement;
import com.draviria.apple1.model.BaseItem;
import com.draviria.apple1.model.ContentItem;
import com.draviria.apple1.phone.R;
import com.draviria.apple1.ui.MoreAppsAdapter;

import java.util.List;

public class AppsFragment extends GridListFragment {

    public AppsFragment() { /* Required empty public constructor */ }

    /**
     * Sets the inherited context field; the no-argument constructor leaves that field untouched.
     */
    public AppsFragment(Context context) {
        this.context = context;
    }

    @Override
    protected ArrayAdapter<ContentItem> createAdapter(Context context, List<ContentItem> itemList) {
        // Hands the item list from the superclass to MoreAppsAdapter, with 0 passed as the
        // resource id argument.
        return new MoreAppsAdapter(context, 0, itemList);
    }

    @Override
    protected void setupViews() {
        // Progress shows before loadAppList is asked for data, and this fragment is passed to that
        // call.
        showProgress();
        repository.loadAppList(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.more_apps_fragment;
    }

    @Override
    protected BaseItem.DataType getScreen() {
        return BaseItem.DataType.TYPE_APP;
    }

    @Override
    protected AdPlacement getBannerType() {
        return AdPlacement.APPS_SCREEN_BANNER;
    }

    @Override
    protected String getTitle() {
        return getString(R.string.settings_more_apps_title);
    }
}
