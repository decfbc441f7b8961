/*
 * Builds a popup menu anchored to a view from a menu resource, using the support library's
 * MenuBuilder and MenuPopupHelper with item icons forced visible. Item selections from the builder
 * callback go to the optional MenuItemClickListener, and popup dismissal goes to the optional
 * DismissListener. The menu is inflated once in the constructor, and show displays it.
 */
package com.service.common;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;

public class PopupMenuHelper {
    public interface MenuItemClickListener {
        public boolean onMenuItemClick(MenuItem item);
    }
    public interface DismissListener {
        public void onDismiss(PopupMenuHelper menu);
    }

    final private android.support.v7.view.menu.MenuPopupHelper popupHelper;
    private final android.support.v7.view.menu.MenuBuilder menu;
    private final View anchor;
    private final Context context;
    MenuItemClickListener itemClickListener;
    DismissListener dismissListener;

    public PopupMenuHelper(Context context, View anchor, int menuRes, int gravity) {
        // Uses the appcompat popupMenuStyle attribute with no explicit style resource.
        this(context, anchor, menuRes, gravity,
                android.support.v7.appcompat.R.attr.popupMenuStyle, 0);
    }

    public PopupMenuHelper(Context context, View anchor, int menuRes, int gravity,
                     int popupStyleAttr, int popupStyleRes) {
        this.context = context;
        this.anchor = anchor;

        menu = new android.support.v7.view.menu.MenuBuilder(context);
        menu.setCallback(new android.support.v7.view.menu.MenuBuilder.Callback() {

            @Override
            public void onMenuModeChange(android.support.v7.view.menu.MenuBuilder menu) {
                // intentionally empty
            }

            @Override
            public boolean onMenuItemSelected(android.support.v7.view.menu.MenuBuilder menu,
                                            MenuItem item) {
                // Without a listener the selection is reported as not handled.
                return itemClickListener != null
                        ? itemClickListener.onMenuItemClick(item) : false;
            }
        });

        popupHelper = new android.support.v7.view.menu.MenuPopupHelper(context, menu, anchor, false,
                popupStyleAttr, popupStyleRes);
        popupHelper.setGravity(gravity);
        popupHelper.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Passes this helper rather than the popup, so a shared listener can tell which
                // menu closed.
                if (dismissListener != null)
                    dismissListener.onDismiss(PopupMenuHelper.this);
            }
        });
        popupHelper.setForceShowIcon(true);

        // Inflation runs last, after the popup helper is wired to the same builder, so the items
        // land in the menu the popup shows.
        getMenuInflater().inflate(menuRes, getMenu());
    }

    public Menu getMenu() {
        return menu;
    }

    public void setItemClickListener(MenuItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Returns a new inflater bound to the constructor's context on every call.
     */
    public MenuInflater getMenuInflater() {
        return new android.support.v7.view.SupportMenuInflater(context);
    }

    public void show() {
        popupHelper.show();
    }

}
