package com.t2.mobile.usage.Adapter;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Serves the widget's list: one WidgetFactory per list intent of WidgetProvider.
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetFactory(getApplicationContext(), intent);
    }
}
