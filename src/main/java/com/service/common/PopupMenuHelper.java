package com.service.common;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Wraps a support-library menu and popup helper so a menu resource can be shown anchored to a view
 * with set gravity.
 */
public class PopupMenuHelper {
    public interface MenuItemClickListener {
        public boolean onMenuItemClick(MenuItem item);
    }
    public interface DismissListener {
        /**
         * Called with this helper when the popup closes for any reason.
         */
        public void onDismiss2(PopupMenuHelper menu);
    }

    final private android.support.v7.view.menu.n popupHelper;
    private final android.support.v7.view.menu.h menu;
    private final View anchor;
    private final Context context;
    MenuItemClickListener itemClickListener;
    DismissListener dismissListener;

    public PopupMenuHelper(Context context, View anchor, int menuRes, int gravity) {
        this(context, anchor, menuRes, gravity,
                android.support.v7.a.a.a_2.popupMenuStyle, 0);
    }

    public PopupMenuHelper(Context context, View anchor, int menuRes, int gravity,
                     int popupStyleAttr, int popupStyleRes) {
        this.context = context;
        this.anchor = anchor;

        menu = new android.support.v7.view.menu.h(context);
        menu.a(new android.support.v7.view.menu.h.a() {

            @Override
            public void a(android.support.v7.view.menu.h menu) {
                // intentionally empty
            }

            // Returns false when no listener is set, so the click counts as not handled.
            @Override
            public boolean a(android.support.v7.view.menu.h menu,
                                            MenuItem item) {
                return itemClickListener != null
                        ? itemClickListener.onMenuItemClick(item) : false;
            }
        });

        popupHelper = new android.support.v7.view.menu.n(context, menu, anchor, false,
                popupStyleAttr, popupStyleRes);
        popupHelper.a(gravity);
        popupHelper.a(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null)
                    dismissListener.onDismiss2(PopupMenuHelper.this);
            }
        });
        // Forced icon display is turned on for every popup built here.
        popupHelper.a(true);

        // Inflation comes last so the menu already has its callback attached.
        getMenuInflater().inflate(menuRes, getMenu());
    }

    public Menu getMenu() {
        return menu;
    }

    public void setItemClickListener(MenuItemClickListener listener) {
        itemClickListener = listener;
    }

    public MenuInflater getMenuInflater() {
        return new android.support.v7.view.g(context);
    }

    public void show() {
        popupHelper.a();
    }

}
