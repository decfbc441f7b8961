/*
 * Counts checked ListView items and joins their ids with commas, both taken from
 * getCheckedItemIds(). The ids keep that array's order, and no checked item gives 0 and "".
 */
package com.service.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.ListView;

// checked item count and comma separated ids, based on ListView.getCheckedItemIds()
//
@TargetApi(Build.VERSION_CODES.FROYO)
public class ListViewCheckedHelper {
	protected static int getCheckedCount(ListView listView) {
		return listView.getCheckedItemIds().length;
	}

	protected static String getCheckedIdsString(ListView listView) {
		String ids = "";
		for (long id : listView.getCheckedItemIds()) {
			ids += "," + String.valueOf(id);
		}
		// Each id is added with a leading comma, which this strips. For example, ids 4 and 7
		// become "4,7".
		return (ids.length() != 0 ? ids.substring(1) : ids);
	}
}
