/*
 * Preference that anchors a PopupMenu to the view it was last bound to. Callers must call
 * getSimpleMenu first to create the popup and fill the menu it returns, then set the listener and
 * show it, because popup is null until then.
 */
package com.service.common.preferences;

import android.content.Context;
import android.preference.Preference;
import android.support.v7.widget.PopupMenu;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;

public class SimpleMenuPreference extends Preference {
    public SimpleMenuPreference(Context context) {
        super(context);
        this.context = context;
    }

    public SimpleMenuPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    private View view;
    private Context context;
    private PopupMenu popup;

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        this.view = view;
    }

    /**
     * Each call builds a new PopupMenu, so items and listeners set on an earlier one are dropped;
     * view is null before the first bind.
     */
    public Menu getSimpleMenu() {
        popup = new PopupMenu(context, view);
        Menu menu = popup.getMenu();
        return menu;
    }

    public void setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener itemListener) {
        popup.setOnMenuItemClickListener(itemListener);
    }

    public void showSimpleMenu() {
        popup.show();
    }
}
