package com.draviria.apple1.ui.widget;

import android.content.ComponentName;
import android.content.Context;

import com.draviria.AppResourceIds;

public class LightChannelWidgetProvider extends BaseChannelWidgetProvider
{
    @Override
    protected int getLayoutId()
    {
        return AppResourceIds.layout.smarttv_light_channel_widget;
    }

    @Override
    protected int getLockscreenLayoutId()
    {
        return AppResourceIds.layout.smarttv_channel_widget;
    }

    @Override
    protected boolean isLightWidget()
    {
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
