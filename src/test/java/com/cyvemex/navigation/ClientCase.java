package com.cyvemex.navigation;

import android.app.Application;
import android.content.Intent;

import com.cyvemex.navigation.host.NativeClient;
import com.cyvemex.navigation.host.ShadowNavigationNexus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The app launched as on a phone, with the native client's stand-in started after the activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientCase {
    protected NativeClient client;

    @Before
    public void launchApp() throws Exception {
        client = NativeClient.launch(launchIntent());
    }

    @After
    public void endApp() throws Exception {
        client.end();
    }

    protected Intent launchIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static int eventCount() {
        return ShadowNavigationNexus.events().size();
    }

    /** The names of the events raised at or after index from. */
    protected static List<String> eventNames(int from) {
        List<String> names = new ArrayList<>();
        List<String[]> events = ShadowNavigationNexus.events();
        for (String[] event : events.subList(from, events.size())) {
            names.add(event[0]);
        }
        return names;
    }

    /** The values of the events with that name raised at or after index from. */
    protected static List<String> eventValues(String name, int from) {
        return ShadowNavigationNexus.values(name, from);
    }
}
