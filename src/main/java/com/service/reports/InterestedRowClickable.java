/*
 * Checkable row that hides its favorite image while checked and shows it while unchecked, after
 * the base class has applied the checked state.
 */
package com.service.reports;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.service.common.widgets.RowCheckClickable;

public class InterestedRowClickable extends RowCheckClickable {
    private ImageView favoriteImage = null;

    public InterestedRowClickable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        // The image is looked up on the first toggle, then cached in the field.
        if (favoriteImage == null) {
            favoriteImage = (ImageView)findViewById(R.id.ImageFavorite);
        }
        favoriteImage.setVisibility(checked ? View.GONE : View.VISIBLE);
    }
}
