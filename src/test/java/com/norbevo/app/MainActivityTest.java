package com.norbevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launch.ShadowServiceWorkerController.class)
public class MainActivityTest {

    @Test
    public void startBuildsTheBridgeLoadsTheDeploymentAndMakesTheChannel() {
        MainActivity activity = Launch.mainActivity();

        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("AndroidShell"));
        assertEquals("http://localhost:8080", shadowOf(bridge.getWebView()).getLastLoadedUrl());

        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
            .getNotificationChannel(MainActivity.CHANNEL_ID);
        assertEquals("Messages", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }
}
