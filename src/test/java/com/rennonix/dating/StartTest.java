/*
 * With nobody signed in, a start from SplashActivity leads to SignInActivity, whose intro pager
 * must show four pages with one indicator each and a visible sign-in button. The screen is then
 * rendered to target/screen.png.
 */
package com.rennonix.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.rennonix.dating.activities.SignInActivity;
import com.rennonix.dating.activities.SplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @BeforeClass
    public static void servers() {
        TestHost.startServers();
    }

    @Test
    public void nobodySignedInLandsOnSignInWithTheIntroPages() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        SignInActivity signIn = TestHost.next(SignInActivity.class);

        ViewPager pager = signIn.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        ViewGroup indicators = signIn.findViewById(R.id.page_indicators_layout);
        // One indicator per pager page.
        assertEquals(4, indicators.getChildCount());
        assertTrue(signIn.findViewById(R.id.sign_in_bt).getVisibility() == View.VISIBLE);
        TestHost.saveScreen(signIn, "screen");
    }
}
