/*
 * Checks, through the bridge's PlaySound, that a sound waits while the sound it depends on plays,
 * that stopping that sound in the same call lets it play, and that short commands play nothing.
 */
package ralviro.com.ralviro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ralviro.com.ralviro.MainActivityTest.played;
import static ralviro.com.ralviro.MainActivityTest.soundsLoaded;
import static ralviro.com.ralviro.MainActivityTest.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MySoundManagerTest {

    @Test
    public void soundsWaitForTheirDependentAndStopsRunFirst() {
        MainActivity activity = start();
        soundsLoaded(activity);

        // Semicolons split one call into commands. Here burrow starts, and the hop command after
        // it then has to wait.
        activity.webInterface.PlaySound("10,1,0;8,1,10");
        assertTrue(played(activity, R.raw.mybunnyburrow));
        activity.webInterface.PlaySound("8,1,10");
        assertFalse("hop waits while burrow plays", played(activity, R.raw.mybunnyhop));

        // Stopping burrow in the same call lets hop play at once.
        activity.webInterface.PlaySound("10,0,0;8,1,10");
        assertTrue(played(activity, R.raw.mybunnyhop));

        // Commands with fewer fields than the three used above play nothing.
        activity.webInterface.PlaySound("22,1;100");
        assertFalse(played(activity, R.raw.mybunnyhome));
    }
}
