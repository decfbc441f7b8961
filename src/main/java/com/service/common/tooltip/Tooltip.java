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
 * A small popup with a text shown below an anchor view (after it with Gravity.END), built with
 * Tooltip.Builder.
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
            // The arrow points at the anchor: left when the tip is after it (END), else up.
            text = builder.gravity == Gravity.END ? "\u25C0 " + text : "\u25B2\n" + text;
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
                if (builder.gravity == Gravity.END)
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
