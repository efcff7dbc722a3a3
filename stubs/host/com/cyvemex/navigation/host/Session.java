/*
 * Stand-in for a session of the native Qt client, run under Robolectric by Start. The app starts
 * with a launcher intent; then each line of standard input is a command of the client or an intent
 * from another app:
 *   Cmd=HttpPost;...;Body=text      http_call (also HttpCancel), Body as the request's bytes
 *   intent <uri, or -> key=value;...  a new intent to the running activity, extras as strings
 *   Cmd=X;Key=Value;... (any other)  NavigationNexus.call, the fields joined by newlines
 * The navigation daemon's stand-in serves the requests, and PMobile starts NavService, which
 * connects to PMobile's ICAP bridge (its stand-in prints what it receives). At the end of its
 * input the session ends, once the posts and the requests handed on are handled; Cmd=Shutdown ends it as on a
 * phone.
 */
package com.cyvemex.navigation.host;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class Session {
    private static final String END = "\0end";

    @Test
    public void run() throws Exception {
        NativeClient client = NativeClient.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        NavigationDaemon daemon = NavigationDaemon.start(client);
        Device.pmobile().startNavService();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line.trim());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        List<Thread> posts = new ArrayList<>();
        while (true) {
            NativeClient.pump(() -> !lines.isEmpty(), Long.MAX_VALUE);
            String line = lines.take();
            if (line.equals(END)) {
                NativeClient.pump(() -> posts.stream().noneMatch(Thread::isAlive), Long.MAX_VALUE);
                client.awaitRequestsHandled();
                break;
            } else if (line.startsWith("intent ")) {
                client.activity.newIntent(intent(line.substring("intent ".length()).trim()));
            } else if (line.startsWith("Cmd=HttpPost") || line.startsWith("Cmd=HttpCancel")) {
                // Each on a thread of its own, so that a cancel can follow a post still running.
                String http = line;
                Thread post = new Thread(() -> System.out.println("answer " + httpAnswer(client, http)), "https");
                posts.add(post);
                post.start();
            } else if (!line.isEmpty()) {
                System.out.println("answer " + client.call(line.split(";")));
            }
        }
        client.end();
        daemon.close();
    }

    private static String httpAnswer(NativeClient client, String line) {
        List<String> header = new ArrayList<>();
        String body = null;
        for (String field : line.split(";")) {
            if (field.startsWith("Body=")) {
                body = field.substring("Body=".length());
            } else {
                header.add(field);
            }
        }
        try {
            byte[] answer = client.httpCall(String.join("\n", header), body == null ? null : body.getBytes());
            return answer == null ? "null" : new String(answer);
        } catch (ReflectiveOperationException e) {
            return "Error=" + e;
        }
    }

    private static Intent intent(String spec) {
        int space = spec.indexOf(' ');
        String uri = space < 0 ? spec : spec.substring(0, space);
        Intent intent = uri.equals("-") ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (space > 0) {
            for (String extra : spec.substring(space + 1).split(";")) {
                int eq = extra.indexOf('=');
                if (eq > 0) {
                    intent.putExtra(extra.substring(0, eq).trim(), extra.substring(eq + 1));
                }
            }
        }
        return intent;
    }
}
