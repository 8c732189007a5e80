/*
 * Radio button whose button tint can come from theme colors. The useMaterialThemeColors attribute,
 * false by default, is read at construction. When it is on, the tint is applied on attach unless a
 * tint is already set. setUseMaterialThemeColors applies or clears the tint at once. The tint list
 * is built from colorControlActivated, colorOnSurface and colorSurface on first use and then
 * reused.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.R;

/** A radio button that can tint itself with the Material theme colors. */
public class MaterialRadioButton extends AppCompatRadioButton {
  /**
   * The four combinations of enabled and checked. A negative attribute means the state must be
   * absent, and each row goes with the color at the same index in the tint list.
   */
  private static final int[][] tintStates =
      new int[][] {
        new int[] {android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked},
        new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked},
      };

  private static final int defaultStyleRes = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;

  /**
   * Built on first need and reused on every later call.
   */
  private ColorStateList materialTintList;

  private boolean useMaterialThemeColors;

  public MaterialRadioButton(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.radioButtonStyle);
  }

  public MaterialRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
    // The context passed to super is the one returned by ThemeEnforcement.createThemedContext, so getContext() below reads
    // attributes from that context, not from the caller's.
    super(
        ThemeEnforcement.createThemedContext(context, attrs, defStyleAttr, defaultStyleRes),
        attrs,
        defStyleAttr);
    TypedArray a =
        ThemeEnforcement.obtainStyledAttributes(getContext(), attrs, R.styleable.MaterialRadioButton, defStyleAttr, defaultStyleRes);
    useMaterialThemeColors = a.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
    a.recycle();
  }

  private ColorStateList getMaterialThemeColorsTintList() {
    if (materialTintList == null) {
      int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
      int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
      int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);
      int[] colors =
          new int[MaterialRadioButton.tintStates.length];
      // Each color layers an overlay on the surface color at a given alpha. Enabled and checked
      // uses the activated color at full strength. Enabled and unchecked uses onSurface at 0.54.
      // Both disabled rows use onSurface at 0.38, whatever the checked state.
      colors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1f);
      colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
      colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
      colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
      materialTintList = new ColorStateList(tintStates, colors);
    }
    return materialTintList;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Reapplied on attach only while the flag is on and CompoundButtonCompat.getButtonTintList(this) gives null. A non-null result
    // is left untouched.
    if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
    this.useMaterialThemeColors = useMaterialThemeColors;
    if (useMaterialThemeColors) {
      CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      // Turning the flag off clears any button tint, including one set some other way.
      CompoundButtonCompat.setButtonTintList(this, null);
    }
  }

}
