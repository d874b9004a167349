package com.example.hktvnetworktest_https;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test (surefire's default includes leave it out): Robolectric creates
 * MainActivity as the launcher does, the start button is tapped and the log is printed once the
 * network test has finished. README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStart {

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.fab).performClick();
        System.out.println(MainActivityTest.awaitFinish(activity.findViewById(R.id.textView)));
    }
}
