/*
 * Dark channel-grid widget. It uses the same dark layout on the home screen and the lock screen.
 * It reports itself as not light, so the grid uses normal item layouts away from the lock screen.
 * It names itself as the target of its own button and grid broadcasts.
 */
package com.draviria.apple1.ui.widget;

import android.content.ComponentName;
import android.content.Context;

import com.draviria.apple1.phone.R;

public class DarkChannelWidgetProvider extends BaseChannelWidgetProvider
{
    @Override
    protected int getLayoutId()
    {
        return R.layout.smarttv_dark_channel_widget;
    }

    @Override
    protected int getLockscreenLayoutId()
    {
        // The lock screen reuses the home-screen layout.
        return R.layout.smarttv_dark_channel_widget;
    }

    @Override
    protected boolean isLightWidget()
    {
        return false;
    }

    @Override
    protected ComponentName getComponentName(Context context)
    {
        return new ComponentName(context.getPackageName(), DarkChannelWidgetProvider.class.getName());
    }

    @Override
    protected Class<DarkChannelWidgetProvider> getProviderClass()
    {
        return DarkChannelWidgetProvider.class;
    }
}
