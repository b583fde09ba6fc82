package com.zentalin.singsmule;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zentalin.singsmule.zvrag0iegluzq.StartupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: the host launches the manifest's launcher activity; prints the screen it ends on. */
public class StartApp extends ServerTest {

    @Test
    public void start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(StartupActivity.class.getName(), launcher.getComponent().getClassName());
        Robolectric.buildActivity(StartupActivity.class, launcher).setup();
        waitFor(() -> latestDialogMessage() != null);
        System.out.println("Start ended on a dialog: " + latestDialogMessage());
    }
}
