/*
 * Checks the start-up path: after phone(HRD_DEVICE), the splash activity's next started Intent
 * must target login_activity, and opening login_activity with that Intent must lead its loginInput
 * to show a greeting while its window shows the forgot-password text.
 */
package com.dalvemex.absen_hrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void splashOpensLoginWhichGreetsTheKnownDevice() throws Exception {
        phone(HRD_DEVICE);
        splash_activity splash = open(splash_activity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(login_activity.class.getName(), next.getComponent().getClassName());
        login_activity login = open(login_activity.class, next);
        waitFor("the greeting", () -> screenText(login.findViewById(R.id.loginInput)).contains("Hi, Rina"));
        assertTrue(screenText(login.getWindow().getDecorView()).contains("Lupa Password?"));
    }
}
