/*
 * Checks that the three navigation calls start nothing straight away. Once the main looper has
 * run, they start ACTION_VIEW intents in call order, each with FLAG_ACTIVITY_NEW_TASK, and the
 * book intent carries miback set to true.
 */
package com.evlerio.home.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evlerio.home.services.HomeAppProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DkHomeAgentGotoTest {

    @Test
    public void gotoCallsStartViewIntentsInOrderOnceConnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HomeAppProcess.start(app);
        DkHomeAgent agent = DkHomeAgent.init(app);

        agent.gotoBookshelf();
        agent.gotoBookstore();
        agent.openBook("b1002");
        // Nothing has started yet, because the intents wait for the binding to connect, which
        // needs the main looper.
        assertNull(shadowOf(app).peekNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity gives the last one started first.
        Intent book = shadowOf(app).getNextStartedActivity();
        assertView("evlerio-reader://read/book/b1002", book);
        assertTrue(book.getBooleanExtra("miback", false));
        assertView("evlerio-home://home/store/", shadowOf(app).getNextStartedActivity());
        assertView("evlerio-home://home/shelf/", shadowOf(app).getNextStartedActivity());
        // Exactly three intents were started, one per call.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Checks the action, the exact URI string and the new-task flag on one intent.
     */
    private static void assertView(String uri, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
        // Started from the application context, so Android needs a new task.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
