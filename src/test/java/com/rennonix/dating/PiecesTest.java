/*
 * Tests three library classes without any screen: how FieldDescriptor's builder snapshots and
 * compares properties, how SimpleBitmapDrawable draws with and without bounds, and how
 * MaterialRadioButton's theme tint follows its flag. Native graphics mode makes the canvas draw
 * real pixels, so the test can read the bitmaps back.
 */
package com.rennonix.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.FrameLayout;

import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.color.MaterialColors;

import app.drawable.SimpleBitmapDrawable;
import app.encoding.FieldDescriptor;
import app.ui.MaterialRadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Library pieces no screen calls: the rules they keep. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PiecesTest {

    /**
     * The annotation must be kept at runtime, or getAnnotation on the fields below would return
     * null.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Tag {
        int value();
    }

    /**
     * one carries two annotation types and two carries another Tag, so the builder test can mix
     * the types and replace one property.
     */
    @Tag(1) @Deprecated private static int one;
    @Tag(2) private static int two;

    @Test
    public void aBuiltFieldDescriptorIsAValueWithOnePropertyPerAnnotationType() throws Exception {
        Tag tag1 = PiecesTest.class.getDeclaredField("one").getAnnotation(Tag.class);
        Tag tag2 = PiecesTest.class.getDeclaredField("two").getAnnotation(Tag.class);
        Deprecated deprecated = PiecesTest.class.getDeclaredField("one").getAnnotation(Deprecated.class);

        FieldDescriptor.Builder builder = FieldDescriptor.builder("name").addProperty(tag1);
        // The build comes after one property, and the builder is used again afterwards; built must
        // keep only tag1, which proves build() takes a snapshot.
        FieldDescriptor built = builder.build();
        builder.addProperty(deprecated).addProperty(tag2);

        assertSame(tag1, built.getProperty(Tag.class));
        assertNull(built.getProperty(Deprecated.class));
        // Adding tag2 after tag1 keeps only tag2: the expected value holds deprecated and tag2, so
        // there is one property per annotation type and the later one wins.
        assertEquals(FieldDescriptor.builder("name").addProperty(deprecated).addProperty(tag2).build(),
                builder.build());
    }

    @Test
    public void simpleBitmapDrawableStretchesIntoItsBoundsAndDrawsAtItsSizeWithout() {
        Bitmap red = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        SimpleBitmapDrawable drawable = new SimpleBitmapDrawable(red);
        Bitmap target = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

        // With no bounds set, the 2x2 bitmap is drawn at its own size from the origin: (1,1) is
        // red and (2,2) stays transparent.
        drawable.draw(new Canvas(target));
        assertEquals(Color.RED, target.getPixel(1, 1));
        assertEquals(Color.TRANSPARENT, target.getPixel(2, 2));

        drawable.setBounds(0, 0, 8, 8);
        // With 8x8 bounds the same bitmap stretches, so the far corner (7,7) turns red; the
        // intrinsic width still reports the bitmap's 2.
        drawable.draw(new Canvas(target));
        assertEquals(Color.RED, target.getPixel(7, 7));
        assertEquals(2, drawable.getIntrinsicWidth());
    }

    @Test
    public void materialRadioButtonTintsFromTheThemeOnlyWhileItsFlagIsOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MaterialRadioButton on = new MaterialRadioButton(activity, null); // the style sets the flag
        MaterialRadioButton off = new MaterialRadioButton(activity, null);
        off.setUseMaterialThemeColors(false);
        FrameLayout root = new FrameLayout(activity);
        root.addView(on);
        root.addView(off);
        activity.setContentView(root);

        // The expected colour is the theme's colorControlActivated, resolved from the button's own
        // context. The tint's enabled+checked state must match it, and 0 is returned only when no
        // state matches.
        int activated = MaterialColors.getColor(on, com.google.android.material.R.attr.colorControlActivated);
        assertEquals(activated, CompoundButtonCompat.getButtonTintList(on).getColorForState(
                new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
        assertNull(CompoundButtonCompat.getButtonTintList(off));
        // Clearing the flag after the button is laid out must drop the tint list to null, not
        // leave the theme tint in place.
        on.setUseMaterialThemeColors(false);
        assertNull(CompoundButtonCompat.getButtonTintList(on));
    }
}
