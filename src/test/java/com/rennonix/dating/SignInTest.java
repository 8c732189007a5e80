package com.rennonix.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.loader.UserSession;
import app.media.Prefs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @BeforeClass
    public static void servers() {
        TestHost.startServers();
    }

    @Test
    public void seededVkUserSignsInAndLandsOnTheMainScreen() {
        Activity main = TestHost.signIn("100001");

        assertTrue(Prefs.hasAuthToken(main));
        assertEquals("100001", UserSession.getCurrentUser(main).getVkId());
    }
}
