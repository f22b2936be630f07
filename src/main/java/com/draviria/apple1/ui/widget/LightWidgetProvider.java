/*
 * Supplies RemoteWidgetProvider with light home-screen and lock-screen layouts, and names this
 * class as the receiver class for its widget.
 */
package com.draviria.apple1.ui.widget;

import com.draviria.apple1.phone.R;

public class LightWidgetProvider extends RemoteWidgetProvider
{
    @Override
    protected int getLayoutResId()
    {
        return R.layout.smarttv_light_widget;
    }

    @Override
    protected int getLockscreenLayoutResId()
    {
        return R.layout.smarttv_light_widget_lockscreen;
    }

    @Override
    protected Class<LightWidgetProvider> getReceiverClass()
    {
        return LightWidgetProvider.class;
    }
}
