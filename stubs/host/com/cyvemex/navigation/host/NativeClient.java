/*
 * Stand-in for the native Qt client's part at run time, shared by the start and the tests. On a
 * phone QtActivity loads the client, which creates NavigationNexus, reports its logger and itself
 * ready, and then calls NavigationNexus from its own thread, never from the Android main thread.
 * Here the main thread keeps the main looper running while the client's thread works.
 */
package com.cyvemex.navigation.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cyvemex.navigation.NavigationActivity;
import com.cyvemex.navigation.NavigationNexus;
import com.cyvemex.navigation.RequestManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

public final class NativeClient {
    private static final long TIMEOUT_MILLIS = 30000;

    public final ActivityController<NavigationActivity> activity;
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "native-client"));
    private NavigationNexus nexus;

    private NativeClient(ActivityController<NavigationActivity> activity) {
        this.activity = activity;
    }

    /**
     * Starts the app as the phone does: a new process (the client's library loaded anew), the
     * activity launched with the intent, then the client's start-up.
     */
    public static NativeClient launch(Intent intent) throws Exception {
        Device.setUp();
        ReflectionHelpers.callStaticMethod(NavigationNexus.class, "__staticInitializer__");
        ShadowNavigationNexus.clear();

        NativeClient client = new NativeClient(Robolectric.buildActivity(NavigationActivity.class, intent).setup());
        client.nexus = client.run(NavigationNexus::new);
        client.call("Cmd=OnLoggerIsReady");
        client.call("Cmd=OnClientReady");
        return client;
    }

    /** A command, its fields joined by newlines as the client sends them. */
    public String call(String... fields) {
        return run(() -> nexus.call(String.join("\n", fields)));
    }

    /**
     * An HTTPS command, which the client sends through http_call (reached through JNI) from the
     * calling thread, so that one thread can cancel another's post.
     */
    public byte[] httpCall(String header, byte[] body) throws ReflectiveOperationException {
        Method httpCall = NavigationNexus.class.getDeclaredMethod("http_call", String.class, byte[].class);
        httpCall.setAccessible(true);
        return (byte[]) httpCall.invoke(nexus, header, body);
    }

    /**
     * Runs the work on the client's thread. Called from the main thread, that thread keeps the
     * looper running meanwhile.
     */
    public <T> T run(Callable<T> work) {
        Future<T> result = thread.submit(work);
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (!pump(result::isDone, TIMEOUT_MILLIS)) {
                    throw new IllegalStateException("Timed out waiting on the client's call");
                }
                return result.get();
            }
            return result.get(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            throw new IllegalStateException("The client's call failed", e);
        }
    }

    /** The main thread runs the main looper until done; false when the time ran out first. */
    public static boolean pump(BooleanSupplier done, long timeoutMillis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis();
        while (true) {
            main.idle();
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() - start > timeoutMillis) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The value of the first event with that name at or after index from, waiting for it. */
    public static String awaitEvent(String name, int from) {
        if (!pump(() -> !ShadowNavigationNexus.values(name, from).isEmpty(), TIMEOUT_MILLIS)) {
            throw new IllegalStateException("No event " + name);
        }
        return ShadowNavigationNexus.values(name, from).get(0);
    }

    /** Waits until the request manager has handled what it was handed and waits for more. */
    public void awaitRequestsHandled() {
        Thread requests = ReflectionHelpers.getStaticField(NavigationNexus.class, "requestMgr");
        List<?> queue = ReflectionHelpers.getStaticField(RequestManager.class, "m_requests");
        pump(() -> requests == null || queue.isEmpty() && requests.getState() == Thread.State.WAITING, TIMEOUT_MILLIS);
    }

    /** The client's end: OnShutdown stops what it started, and the request thread finishes. */
    public void end() throws InterruptedException {
        call("Cmd=OnShutdown");
        Object requests = ReflectionHelpers.getStaticField(NavigationNexus.class, "requestMgr");
        if (requests instanceof Thread) {
            ((Thread) requests).join(TIMEOUT_MILLIS);
        }
        thread.shutdownNow();
    }
}
