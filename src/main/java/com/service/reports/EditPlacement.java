/*
 * A compound counter widget: a numeric field with a caption-bearing plus button and an image minus
 * button, inflated from a layout and configured from styled attributes. The plus and minus taps,
 * the long presses and performClick all change the value through setValue, which writes the number
 * into the editable field and mirrors it into a read-only text view. In read-only mode only that
 * mirrored view is shown. A ButtonClickListener hears about button-driven changes, and a
 * ChangeListener hears about every text change in the editable field.
 */
package com.service.reports;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.service.common.AppUtils;
import com.service.util.ErrorReporter;

public class EditPlacement extends RelativeLayout {

  /**
   * Callback for value changes made through the plus or minus buttons (tap or long press) or
   * performClick; it receives the button view, not this widget.
   */
  public interface ButtonClickListener {
    void onButtonClick(View v);
  }

  /**
   * Callback fired after any edit of the editable field's text, whether typed or set through
   * setValue or clear.
   */
  public interface ChangeListener {
    void onChanged(EditPlacement sender);
  }

  private EditText valueText;
  private TextView valueView;
  private Button plusButton;
  private ImageButton minusButton;
  private boolean readonly = false;
  /**
   * When false, setting the value to 0 empties the field; when true, 0 is shown as "0".
   */
  public boolean clearOnZero = false;
  /**
   * When false, setValue stores the absolute value and decrement stops at 0.
   */
  public boolean allowNegative = false;
  private Context context;
  private ButtonClickListener buttonClickListener = null;
  private ChangeListener changeListener = null;


  public EditPlacement(Context context, AttributeSet ats) {
    super(context, ats);

    // inflate the layout
    LayoutInflater inflater = LayoutInflater.from(context);
    // Attaching to this layout lets the findViewById lookups below resolve the child views.
    inflater.inflate(R.layout.placement_edit, this, true);

    this.context = context;
    valueText = (EditText) findViewById(R.id.TxtValue);
    valueView = (TextView) findViewById(R.id.ViewValue);
    plusButton = (Button) findViewById(R.id.BtnPlus);
    minusButton = (ImageButton) findViewById(R.id.BtnMinus);

    // A plain tap on plus goes through performClick, so accessibility clicks and taps share the
    // same increment-and-notify path.
    plusButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        performClick();
      }
    });
    minusButton.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // Listeners are only told when decrement actually changed the value; at 0 without
        // allowNegative nothing happens.
        if (decrement())

          notifyButtonClick();
      }
    });
    plusButton.setOnLongClickListener(new OnLongClickListener() {
      public boolean onLongClick(View v) {
        int value = getValue();
        value += 10;
        setValue(value);
        notifyButtonClick();
        return true;
      }
    });
    minusButton.setOnLongClickListener(new OnLongClickListener() {
      public boolean onLongClick(View v) {
        clear();
        notifyButtonClick();
        return true;
      }
    });
    // Tapping the value shows a help dialog chosen by comparing the plus button's caption with the
    // plural return-visit and Bible-study strings; any other caption does nothing.
    valueView.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        int txtMainHelp;
        int[] txtHelpRemaining;
        if (plusButton.getText().equals(getContext().getString(R.string.loc_ReturnVisit_plural))) {
          txtMainHelp = R.string.loc_add_help_ReturnVisit1;
          txtHelpRemaining = new int[] { R.string.loc_add_help_ReturnVisit2,
            R.string.loc_add_help_ReturnVisit3 };
        } else if (plusButton.getText().equals(getContext().getString(R.string.loc_BibleStudy_plural))) {
          txtMainHelp = R.string.loc_add_help_BibleStudy1;
          txtHelpRemaining = new int[] { R.string.loc_add_help_BibleStudy2,
          };
        } else {
          return;
        }

        String msgPrompt = ErrorReporter.helpText(context, txtMainHelp, txtHelpRemaining);
        new AlertDialog.Builder(context).setIcon(AppUtils.resolveThemeResourceId(context, R.attr.com_ic_info))
                .setTitle(plusButton.getText())
                .setMessage(msgPrompt)
                .setPositiveButton(android.R.string.ok, null)
                .show();
      }
    });


    // receive the attributes
    TypedArray tar = context.obtainStyledAttributes(ats, ResourceIds.Styleable.Placement);
    // Styleable indices: 0 is allowNegative, 1 is the caption and 2 is the read-only flag.
    String caption = tar.getString(1);
    boolean readonly = tar.getBoolean(2, false);
    allowNegative = tar.getBoolean(0, false);
    tar.recycle();
    if (readonly) setTextReadonly(true);
    plusButton.setText(caption);
  }


  private void notifyButtonClick() {
    if (buttonClickListener != null) buttonClickListener.onButtonClick(this);
  }

  private void notifyChanged() {
    if (changeListener != null) changeListener.onChanged(this);
  }

  public void increment() {
    int value = getValue();
    value++;
    setValue(value);
  }

  public void addValue(int value) {
    if (value != 0) {
      value += getValue();
      setValue(value);
    }
  }

  public void setValue(Integer value) {
    // Because && binds tighter than ||, this clears on null, or on 0 when clearOnZero is false.
    // For example, setValue(-3) with allowNegative false shows "3".
    if (value == null || value == 0 && !clearOnZero) {
      clear();
    } else {
      if (!allowNegative) {
        value = Math.abs(value);
      }
      final CharSequence v = String.valueOf(value);
      valueText.setText(v);
      // The read-only view copies the edit text so both stay in step whichever one is visible.
      valueView.setText(valueText.getText());
    }
  }

  public boolean decrement() {
    int value = getValue();
    // Example: value 1 becomes 0, and setValue(0) empties the field unless clearOnZero is set;
    // value 0 without allowNegative returns false.
    if (value > 0 || allowNegative) {
      value--;
      setValue(value);
      return true;
    }
    return false;
  }

  public void clear() {
    valueText.getText().clear();
    valueView.setText(null);
  }

  public int getValue() {
    int value = AppUtils.parseIntField(valueText);
    return value;
  }

  public Button getButtonPlus() {
    return plusButton;
  }

  @Override
  public boolean performClick() {
    increment();
    notifyButtonClick();
    return true;
  }

  public void setCaption(int caption) {
    plusButton.setText(caption);
  }

  public void setCaption(String caption) {
    plusButton.setText(caption);
  }

  @Override
  public void setEnabled(boolean enabled) {
    plusButton.setEnabled(enabled);
    minusButton.setEnabled(enabled);
    valueView.setEnabled(enabled);
    // In read-only mode the edit field stays disabled no matter what enabled is.
    if (!readonly) {
      valueText.setEnabled(enabled);
      if (enabled) valueText.setFocusableInTouchMode(enabled);
      else valueText.setFocusable(enabled);
    }
    Drawable add = context.getResources().getDrawable(R.drawable.com_ic_add_grey);
    Drawable remove = context.getResources().getDrawable(R.drawable.com_ic_remove_grey);
    int textColor;
    // Disabled state uses the pressed-grey caption colour and icons passed through
    // setIconEnabled(…, false).
    if (enabled) {
      textColor = R.color.com_ButtonCaption_grey;
    } else {
      textColor = R.color.com_ButtonPressed_grey;
      add = AppUtils.setIconEnabled(add, false);
      remove = AppUtils.setIconEnabled(remove, false);
    }
    plusButton.setTextColor(context.getResources().getColor(textColor));
    plusButton.setCompoundDrawablesWithIntrinsicBounds(add, null, null, null);
    minusButton.setImageDrawable(remove);
  }

  /**
   * These setters replace the built-in click handlers, because a view holds only one click or
   * long-click listener. Replacing plus's click listener therefore drops the increment done by
   * performClick.
   */
  public void setOnBtnMinusClickListener(View.OnClickListener listener) {
    minusButton.setOnClickListener(listener);
  }

  public void setOnBtnMinusLongClickListener(View.OnLongClickListener listener) {
    minusButton.setOnLongClickListener(listener);
  }

  public void setOnBtnPlusClickListener(View.OnClickListener listener) {
    plusButton.setOnClickListener(listener);
  }

  public void setOnBtnPlusLongClickListener(OnLongClickListener listener) {
    plusButton.setOnLongClickListener(listener);
  }


  public void setOnButtonClickListener(ButtonClickListener listener) {
    buttonClickListener = listener;
  }

  public void setOnChangeListener(ChangeListener listener) {
    changeListener = listener;
    // Each call adds another watcher to the edit field; every watcher reports to whichever
    // changeListener is current.
    valueText.addTextChangedListener(new TextWatcher() {
      public void afterTextChanged(Editable s) {
        notifyChanged();
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
  }

  public void setTextReadonly(boolean readonly) {
    this.readonly = readonly;
    valueText.setEnabled(!readonly);
    if (readonly) {
      // Copies the current text before swapping views, so the visible read-only view shows the
      // latest value.
      valueView.setText(valueText.getText());
      valueText.setVisibility(GONE);
      valueView.setVisibility(VISIBLE);
    } else {
      valueText.setVisibility(VISIBLE);
      valueView.setVisibility(GONE);
    }
    valueText.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Log.d("TAG", "onClick: ");
      }
    });
  }
}
