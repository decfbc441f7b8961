/*
 * Drives a ViewPager from an ordered list of tabs, each with an id, a title and a visible flag;
 * pager positions count only visible tabs. When the action bar is in tabs navigation mode, its
 * tabs are added, renamed and removed in step with the list. Page and tab selections are forwarded
 * both ways once setPosition clears suppressSelection. Subclasses create and configure a fragment
 * per tab id, and each fragment keeps its id in tabIndex so getItemPosition can place it after
 * tabs are hidden or shown. clearTabs saves the current position under "LastTab", and
 * restoreLastTab reads it back.
 */
package com.service.common.actionbar;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Spinner;

import com.service.common.AppResources.IdRes;
import com.service.common.CursorListFragment;
import com.service.common.RecordFragment;
import com.service.common.ScrollAwareFragment;
import com.service.common.TabStateFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener,
ActionBar.TabListener {
	private ActionBar actionBar = null;
	private ViewPager pager;
	public FragmentActivity activity;
	private List<TabInfo> tabs = new ArrayList<TabInfo>();
	/**
	 * Must equal the number of tabs whose visible flag is set, since getCount returns it; addTab
	 * and setTabVisible change it together with the flags.
	 */
	private int visibleCount = 0;
	private boolean initialized;
	private ViewParent contentParent = null;
	/**
	 * Starts true so page and tab changes during setup are not mirrored to the action bar;
	 * setPosition clears it and nothing here sets it back.
	 */
	private boolean suppressSelection = true;
	private TabChangeListener tabListener;
	public Bundle savedState;
	/**
	 * Tabs stay in the list in the order added; hiding one only clears visible, so the tab keeps
	 * its slot for when it is shown again.
	 */
	private class TabInfo {
		public int tabId;
		public String title;
		public int order;
		public boolean visible;
		
		public TabInfo(int tabId, String title, int order) {
			this.tabId = tabId;
			this.title = title;
			this.order = order;
			this.visible = true;
		}
	}
	public TabPagerAdapter(android.support.v7.app.AppCompatActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		

		
		this.activity = activity;
		this.pager = pager;
		// Registers the adapter while no tabs exist yet, so the pager sees a count of 0 until
		// notifyDataSetChanged runs, for example from setPosition.
		pager.setAdapter(this);
		pager.setOnPageChangeListener(this);

		ActionBar actionBar = activity
				.getSupportActionBar();
		if (actionBar != null && actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
			this.actionBar = actionBar;
			// The parent of the content view is kept as the root that findSpinner searches.
			contentParent = activity.findViewById(android.R.id.content).getParent();
		}

	}


	private void addActionTab(TabInfo tabInfo) {
		if (actionBar != null) {
			ActionBar.Tab tab = actionBar.newTab().setText(tabInfo.title);
			tab.setTabListener(this);
			// Called only after the tab is in the list and marked visible; otherwise
			// getVisiblePosition would give -1 or -2 as the insert index.
			actionBar.addTab(tab, getVisiblePosition(tabInfo.tabId));		
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	public void addTabFromResource(int idTabStringResource, int tabId) {
		addTab(activity.getString(idTabStringResource), tabId);
	}

	/**
	 * tabId must belong to a tab already added. When showing, the tab is marked and counted before
	 * its action bar tab is added, so the insert index is its new visible position.
	 */
	public void setTabVisible(int tabId, boolean visible) {
		TabInfo tabInfo = getTabById(tabId);
		if (tabInfo.visible == visible)
			return;

		if (visible) {
			tabInfo.visible = visible;
			visibleCount++;
			notifyDataSetChanged();
			addActionTab(tabInfo);
		} 
		else {
			// Read before the flag changes, because a hidden tab maps to -2 afterwards; the same
			// value picks the action bar tab to remove. Example: with visible ids 10, 20, 30 and
			// 20 current, hiding 20 moves the pager to position 0 and removes action bar tab 1.
			int visiblePosition = getVisiblePosition(tabId);
			if (visiblePosition >= 0) {
				if (getCurrentPosition() == visiblePosition) {
					// Switch to a different tab first.
					if (visiblePosition > 0)
						pager.setCurrentItem(visiblePosition - 1);
					else if (getCount() > 1)
						pager.setCurrentItem(1);
				}
			}
			tabInfo.visible = visible;
			visibleCount--;
			notifyDataSetChanged();
			if (actionBar != null) {
				actionBar.removeTabAt(visiblePosition);
			}
		}
	}

	/**
	 * Maps a fragment to its tab's current visible position through its tabIndex. A hidden tab
	 * yields -2, which is PagerAdapter.POSITION_NONE, so the pager drops that fragment. Unknown
	 * ids and other fragment types give -1, which is POSITION_UNCHANGED.
	 */
	@Override
	public int getItemPosition(Object object) {

		int tabIndex = -1;
		if (object instanceof CursorListFragment)
			tabIndex = ((CursorListFragment) object).tabIndex;
		else if (object instanceof ScrollAwareFragment)
			tabIndex = ((ScrollAwareFragment) object).tabIndex;
		else if (object instanceof RecordFragment)
			tabIndex = ((RecordFragment) object).tabIndex;
		else if (object instanceof TabStateFragment)
			tabIndex = ((TabStateFragment) object).tabIndex;
		else
			return -1;
		return getVisiblePosition(tabIndex);
	}

	// Position among visible tabs; -2 for a hidden tab, -1 for an unknown id.
	private int getVisiblePosition(int id) {
		// Example: with ids 10, 20 and 30 and 20 hidden, id 10 gives 0, 30 gives 1, 20 gives -2
		// and 40 gives -1.
		int vc = 0;
		for (TabInfo tabInfo : tabs) {
			if (tabInfo.tabId == id) {
				if (!tabInfo.visible)
					return -2;
				return vc;
			}
			if (tabInfo.visible)
				vc++;
		}
		return -1;
	}

	/**
	 * Depth-first search for the first Spinner under the given view, skipping the content view's
	 * own subtree so only views beside the page content are checked.
	 */
	private static Spinner findSpinner(Object object) {
		if (object instanceof Spinner)
			return (Spinner) object;
		if (object instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) object;
			if (viewGroup.getId() == android.R.id.content)
				return null;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				Spinner spinner = findSpinner(viewGroup.getChildAt(i));
				if (spinner != null)
					return spinner;
			}
		}
		return null;
	}

	private int getTabIdAt(int position) {
		return getVisibleTab(position).tabId;
	}

	@Override
	public Fragment getItem(int index) {
		// index counts visible tabs only; the fragment is created for the tab id in that slot and
		// stamped with it for later getItemPosition calls.
		TabInfo tabInfo = getVisibleTab(index);
		Fragment fragment = createFragment(tabInfo.tabId);
		if (fragment instanceof CursorListFragment) {
			((CursorListFragment) fragment).tabIndex = tabInfo.tabId;
			return fragment;
		}
		else if (fragment instanceof ScrollAwareFragment) {
			((ScrollAwareFragment) fragment).tabIndex = tabInfo.tabId;
			return fragment;
		}
		else if (fragment instanceof RecordFragment) {
			((RecordFragment) fragment).tabIndex = tabInfo.tabId;
			return fragment;
		}
		else if (fragment instanceof TabStateFragment) {
			((TabStateFragment) fragment).tabIndex = tabInfo.tabId;
		}
		return fragment;
	}
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The base class may return a fragment already held by the fragment manager instead of
		// calling getItem, so configureFragment runs on every instantiation, using the id read
		// back from the fragment.
		Fragment fragment = (Fragment) super
				.instantiateItem(container, position);
		int tabIndex;
		if (fragment instanceof CursorListFragment)
			tabIndex = ((CursorListFragment) fragment).tabIndex;
		else if (fragment instanceof ScrollAwareFragment)
			tabIndex = ((ScrollAwareFragment) fragment).tabIndex;
		else if (fragment instanceof RecordFragment) {
			tabIndex = ((RecordFragment) fragment).tabIndex;
		}
		else if (fragment instanceof TabStateFragment)
			tabIndex = ((TabStateFragment) fragment).tabIndex;
		else
			throw new IllegalStateException("Fragment must implement ListFragmentBase or FragmentBase.");
		configureFragment(fragment, tabIndex);
		return fragment;
	}

	public abstract Fragment createFragment(
			int id);

	public abstract void configureFragment(Fragment fragment, int id);

	@Override
	public CharSequence getPageTitle(int position) {
		int vc = 0;
		for (TabInfo tabInfo : tabs) {
			if (tabInfo.visible) {
				if (position == vc) {
					return tabInfo.title;
				}
				vc++;
			}
		}
		return null;
	}

	public CharSequence getCurrentPageTitle() {
		int position = getCurrentPosition();
		return getPageTitle(position);
	}

	/**
	 * Starts from 0, so an empty list or one with only negative ids gives 0.
	 */
	public int getMaxTabId() {
		int max = 0;
		for (TabInfo tabInfo : tabs) {
			if (tabInfo.tabId > max) 
				max = tabInfo.tabId;
		}
		return max;
	}

	@Override
	public void onPageSelected(int position) {
		// Mirrors the page into the action bar selection and into the first Spinner found beside
		// the content, using the same position for both.
		if (!suppressSelection && actionBar != null) {
			actionBar.setSelectedNavigationItem(position);
			Spinner spinner = findSpinner(contentParent);
			if (spinner != null) {
				spinner.setSelection(position);
			}
		}
		if (tabListener != null) {
			// The listener hears every page change, and the flag tells it whether setPosition had
			// run yet. position must be a visible index, because the tab found there supplies the
			// id.
			tabListener.onTabChanged(position, getTabIdAt(position), suppressSelection);
		}
	}
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	public TabInfo getVisibleTab(int position) {
		// Starts at -1 and goes up on each visible tab, so the first visible tab matches position
		// 0; a position past the last visible tab gives null.
		int vc = -1;
		for (TabInfo tabInfo : tabs) {
			if (tabInfo.visible) {
				vc++;
				if (vc == position)
					return tabInfo;
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		return visibleCount;
	}

	public void selectPosition(int position) {
		// The tab strip is hidden when there is at most one visible tab.
		setPosition(position, getCount() > 1);
	}

	public void setPosition(int position, boolean showTabs) {
		if (!showTabs) {
			android.support.v4.view.PagerTabStrip strip = (android.support.v4.view.PagerTabStrip) activity.findViewById(IdRes.com_pTabStrip);
			strip.setVisibility(View.GONE);
		}
		// Cleared before the pager moves so the page change that follows is mirrored to the action
		// bar; notifyDataSetChanged then makes the pager re-read the count.
		suppressSelection = false;
		pager.setCurrentItem(position);
		notifyDataSetChanged();
	}

	public void selectPage(int position) {
		pager.setCurrentItem(position, true);
	}

	public void restoreLastTab(int index) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		// A stored position wins over index, which is only the default when nothing was saved.
		int position = prefs.getInt("LastTab", index);
		selectPosition(position);
		initialized = true;
	}
	public int getCurrentTabId() {
		return getTabIdAt(getCurrentPosition());
	}
	public int getCurrentPosition() {
		return pager.getCurrentItem();
	}
	@Override
	public void onTabReselected(ActionBar.Tab tab,
			FragmentTransaction ft) {
	}

	public void clearTabs() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor edit = prefs.edit();
		// commit writes the position synchronously before the tabs are cleared, so restoreLastTab
		// can return to it once the tabs are rebuilt.
		edit.putInt("LastTab", getCurrentPosition());
		edit.commit();
		tabs.clear();
		visibleCount = 0;
		if (actionBar != null)
			actionBar.removeAllTabs();
	}

	public void setSavedState(Bundle savedState) {
		this.savedState = savedState;
	}

	public TabInfo getTabById(int tabId) {
		for (TabInfo tab : tabs) {
			if (tab.tabId == tabId)
				return tab;
		}
		return null;
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction ft) {
		// Ignored until setPosition runs. An action bar tab's position equals its visible
		// position, because tabs are inserted at that index.
		if (suppressSelection)
			return;
		int index = tab.getPosition();
		pager.setCurrentItem(index);
	}

	public void setTabTitle(String title, int id) {
		TabInfo tabInfo = getTabById(id);
		tabInfo.title = title;
		notifyDataSetChanged();
		if (actionBar != null) {
			// The action bar tab is found by its position among visible tabs; hidden tabs have none.
			int visiblePosition = getVisiblePosition(id);
			if (visiblePosition >= 0)
				actionBar.getTabAt(visiblePosition).setText(tabInfo.title);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab,
			FragmentTransaction ft) {
	}

	public void setTabChangeListener(TabChangeListener listener) {
		tabListener = listener;
	}
	public interface TabChangeListener {
		public void onTabChanged(int index, int id, boolean suppressSelection);
	}
	public void addTab(String text, int tabId) {
		// Position among visible tabs becomes the action bar index; new tabs always start out visible.
		TabInfo tabInfo = new TabInfo(tabId, text, tabs.size());
		visibleCount++;
		tabs.add(tabInfo);
		addActionTab(tabInfo);
	}
}
