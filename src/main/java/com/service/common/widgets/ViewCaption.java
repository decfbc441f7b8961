/*
 * A RelativeLayout that inflates a caption layout and sets the caption text from the CaptionTxt
 * attribute. With IsTop set, it drops the caption's margins. The setTitle overloads change the
 * text later, and do nothing when the layout has no txtCaption view.
 */
package com.service.common.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.R;

public class ViewCaption extends RelativeLayout {

    private TextView caption = null;

    public ViewCaption(Context context) {
        this(context, null);
    }

    public ViewCaption(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewCaption(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.com_view_caption, this, true);

        caption = (TextView) findViewById(R.id.txtCaption);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.com_CaptionView);

            if (caption != null) {
                caption.setText(a.getString(R.styleable.com_CaptionView_CaptionTxt));
                // IsTop defaults to false. When true, all four caption margins are set to zero, so
                // the caption keeps no top spacing.
                if (a.getBoolean(R.styleable.com_CaptionView_IsTop, false)) {
                    // The cast depends on the caption's layout params supporting margins.
                    MarginLayoutParams p = (MarginLayoutParams) caption.getLayoutParams();
                    p.setMargins(0, 0, 0, 0);
                    caption.setLayoutParams(p);
                }
            }
            // The TypedArray is recycled whether or not the caption was found.
            a.recycle();
        }
    }

    public void setTitle(int resourceId) {
        if (caption != null)
            caption.setText(resourceId);
    }

    public void setTitle(String title) {
        if (caption != null)
            caption.setText(title);
    }
}
