package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.r_2;
import androidx.core.widget.c_2;

import com.google.android.material.internal.g_2;

import x0.b_2;
import x0.k_2;
import x0.l_2;

/** A radio button that can tint itself with the Material theme colors. */
public class MaterialRadioButton extends r_2 {
  /**
   * Row order matters: each row lines up with the same index in the colors array built below. The
   * first matching row wins, so enabled rows come before disabled ones.
   */
  private static final int[][] tintStates =
      new int[][] {
        new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked},
      };

  private static final int defaultStyleRes = k_2.Widget_MaterialComponents_CompoundButton_RadioButton;

  private ColorStateList materialTintList;

  private boolean useMaterialThemeColors;

  public MaterialRadioButton(Context context, AttributeSet attrs) {
    this(context, attrs, b_2.radioButtonStyle);
  }

  public MaterialRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
    // The context passed to super is the one returned by g_2.f, so getContext() below reads
    // attributes from that context, not from the caller's.
    super(
        g_2.f(context, attrs, defStyleAttr, defaultStyleRes),
        attrs,
        defStyleAttr);
    TypedArray a =
        g_2.k(getContext(), attrs, l_2.MaterialRadioButton, defStyleAttr, defaultStyleRes);
    // Defaults to false when neither the layout nor the style sets the attribute.
    useMaterialThemeColors = a.getBoolean(l_2.MaterialRadioButton_useMaterialThemeColors, false);
    // The array must not be read after recycle().
    a.recycle();
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    // Built once on first use and cached, so later theme changes are not picked up.
    if (materialTintList == null) {
      int colorControlActivated = d1.a_2.c(this, b_2.colorControlActivated);
      int colorOnSurface = d1.a_2.c(this, b_2.colorOnSurface);
      int colorSurface = d1.a_2.c(this, b_2.colorSurface);
      int[] colors =
          new int[MaterialRadioButton.tintStates.length];
      // Each colors[i] goes with tintStates[i]. Both disabled rows get the same value, so a
      // disabled button looks the same checked or unchecked.
      colors[0] = d1.a_2.f(colorSurface, colorControlActivated, 1f);
      colors[1] = d1.a_2.f(colorSurface, colorOnSurface, 0.54f);
      colors[2] = d1.a_2.f(colorSurface, colorOnSurface, 0.38f);
      colors[3] = d1.a_2.f(colorSurface, colorOnSurface, 0.38f);
      materialTintList = new ColorStateList(tintStates, colors);
    }
    return materialTintList;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Reapplied on attach only while the flag is on and c_2.b(this) gives null. A non-null result
    // is left untouched.
    if (useMaterialThemeColors && c_2.b(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      c_2.c(this, getMaterialThemeColorsTintList());
    } else {
      c_2.c(this, null);
    }
  }

}
