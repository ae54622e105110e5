package com.dorroria.couplete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.dorteza.showcaseview.ShowcaseView;

import java.time.Duration;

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

    /** A2: a new member's main screen starts the one-shot tutorials; a tap marks it seen and moves on to the next. */
    @Test
    public void firstMainScreenShowsTutorialsOnce() throws Exception {
        BaseActivity main = openMain(couple()[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        View chat = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(chat instanceof ShowcaseView);
        chat.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSharedPreferences("TUTORIAL", 0).getBoolean("tutorial_chat", false));
        View story = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(story instanceof ShowcaseView && story != chat);
    }
}
