/*
 * Light channel-grid widget. On the home screen it uses the light layout; on the lock screen it
 * uses the shared smarttv_channel_widget layout. Because it reports itself as light, the grid uses
 * the lock-screen item layouts even on the home screen. It names itself as the target of its
 * broadcasts.
 */
package com.draviria.apple1.ui.widget;

import android.content.ComponentName;
import android.content.Context;

import com.draviria.apple1.phone.R;

public class LightChannelWidgetProvider extends BaseChannelWidgetProvider
{
    @Override
    protected int getLayoutId()
    {
        return R.layout.smarttv_light_channel_widget;
    }

    @Override
    protected int getLockscreenLayoutId()
    {
        return R.layout.smarttv_channel_widget;
    }

    @Override
    protected boolean isLightWidget()
    {
        // True makes the grid factory pick the lock-screen loading and item layouts for every
        // placement of this widget.
        return true;
    }

    @Override
    protected ComponentName getComponentName(Context context)
    {
        return new ComponentName(context.getPackageName(), LightChannelWidgetProvider.class.getName());
    }

    @Override
    protected Class<LightChannelWidgetProvider> getProviderClass()
    {
        return LightChannelWidgetProvider.class;
    }
}
