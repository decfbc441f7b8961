/*
 * Puts a drop-down of group filters into the activity's toolbar and remembers which group was
 * picked on each tab, storing one id per tab in SharedPreferences. Construction runs setup, which
 * builds the Spinner, attaches it to the toolbar and loads the saved ids. Callers then pass a list
 * to setTitleAndItems or setTitleAndSubtitle, which fills the adapter and selects the saved id for
 * the current tab. The suppressCallback flag is shared between code-driven selection and the
 * spinner callback: a selection made from code still reaches the listener but is not saved, while
 * one the user makes is saved for the current tab.
 */
package com.service.common.actionbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.service.common.AppResources;
import com.service.common.AppUtils;
import com.service.common.widgets.MyToolbar;

import java.util.List;

public class NavigationSpinnerAdapter extends ArrayAdapter {
    /**
     * suppressCallback is true when the selection was made from code, and false when the user
     * picked it or when the saved id was not found in the list.
     */
    public interface OnNavigationListener {
        void onNavigationSelected(int position, long itemId, boolean suppressCallback);
    }

    /**
     * Holds the title and subtitle views of a reused selected view, so getView looks them up only
     * once per view.
     */
    private static class ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
    }

    /**
     * Spinner positions match indexes in this list because populateAndSelect adds the items in
     * list order; null means there are no items, and the action bar title is shown instead.
     */
    private List<AppUtils.GroupFilter> items;

    private MyToolbar myToolbar;
    private android.support.v7.app.ActionBar actionBar;
    private Spinner spinner;

    private TabPagerAdapter tabAdapter = null;
    private OnNavigationListener listener;

    private CharSequence title = null;
    private CharSequence subtitle = null;
    private boolean hasTitle = false;
    private boolean hasSubtitle = false;
    /**
     * Set just before a code-driven setSelection and cleared by the next selection callback, so it
     * affects only one callback.
     */
    private boolean suppressCallback = false;
    private Context context;
    /**
     * One saved group id per tab id, indexed by tab id, with getMaxTabId() + 1 slots, or a single
     * slot when there is no tab adapter.
     */
    private long[] selectedIds;

    private String prefsKey;
    private Activity activity;
    private long defaultId;


    /**
     * Fills only the fields the spinner and the saved ids need; the constructor has already set
     * actionBar.
     */
    private void setup(Activity activity, MyToolbar myToolbar, TabPagerAdapter tabAdapter, long defaultId) {
        context = this.activity = activity;
        spinner = new Spinner(activity);

        updateSpinnerBackground();

        spinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        spinner.setPadding(0, 0, 0, 0);
        spinner.setMinimumWidth(AppUtils.scaleDpInt(activity, 128));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int itemPosition, long id) {

                // The position maps straight into items because the adapter was filled from items
                // in the same order.
                long groupId = items.get(itemPosition).groupId;

                // The listener is called on every selection, so it must be set before the first
                // selection is reported.
                listener.onNavigationSelected(itemPosition, groupId, suppressCallback);

                // A code-driven selection is reported but not stored, and the flag is cleared
                // here. A user selection is written to the slot of the current tab.
                if (suppressCallback) {
                    suppressCallback = false;
                } else {
                    saveSelection(groupId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        this.myToolbar = myToolbar;
        this.myToolbar.addView(this.spinner);
        this.spinner.setAdapter(this);

        this.tabAdapter = tabAdapter;
        this.defaultId = defaultId;

        // Must run after tabAdapter and defaultId are assigned, because both the slot count and the
        // fallback id come from them.
        loadSavedIds();
    }

    /**
     * Hides the action bar's own title, because the spinner's selected view shows the title while
     * there are items.
     */
    private NavigationSpinnerAdapter(Activity activity, android.support.v7.app.ActionBar actionBar, TabPagerAdapter tabAdapter, long defaultId) {
        super(actionBar.getThemedContext(), AppResources.LayoutRes.com_actionbar_dropdown_item, android.R.id.text1);
        this.actionBar = actionBar;
        this.actionBar.setDisplayShowTitleEnabled(false);

        setup(activity, (MyToolbar) activity.findViewById(AppResources.IdRes.toolbar), tabAdapter, defaultId);
    }

    public NavigationSpinnerAdapter(android.support.v7.app.AppCompatActivity activity) {
        this(activity, (TabPagerAdapter) null);
    }

    public NavigationSpinnerAdapter(android.support.v7.app.AppCompatActivity activity, TabPagerAdapter tabAdapter) {
        // Without an explicit default, tab slots with no saved value fall back to -2.
        this(activity, activity.getSupportActionBar(), tabAdapter, -2L);
    }

    public NavigationSpinnerAdapter(android.support.v7.app.AppCompatActivity activity, TabPagerAdapter tabAdapter, long defaultId) {
        this(activity, activity.getSupportActionBar(), tabAdapter, defaultId);
    }

    // Selected view on actionBar
    public static View createSelectedView(Context context) {
        // The selected view uses its own layout and a button-state background, unlike the
        // drop-down rows.
        View view = View.inflate(context, AppResources.LayoutRes.com_actionbar_selected_item, null);
        applyBackground(view, context);
        return view;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void applyBackground(View view, Context context) {
        if (AppUtils.getSdkVersion() >= 16) {
            view.setBackground(AppUtils.createButtonStateDrawable(context));
        } else {
            // Deprecated, but fallback for pre-Jelly Bean.
            view.setBackgroundDrawable(AppUtils.createButtonStateDrawable(context));
        }
    }

    private void setItems(List<AppUtils.GroupFilter> items) {
        // Selects using the current tab's slot, or slot 0 when there is no tab adapter.
        setItemsAndSelect(items, tabAdapter != null ? tabAdapter.getCurrentTabId() : 0);
    }

    private void setItemsAndSelect(List<AppUtils.GroupFilter> items, int tabId) {
        this.items = items;
        // Clearing first means the adapter holds only the new items.
        this.clear();

        // tabId is a tab id and must be within 0..getMaxTabId() as counted at load time.
        long id = selectedIds[tabId];

        populateAndSelect(id);

        // Shows the action bar title only when items is null; while there are items, the spinner
        // carries the title.
        setTitleVisible(items != null == false);
    }

    /**
     * For example, with item ids [5, 7, 9] and id 7, select becomes 1 and found becomes true, so
     * the selection is not saved again. If the id is absent, position 0 is selected with suppress
     * false, so the callback saves item 0's id as the tab's new choice. If several items share the
     * id, the last one wins.
     */
    private void populateAndSelect(long id) {
        int select = 0;
        boolean found = false;

        if (items != null) {
            int index = 0;
            for (AppUtils.GroupFilter item : items) {
                add(item);
                if (item.groupId == id) {
                    select = index;
                    found = true;
                }
                index++;
            }
        }

        // If the spinner already sits at that position, nothing is selected and no callback fires.
        selectPositionSilently(select, found);
    }

    /**
     * Uses the toolbar only when the activity returned no support action bar.
     */
    private void setTitleVisible(boolean visible) {
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(visible);
        else
            myToolbar.setDisplayShowTitleEnabled(visible);
    }

    /**
     * Returns the index of the first item with the id, or -1 when there is no match or items is
     * null.
     */
    private int indexOfId(long target) {
        if (items != null) {
            int index = 0;
            for (AppUtils.GroupFilter item : items) {
                if (item.groupId == target) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    private String titleAt(int position) {
        return items.get(position).getDisplayName();
    }

    private void saveSelection(long id) {
        saveId(tabAdapter != null ? tabAdapter.getCurrentTabId() : 0, id);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void updateSpinnerBackground() {
        // From API 16 the spinner gets no background of its own; older releases paint it with the
        // theme's primary colour instead.
        if (AppUtils.getSdkVersion() >= 16) {
            spinner.setBackground(null);
        } else {
            spinner.setBackgroundColor(AppUtils.resolveThemeColor(context, AppResources.ColorRes.colorPrimary));
        }
    }

    private void loadSavedIds() {
        // Reads tabAdapter, so it must run after the tab adapter is assigned.
        int size = savedIdCount();
        // The preferences file is per activity class, so each activity keeps its own ids under the
        // keys "id0", "id1" and so on.
        prefsKey = activity.getClass().getName() + "2";
        SharedPreferences prefs = activity.getSharedPreferences(prefsKey, 0);
        selectedIds = new long[size];
        for (int index = 0; index < size; index++) {
            // A slot with nothing saved takes defaultId.
            selectedIds[index] = prefs.getLong("id" + index, defaultId);
        }
    }

    /**
     * For example, getMaxTabId() of 3 gives 4 slots, for tab ids 0 to 3.
     */
    private int savedIdCount() {
        int count = tabAdapter != null ? tabAdapter.getMaxTabId() : 0;
        return count + 1;
    }

    /* Public Methods */

    public CharSequence getTitle() {
        return title;
    }

    public void selectPosition(int position) {
        selectPositionSilently(position, true);
    }

    /**
     * Updates the in-memory slot and writes it at once with commit; index must be below the slot
     * count fixed at load time.
     */
    public void saveId(int index, long id) {
        selectedIds[index] = id;

        SharedPreferences prefs = activity.getSharedPreferences(prefsKey, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("id" + index, id);
        editor.commit();
    }

    public void selectPositionSilently(int position, boolean suppress) {
        // Setting the flag without a real change would leave it set with no callback to clear it,
        // and the next user pick would then not be saved.
        if (getSelectedPosition() != position) {
            suppressCallback = suppress;
            spinner.setSelection(position);
        }
    }

    /**
     * Ids that are not in the current list are ignored.
     */
    public void selectId(long id) {
        int position = indexOfId(id);
        if (position != -1)
            selectPosition(position);
    }

    public void setOnNavigationListener(OnNavigationListener listener) {
        this.listener = listener;
    }

    public void setTitle(CharSequence title) {
        // A fixed title replaces each item's own name in the selected view; notifyDataSetChanged
        // redraws the view.
        this.title = title;
        hasTitle = true;
        notifyDataSetChanged();
    }

    public void setTitleAndSubtitle(CharSequence title, CharSequence subtitle, List items) {
        setItems(items);
        hasTitle = true;
        this.title = title;
        setSubtitle(subtitle);
        // With no items the spinner is empty, so the toolbar shows the title and subtitle itself.
        if (items == null) {
            myToolbar.setTitle(title);
            myToolbar.setSubtitle(subtitle);
        }
    }

    public void setTitleAndItems(CharSequence title, List items) {
        setItems(items);
        // Clearing hasSubtitle makes the subtitle fall back to the selected item's name.
        hasSubtitle = false;
        setTitle(title);
    }

    public void setVisible(boolean visible) {
        spinner.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The spinner and the action bar title are shown one at a time, never both.
        setTitleVisible(!visible);
    }

    public void setVisibleWithSubtitle(boolean visible, String subtitle) {
        setVisible(visible);
        if (actionBar != null)
            actionBar.setSubtitle(subtitle);
        else
            myToolbar.setSubtitle(subtitle);
    }

    public long getIdAt(int tabId) {
        return selectedIds[tabId];
    }

    public CharSequence getSubtitle() {
        return hasSubtitle ? subtitle : titleAt(getSelectedPosition());
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
        hasSubtitle = true;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return spinner.getSelectedItemPosition();
    }

    public int getSpinnerCount() {
        return spinner.getCount();
    }

    public AppUtils.GroupFilter getSelectedItem() {
        return items.get(getSelectedPosition());
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // The separator view is shown only under disabled items.
        view.findViewById(AppResources.IdRes.sepView).setVisibility(items.get(position).isDisabled() ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // New views come from createSelectedView rather than the drop-down layout given to
            // super.
            convertView = createSelectedView(getContext());

            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(AppResources.IdRes.txtTitle);
            holder.subtitleView = (TextView) convertView.findViewById(AppResources.IdRes.txtSubTitle);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (holder.titleView != null) {
            // For example, with no title set, position 2 shows the display name of items.get(2).
            holder.titleView.setText(hasTitle ? title : titleAt(position));
        }

        if (holder.subtitleView != null) {
            holder.subtitleView.setText(hasSubtitle ? subtitle : titleAt(position));
        }

        // Because convertView is not null, ArrayAdapter reuses this view instead of inflating the
        // drop-down layout.
        return super.getView(position, convertView, parent);
    }

}
