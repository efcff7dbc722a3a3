/*
 * Stand-in for the native Qt client's side of NavigationNexus's three JNI methods. On a phone the
 * client implements them in C++; here a Robolectric shadow (registered in robolectric.properties)
 * prints what the Java side sends and answers settings from the client's settings file.
 */
package com.cyvemex.navigation.host;

import com.cyvemex.navigation.NavigationNexus;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(NavigationNexus.class)
public class ShadowNavigationNexus {
    /** The client's settings file, bundled with the app's assets as Qt does. */
    public static final String SETTINGS_FILE = "navigation.ini";

    private static final List<String[]> events = new ArrayList<>();
    private static final List<String> logs = new ArrayList<>();
    private static Map<String, String> settings;

    @Implementation
    protected static void event_sinker(String name, String value) {
        System.out.println("event " + name + " " + oneLine(value));
        synchronized (events) {
            events.add(new String[] {name, value});
        }
    }

    @Implementation
    protected static void log(int level, String category, String message) {
        System.out.println("log " + level + " " + category + " " + oneLine(message));
        synchronized (logs) {
            logs.add(message);
        }
    }

    static String oneLine(String text) {
        return text == null ? null : text.replace("\r", "\\r").replace("\n", "\\n");
    }

    /** Every caller passes a settings section and a key; an entry that is not there is "". */
    @Implementation
    protected static synchronized String get_config(String section, String key) {
        String value = settings().get(section + "/" + key);
        return value != null ? value : "";
    }

    /** Sets an entry of the client's settings, as a user does in the client's settings screen. */
    public static synchronized void setConfig(String section, String key, String value) {
        settings().put(section + "/" + key, value);
    }

    /** The events raised so far, in order, each as {name, value}. */
    public static List<String[]> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** The values of the events with that name raised at or after index from, in order. */
    public static List<String> values(String name, int from) {
        List<String> values = new ArrayList<>();
        List<String[]> raised = events();
        for (String[] event : raised.subList(Math.min(from, raised.size()), raised.size())) {
            if (event[0].equals(name)) {
                values.add(event[1]);
            }
        }
        return values;
    }

    /** The messages logged so far, in order. */
    public static List<String> logs() {
        synchronized (logs) {
            return new ArrayList<>(logs);
        }
    }

    /** Forgets the events, the log and the settings, as when the client starts again. */
    public static synchronized void clear() {
        synchronized (events) {
            events.clear();
        }
        synchronized (logs) {
            logs.clear();
        }
        settings = null;
    }

    private static Map<String, String> settings() {
        if (settings == null) {
            settings = new HashMap<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    RuntimeEnvironment.getApplication().getAssets().open(SETTINGS_FILE)))) {
                String section = "";
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    if (line.startsWith("[") && line.endsWith("]")) {
                        section = line.substring(1, line.length() - 1);
                    } else if (eq > 0 && !line.startsWith(";")) {
                        settings.put(section + "/" + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("The client's settings file is missing", e);
            }
        }
        return settings;
    }
}
