/*
 * Checks init. A null context throws a RuntimeException. A real application starts the home
 * service's component. Calling init again with the same application returns the same agent and
 * starts no second service.
 */
package com.evlerio.home.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DkHomeAgentInitTest {

    @Test
    public void initBindsTheHomeServiceOnceAndRefusesNoContext() {
        Application app = RuntimeEnvironment.getApplication();
        assertThrows(RuntimeException.class, () -> DkHomeAgent.init(null));

        DkHomeAgent agent = DkHomeAgent.init(app);
        assertEquals(new ComponentName("com.evlerio.home", "com.evlerio.home.services.DkHomeAgentService"),
                shadowOf(app).getNextStartedService().getComponent());

        assertSame(agent, DkHomeAgent.init(app));
        // The second init reached no bindService, because the agent already existed.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
