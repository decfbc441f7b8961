/*
 * Feeds a navigation drawer list from a list of DrawerItem entries, each tagged Normal, Header,
 * Separator or AppHeader. getItemViewType maps the four tags to view types 0 to 3. getView picks a
 * layout from the tag, the item's visibility and, for normal items, which icon the item carries.
 * DrawerItem can be written to an Intent or Bundle under the "idGroup" and "GroupDesc" keys and
 * rebuilt from it.
 */
package com.service.common.actionbar;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.AppResources.IdRes;
import com.service.common.AppResources.LayoutRes;

import java.util.Collections;
import java.util.List;

public class DrawerListAdapter extends ArrayAdapter {
	/**
	 * Passed to the base adapter as its row layout, and also used for normal items that carry an
	 * icon resource id.
	 */
	private static int itemLayoutId = LayoutRes.com_drawer_list_item;
	
	private LayoutInflater inflater;
	private Context context;

	/**
	 * The constructor replaces this with the caller's list itself, not a copy, and getCount and
	 * getView read that list.
	 */
	List<DrawerItem> items = Collections.emptyList();

	public DrawerListAdapter(Context context, List<DrawerItem> items) {
		super(context, itemLayoutId, android.R.id.text1, items);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.items = items;
	}
	
	public DrawerItem getItemAt(int position) {
		return items.get(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	public enum ItemType {
		Normal, Header, Separator, AppHeader
	}

	@Override
	public int getItemViewType(int position) {
		// Header gives 1, Separator 2, AppHeader 3, and Normal or any other tag 0, matching the
		// count of 4 from getViewTypeCount.
		ItemType type = items.get(position).getType();
		if (type == ItemType.Header)
			return 1;
		if (type == ItemType.Separator)
			return 2;
		if (type == ItemType.AppHeader)
			return 3;
		return 0;
	}

	/**
	 * Every call inflates a new row and never reuses convertView. A hidden item of any type gets
	 * the com_drawer_list_null row, and separators share that final inflate call.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		DrawerItem item = items.get(position);
		ItemType type = item.getType();
		
		LayoutInflater inflater;
		int layout;

		if (item.isVisible()) {
			View row;
			
			if (type == ItemType.Header) {
				row = this.inflater.inflate(LayoutRes.com_drawer_list_header, parent, false);
				((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
				return row;
			} else if (type == ItemType.AppHeader) {
				row = this.inflater.inflate(LayoutRes.com_drawer_list_appheader, parent, false);
				((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
				return row;
			} else if (type == ItemType.Separator) {
				inflater = this.inflater;
				layout = LayoutRes.com_drawer_list_separator;
			} else {
				// For normal items a bitmap icon wins over a resource icon, and an item with
				// neither gets the text-only layout; for example, an item with both set shows the
				// bitmap.
				if (item.hasIcon()) {
					row = this.inflater.inflate(LayoutRes.com_drawer_list_item_image, parent, false);
					((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
					((ImageView) row.findViewById(IdRes.imageIcon)).setImageBitmap(item.getIcon());
					return row;
				} else if(item.hasIconResId()) {
					row = this.inflater.inflate(itemLayoutId, parent, false);
					((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
					((ImageView) row.findViewById(IdRes.imageResIcon)).setImageResource(item.getIconResId());
					return row;
				} else {
					row = this.inflater.inflate(LayoutRes.com_drawer_list_item_text, parent, false);
					((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
					return row;
				}
			}
		} else {
			inflater = this.inflater;
			layout = LayoutRes.com_drawer_list_null;
		}
		return inflater.inflate(layout, parent, false);
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only the tag decides, so a hidden normal item still reports itself as enabled.
		return items.get(position).getType() == ItemType.Normal;
	}
	
	/**
	 * Data for one drawer row, with its tag set by the constructor chosen. No arguments makes a
	 * separator, a title alone makes a header, and a title with a flag makes an app header or a
	 * header. A group id with a title makes a normal item. Header and separator items keep groupId
	 * at -1.
	 */
	public static class DrawerItem {
		protected String title;

		public DrawerItem() {
			this.type = ItemType.Separator;
		}

		public DrawerItem(int groupId, String title) {
			this.groupId = groupId;
			this.title = title;
			this.type = ItemType.Normal;
		}

		public DrawerItem(int groupId, String title, int iconResId) {
			this(groupId, title);
			this.iconResId = iconResId;
		}

		public DrawerItem(Intent intent) {
			// Reads "idGroup" as an int first; if no int is found, it reads a long extra cast to
			// int, and uses 0 when neither exists. The result is a Normal item.
			this(intent.getIntExtra("idGroup", (int) intent.getLongExtra(
					"idGroup", 0)), intent.getStringExtra("GroupDesc"));
		}

		public DrawerItem(Bundle bundle) {
			this(bundle.getInt("idGroup"), bundle.getString("GroupDesc"));
		}

		public DrawerItem(String title) {
			this.title = title;
			this.type = ItemType.Header;
		}

		public DrawerItem(String title, boolean appHeader) {
			this.title = title;
			this.type = appHeader ? ItemType.AppHeader : ItemType.Header;
		}

		public String getTitle() {
			return title;
		}

		protected int groupId = -1;
		protected ItemType type;
		private int iconResId;
		private boolean visible = true;
		/**
		 * Stores the keys the Intent constructor reads, so an item written here comes back with
		 * the same group id and title. Its tag becomes Normal, and its icons and visibility are
		 * not carried over.
		 */
		public void writeToIntent(Intent result) {
			result.putExtra("idGroup", getGroupId());
			result.putExtra("GroupDesc", getTitle());
		}

		private Bitmap icon = null;

		public void setIcon(Bitmap icon) {
			this.icon = icon;
		}

		/**
		 * Bundle counterpart of writeToIntent, read back by the Bundle constructor.
		 */
		public void writeToBundle(Bundle outState) {
			outState.putInt("idGroup", getGroupId());
			outState.putString("GroupDesc", getTitle());
		}

		public void setTitle(String string) {
			title = string;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public int getIconResId() {
			return iconResId;
		}

		public Bitmap getIcon() {
			return icon;
		}

		public boolean hasIconResId() {
			// 0 counts as no resource icon, which is also the field's default.
			return iconResId != 0;
		}

		public boolean hasIcon() {
			return icon != null;
		}

		public int getGroupId() {
			return groupId;
		}

		public ItemType getType() {
			return type;
		}

		public boolean isVisible() {
			return visible;
		}
	}
}
