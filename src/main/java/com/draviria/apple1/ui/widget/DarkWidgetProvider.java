/*
 * Supplies RemoteWidgetProvider with dark home-screen and lock-screen layouts, and names this
 * class as the receiver class for its widget.
 */
package com.draviria.apple1.ui.widget;

import com.draviria.apple1.phone.R;

public class DarkWidgetProvider extends RemoteWidgetProvider
{
    @Override
    protected int getLayoutResId()
    {
        return R.layout.smarttv_dark_widget;
    }

    @Override
    protected int getLockscreenLayoutResId()
    {
        return R.layout.smarttv_dark_widget_lockscreen;
    }

    @Override
    protected Class<DarkWidgetProvider> getReceiverClass()
    {
        return DarkWidgetProvider.class;
    }
}
