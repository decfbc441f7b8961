package com.service.common.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A small popup with a text shown next to an anchor view, built with Tooltip.Builder.
 */
public class Tooltip {

    private final Builder builder;
    private final PopupWindow popup;

    private Tooltip(Builder builder) {
        this.builder = builder;
        Context context = builder.context;
        TextView textView = new TextView(context);
        String text = context.getString(builder.textRes);
        if (builder.showArrow) {
            // The arrow points at the anchor: up when below it, left when after it, and so on.
            if (builder.gravity == Gravity.BOTTOM)
                text = "\u25B2\n" + text;
            else if (builder.gravity == Gravity.TOP)
                text = text + "\n\u25BC";
            else if (builder.gravity == Gravity.START || builder.gravity == Gravity.LEFT)
                text = text + " \u25B6";
            else
                text = "\u25C0 " + text;
        }
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(0xE0303030);
        textView.setPadding(padding, padding, padding, padding);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Tooltip.this.builder.clickListener != null)
                    Tooltip.this.builder.clickListener.onClick(v);
                dismiss();
            }
        });

        popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(builder.cancelable);
        popup.setFocusable(builder.cancelable);
        if (builder.animated)
            popup.setAnimationStyle(android.R.style.Animation_Dialog);
    }

    public void show() {
        // Waits for the anchor to be laid out and attached, since this is called from onCreate.
        builder.anchorView.post(new Runnable() {
            @Override
            public void run() {
                View anchor = builder.anchorView;
                if (anchor.getWindowToken() == null || popup.isShowing())
                    return;
                View content = popup.getContentView();
                content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                int gravity = builder.gravity;
                if (gravity == Gravity.TOP)
                    popup.showAsDropDown(anchor, 0, -anchor.getHeight() - content.getMeasuredHeight());
                else if (gravity == Gravity.START || gravity == Gravity.LEFT)
                    popup.showAsDropDown(anchor, -content.getMeasuredWidth(), -anchor.getHeight());
                else if (gravity == Gravity.END || gravity == Gravity.RIGHT)
                    popup.showAsDropDown(anchor, anchor.getWidth(), -anchor.getHeight());
                else
                    popup.showAsDropDown(anchor);
            }
        });
    }

    public void dismiss() {
        if (popup.isShowing())
            popup.dismiss();
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private int textRes;
        private int gravity = Gravity.BOTTOM;
        private boolean cancelable = true;
        private boolean showArrow = true;
        private boolean animated = false;
        private View.OnClickListener clickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder showArrow(boolean showArrow) {
            this.showArrow = showArrow;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder clickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        public Tooltip build() {
            return new Tooltip(this);
        }
    }
}
