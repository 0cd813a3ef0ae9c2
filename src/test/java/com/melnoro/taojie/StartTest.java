/*
 * Builds three SplashActivity instances in one Robolectric run and counts on state that a launch
 * leaves behind carrying over into the next, so the order of these steps is part of what the test
 * checks.
 */
package com.melnoro.taojie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1 is the launch itself: no Screens.newProcess(), whose wait for the index would come before the splash. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** J1: the launcher's splash leads to the introduction on the first launch, to the main screen after; Back on it leads nowhere. */
	@Test
	public void splashLeadsToIntroductionOnceThenToMain() {
		Activity left = Robolectric.buildActivity(SplashActivity.class).setup().get();
		left.onBackPressed();
		Screens.waitFor(2000);
		assertNull(shadowOf(left).getNextStartedActivity());
		// The splash that was backed out of must not count as the first launch, because this
		// second one still has to reach the introduction.
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Screens.waitFor(2000);
		assertTrue(Screens.next(splash) instanceof EducationActivity);
		// The splash finishes itself as it hands over, so Back from the introduction cannot return
		// to it.
		assertTrue(splash.isFinishing());
		Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Screens.waitFor(2000);
		// Here only the class of the started intent is compared, because the next screen is not
		// built.
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}
}
