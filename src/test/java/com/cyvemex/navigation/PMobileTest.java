/*
 * Tests the link between the app's NavService, the ICAP SDK and PMobile's bridge, with a
 * NavigationDaemon recording the XML requests that the client passes on. Before each test, a
 * daemon starts and PMobile starts NavService. Setup then waits for onRegistrationComplete in the
 * log, so each test begins with one Register already received by the bridge. Tests send PMobile's
 * messages into the app and check what reaches the daemon, the log or the bridge. They also drive
 * the SDK directly through a recording listener. The daemon is closed after each test.
 */
package com.cyvemex.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;

import com.cyvemex.navigation.host.Device;
import com.cyvemex.navigation.host.IcapBridge;
import com.cyvemex.navigation.host.NativeClient;
import com.cyvemex.navigation.host.NavigationDaemon;
import com.cyvemex.navigation.host.ShadowNavigationNexus;
import com.dordaza.icap.android.IcapSdkConstants;
import com.dordaza.icap.android.IcapSdkMessage;
import com.dordaza.icap.android.navigo.IcapSdkNavigo;
import com.dordaza.icap.android.navigo.IcapSdkNavigoConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 23, 24 and 26: NavService and PMobile, and the ICAP SDK's own calls. */
public class PMobileTest extends ClientCase {
    /**
     * The bridge set up by Device; its received list holds, in order, every message the app sent
     * to PMobile.
     */
    private IcapBridge pmobile;
    private NavigationDaemon daemon;

    @Before
    public void pmobileStartsNavService() throws Exception {
        daemon = NavigationDaemon.start(client);
        pmobile = Device.pmobile();
        pmobile.startNavService();
        // The bridge learns the app's address only from Register, so pmobile.send cannot reach the
        // app until this wait ends (up to 30 s).
        NativeClient.pump(() -> ShadowNavigationNexus.logs().contains("onRegistrationComplete."), 30000);
    }

    @After
    public void stopDaemon() throws Exception {
        daemon.close();
    }

    /**
     * A named ICAP message carrying one string value under the given key.
     */
    private static IcapSdkMessage message(String name, String key, String value) {
        IcapSdkMessage message = new IcapSdkMessage(name);
        message.setString(key, value);
        return message;
    }

    /**
     * Waits up to 30 s for at least count messages, then returns all their names, which may be
     * more than count.
     */
    private List<String> awaitReceived(int count) {
        NativeClient.pump(() -> pmobile.received().size() >= count, 30000);
        return pmobile.receivedNames();
    }

    @Test
    public void navServiceRegistersWithTheBridge() {
        // Index 0 is the Register sent while setup started NavService.
        IcapSdkMessage register = pmobile.received().get(0);
        assertEquals(IcapSdkConstants.PNET_ACTION_REGISTER, register.getName());
        assertEquals(254820709, register.getUInt32(IcapSdkConstants.JSON_PENPAL_ID));

        // Without PMobile the service starts and has nothing to connect to.
        Device.uninstall(Device.PMOBILE);
        // With PMobile gone, onStartCommand returns START_NOT_STICKY, so the system will not
        // restart the service by itself.
        assertEquals(Service.START_NOT_STICKY,
                Robolectric.buildService(NavService.class).create().get().onStartCommand(new Intent(), 0, 1));
    }

    @Test
    public void pmobileMessagesReachTheDaemon() throws Exception {
        String login = "<Navigo><Initialize><Login><FleetID>f1</FleetID><DriverId>d1</DriverId>"
                + "<Password>p</Password></Login></Initialize></Navigo>";
        // This login carries a password; it must reach the daemon unchanged but never appear in
        // the log.
        pmobile.send(message(IcapSdkNavigoConstants.ACTION_LOGIN, IcapSdkNavigoConstants.KEY_XML, login));
        pmobile.send(message(IcapSdkNavigoConstants.DATA_RTS, IcapSdkNavigoConstants.KEY_XML, "<Navigo><RTS/></Navigo>"));
        pmobile.send(message(IcapSdkNavigoConstants.ACTION_LOGOUT, IcapSdkNavigoConstants.KEY_XML, "<Navigo><Logout/></Navigo>"));
        IcapSdkMessage form = message(IcapSdkNavigoConstants.ACTION_FORMSHOWN, "FormName", "Stops");
        form.setInt32("PenpalId", 7);
        pmobile.send(form);
        // Five messages go out but only four requests are awaited: FormShown is only logged, and
        // Exit becomes a Shutdown request for all processes and makes the app unregister from the
        // bridge.
        pmobile.send(new IcapSdkMessage(IcapSdkConstants.PNET_ACTION_EXIT));

        NativeClient.pump(() -> daemon.requests().size() >= 4, 30000);
        assertEquals(List.of(login, "<Navigo><RTS/></Navigo>", "<Navigo><Logout/></Navigo>",
                "<?xml version=\"1.0\" encoding=\"UTF-8\" ?> <!DOCTYPE Navigo> <Navigo><Shutdown><Process>All</Process>"
                        + "</Shutdown></Navigo>"), daemon.requests());
        assertTrue(ShadowNavigationNexus.logs().contains("onFormShown.  formName: Stops"));
        assertTrue(ShadowNavigationNexus.logs().stream().noneMatch(line -> line.contains("<Password>p<")));
        assertEquals(IcapSdkConstants.PNET_ACTION_UNREGISTER, awaitReceived(2).get(1));
        // The Unregister carries the same PenpalId, 254820709, as the Register.
        assertEquals(254820709, pmobile.received().get(1).getUInt32(IcapSdkConstants.JSON_PENPAL_ID));
    }

    @Test
    public void odometerReachesLocationEvents() throws Exception {
        pmobile.send(message(IcapSdkNavigoConstants.DATA_ODOMETER, IcapSdkNavigoConstants.KEY_ODOMETER, "12345.6"));
        // The odometer arrives as a string and is kept as given; the GPS provider starts only
        // after ICapNexus holds it.
        NativeClient.pump(() -> ICapNexus.getOdometer().equals("12345.6"), 30000);

        client.call("Cmd=StartGpsProvider", "ServiceProvider=2");
        int from = eventCount();
        // An empty fix is enough, because only the event's last line, the odometer, is checked.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertTrue(NativeClient.awaitEvent("onLocationChanged", from).endsWith("\nodometer=12345.6"));
    }

    @Test
    public void hidingTheAppTellsPMobile() {
        // On the top screen, Back sends HIDINGAPP, so the bridge's second message is HIDINGAPP.
        client.call("Cmd=OnEnterTopScreen");
        pressBack();
        assertEquals(IcapSdkConstants.PNET_ACTION_HIDINGAPP, awaitReceived(2).get(1));

        // Off the top screen, a Back press followed by user leaving adds exactly one more
        // HIDINGAPP; the 200 ms pump below gives any extra message time to arrive before the exact
        // list check.
        client.call("Cmd=OnLeaveTopScreen");
        pressBack();
        client.activity.userLeaving();
        awaitReceived(3);
        NativeClient.pump(() -> false, 200);
        assertEquals(List.of(IcapSdkConstants.PNET_ACTION_REGISTER, IcapSdkConstants.PNET_ACTION_HIDINGAPP,
                IcapSdkConstants.PNET_ACTION_HIDINGAPP), pmobile.receivedNames());
    }

    /**
     * A full Back press: key down, then key up.
     */
    private void pressBack() {
        client.activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        client.activity.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * A dynamic proxy that records each listener callback by method name. equals and hashCode
     * answer by identity, so the SDK can find and remove the listener; other calls return null.
     */
    private static IcapSdkNavigo.Listener listener(List<String> calls) {
        return (IcapSdkNavigo.Listener) Proxy.newProxyInstance(IcapSdkNavigo.Listener.class.getClassLoader(),
                new Class<?>[] {IcapSdkNavigo.Listener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    } else if (method.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    calls.add(method.getName());
                    return null;
                });
    }

    @Test
    public void sdkCallsReachTheBridge() {
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        List<String> removedCalls = Collections.synchronizedList(new ArrayList<>());
        IcapSdkNavigo sdk = new IcapSdkNavigo(app(), listener(calls));
        // Registered and at once removed; removedCalls must stay empty, which shows the removal
        // took effect.
        IcapSdkNavigo.Listener removed = listener(removedCalls);
        sdk.registerListener(removed);
        sdk.unregisterListener(removed);

        sdk.open();
        // Waits up to 30 s until the bridge has answered the SDK's Register, before making the
        // other calls.
        NativeClient.pump(() -> calls.contains("onRegistrationComplete"), 30000);
        sdk.refresh();
        sdk.doDataCall();
        sdk.showForm(7, "Stops", 2);
        sdk.hideForm(7, "Stops");
        sdk.icapLog(3, "Route started");
        sdk.close();

        // Index 0 is NavService's Register from setup and 1 to 7 are the SDK's; names are compared
        // after their last dot, so the check ignores any prefix.
        assertEquals(List.of("Register", "Refresh", "DataCall", "ShowForm", "HideForm", "Log", "Unregister"),
                awaitReceived(8).subList(1, 8).stream().map(name -> name.substring(name.lastIndexOf('.') + 1)).toList());
        List<IcapSdkMessage> received = pmobile.received();
        // Index 2 is Refresh with the SDK's PenpalId, 4 is ShowForm with the id 7, form and
        // priority given to showForm, 5 is HideForm, 6 is Log, and 7 is Unregister.
        assertEquals(254820709, received.get(2).getUInt32("PenpalId"));
        assertEquals(7, received.get(4).getUInt32("PenpalId"));
        assertEquals("Stops", received.get(4).getString("FormName"));
        assertEquals(2, received.get(4).getUInt32("Priority"));
        assertEquals("Stops", received.get(5).getString("FormName"));
        assertEquals(3, received.get(6).getInt32("LogLevel"));
        assertEquals("Route started", received.get(6).getString("LogMessage"));
        assertEquals(254820709, received.get(7).getUInt32("PenpalId"));
        assertEquals(List.of(), removedCalls);
    }
}
