package com.dorroria.couplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A1: the launcher sends a fresh install to the walkthrough. */
public class LaunchTest extends AppTestBase {

    @Test
    public void freshInstallOpensWalkThrough() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launchIntent()).setup().get();
        Activity next = follow(splash);
        assertNotNull(next);
        assertEquals(WalkThroughActivity.class, next.getClass());
        assertTrue(splash.isFinishing());
        assertNotNull(next.findViewById(R.id.walkthrough_login));
    }

    /** A1/A2: a member of a couple is routed from the launcher to the main screen with its tabs. */
    @Test
    public void coupleOpensMainScreen() throws Exception {
        String[] couple = couple();
        BaseActivity main = openMain(couple[0]);
        assertNotNull(main);
        assertNotNull(main.findViewById(R.id.pager));
    }
}
