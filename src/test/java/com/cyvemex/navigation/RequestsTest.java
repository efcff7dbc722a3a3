/*
 * Sends intents to the client's activity, as other apps do, and checks the XML requests the
 * navigation daemon receives, in order. A daemon starts before each test and closes after it.
 * received(count) waits up to 30 s for count requests. A route is held until the client reports
 * map data with SetDataStatus, and a login goes out before it when needed. Bad requests give
 * onError events instead of requests. The last test parses daemon answers with NavigationResponse.
 */
package com.cyvemex.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.cyvemex.navigation.host.NativeClient;
import com.cyvemex.navigation.host.NavigationDaemon;
import com.cyvemex.navigation.host.ShadowNavigationNexus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

/** Jobs 15 to 18: requests from other apps reach the navigation daemon. */
public class RequestsTest extends ClientCase {
    private NavigationDaemon daemon;

    @Before
    public void startDaemon() throws Exception {
        daemon = NavigationDaemon.start(client);
    }

    @After
    public void stopDaemon() throws Exception {
        daemon.close();
    }

    /**
     * Returns every request so far, which may be more than count.
     */
    private List<String> received(int count) {
        NativeClient.pump(() -> daemon.requests().size() >= count, 30000);
        return daemon.requests();
    }

    /**
     * Delivers the intent to the running activity as a new intent, the way another app's request
     * arrives.
     */
    private void send(Intent intent) {
        client.activity.newIntent(intent);
    }

    /**
     * The user "fleet1:driver1" is split at the colon into FleetID fleet1 and DriverId driver1 in
     * the login XML.
     */
    private static Intent workPlan(String command) {
        return new Intent().putExtra("command", command).putExtra("user", "fleet1:driver1").putExtra("password", "secret");
    }

    /**
     * The whole text is the failure message, so a mismatch shows the full request.
     */
    private static void assertContains(String text, String part) {
        assertTrue(text, text.contains(part));
    }

    @Test
    public void navigateLogsInAndRoutesOnceMapDataIsReady() {
        send(workPlan("navigate").putExtra("latitude", "52.37").putExtra("longitude", "4.89")
                .putExtra("streetname", "Café & <Co> \"A\" 'B'").putExtra("sidevector", "L")
                .putExtra("markerid", "M7").putExtra("jobid", "42"));
        assertContains(received(1).get(0), "<Initialize><Login><FleetID>fleet1</FleetID><DriverId>driver1</DriverId>"
                + "<Password>secret</Password><Retries>1</Retries></Login></Initialize>");

        // Held while the map data is not installed.
        client.awaitRequestsHandled();
        // Only the login has gone out, because the route waits for map data.
        assertEquals(1, daemon.requests().size());
        // Once the data is OK, the held route goes out as request 2. Its street name is escaped (&
        // to &amp;, < to &lt;, " to &quot;, ' to &apos;), jobid 42 is both DispatchId and stop Id,
        // and there is no CustomerCode without marker ids.
        client.call("Cmd=SetDataStatus", "Status=OK");

        // Escaped and whole as it goes out; the marker id only when the client uses marker ids.
        assertTrue(received(2).get(1), daemon.requests().get(1).endsWith("<RouteToStop><Mode>NoChange</Mode>"
                + "<DispatchId>42</DispatchId><Stop><Id>42</Id><Coordinate><Longitude>4.89</Longitude>"
                + "<Latitude>52.37</Latitude><StreetName>Café &amp; &lt;Co&gt; &quot;A&quot; &apos;B&apos;</StreetName>"
                + "<SideVector>L</SideVector></Coordinate></Stop></RouteToStop></Navigo>"));
    }

    @Test
    public void navigateWithMarkerIds() {
        // With use_marker_ids set, markerid goes out as CustomerCode. Numeric latitude, longitude
        // and jobid extras produce the same XML as the string ones.
        ShadowNavigationNexus.setConfig("directions", "use_marker_ids", "1");
        client.call("Cmd=SetDataStatus", "Status=OK");
        send(workPlan("navigate").putExtra("latitude", 52.37).putExtra("longitude", 4.89).putExtra("markerid", "M7")
                .putExtra("jobid", 42));
        assertContains(received(2).get(1), "<DispatchId>42</DispatchId><Stop><Id>42</Id><Coordinate>"
                + "<Longitude>4.89</Longitude><Latitude>52.37</Latitude></Coordinate><CustomerCode>M7</CustomerCode></Stop>");

        // Once logged in, a request without a user is for the user logged in.
        client.awaitRequestsHandled();
        // No user and no new login: the route for the logged-in user is request index 2.
        send(new Intent().putExtra("command", "navigate").putExtra("latitude", "52.08").putExtra("longitude", "4.31"));
        assertContains(received(3).get(2), "<Coordinate><Longitude>4.31</Longitude><Latitude>52.08</Latitude></Coordinate>");
    }

    @Test
    public void navigateWithoutUserOrCoordinateAnswersOnError() {
        int from = eventCount();
        // With no user and nobody logged in, the client fires onError and sends nothing to the
        // daemon.
        send(new Intent().putExtra("command", "navigate").putExtra("latitude", "52.37").putExtra("longitude", "4.89"));
        assertEquals("Message=Missing user ID in login request, can not do login", NativeClient.awaitEvent("onError", from));

        client.call("Cmd=SetDataStatus", "Status=OK");
        from = eventCount();
        send(workPlan("navigate"));
        assertEquals("Message=Destination coordinate is not specified, can not navigate",
                NativeClient.awaitEvent("onError", from));
        // Only the login went out; the route without coordinates was refused.
        assertEquals(1, daemon.requests().size());
    }

    @Test
    public void loginWithTdeTokenAndWorkPlanSettings() {
        int from = eventCount();
        // The settings extra comes back as a WorkPlanSettings event, and the token adds a TDEToken
        // element after Retries.
        send(workPlan("login").putExtra("tdetoken", "T-1").putExtra("settings", "units=km"));
        assertEquals("units=km", NativeClient.awaitEvent("WorkPlanSettings", from));
        assertContains(received(1).get(0), "<Password>secret</Password><Retries>1</Retries><TDEToken>T-1</TDEToken></Login>");
        client.awaitRequestsHandled();
        assertTrue(NavigationNexus.hasLoggedIn("fleet1", "driver1", "secret"));
        // The password is not written to the log.
        assertTrue(ShadowNavigationNexus.logs().stream().noneMatch(line -> line.contains("secret")));
    }

    @Test
    public void mapLinks() {
        client.call("Cmd=SetDataStatus", "Status=OK");
        // A link without a comma is dropped, and the links after it are still served.
        send(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:52.37")));
        send(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:52.37,4.89?q=Dam")));
        // Nobody is logged in: the demo user logs in first.
        assertContains(received(2).get(0), "<FleetID>demo-fleet</FleetID><DriverId>demo-driver</DriverId>");
        // Map-link requests put each element on its own line, unlike the intent requests, and q
        // becomes the StreetName.
        assertContains(daemon.requests().get(1),
                "<Coordinate>\n<Longitude>4.89</Longitude>\n<Latitude>52.37</Latitude>\n<StreetName>Dam</StreetName>\n</Coordinate>");

        // With geo:0,0, the query is split at its commas into Street, City, Region and Country,
        // with %20 read as a space.
        send(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Damrak%201,Amsterdam,Noord-Holland,NL")));
        assertContains(received(3).get(2), "<Address>\n<Street>Damrak 1</Street><City>Amsterdam</City>"
                + "<Region>Noord-Holland</Region><Country>NL</Country></Address>");

        send(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?saddr=1,2&daddr=52.08,4.31")));
        // Only the destination, daddr, is checked in the route.
        assertContains(received(4).get(3), "<Coordinate>\n<Longitude>4.31</Longitude>\n<Latitude>52.08</Latitude>\n</Coordinate>");
    }

    @Test
    public void icapRequestGoesAsGiven() {
        String request = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><Navigo><GetRoute/></Navigo>";
        send(new Intent().putExtra("command", "icapRequest").putExtra("request", request));
        // An icapRequest string reaches the daemon exactly as given.
        assertEquals(request, received(1).get(0));
    }

    @Test
    public void navigationResponse() {
        // Failure status: succeed() is false, the message is the ErrorMessage, and code is read
        // from Code, here 7.
        NavigationResponse failure = new NavigationResponse(
                "<Navigo><Status>Failure</Status><ErrorMessage>No map</ErrorMessage><Code>7</Code></Navigo>");
        assertFalse(failure.succeed());
        assertEquals("No map", failure.getMessage());
        assertEquals(7, failure.code);

        // A lower-case success counts as success, and NaviGoVersion is returned as the message in
        // place of ErrorMessage.
        NavigationResponse version = new NavigationResponse(
                "<Navigo><Status>success</Status><ErrorMessage>old</ErrorMessage><NaviGoVersion>5.2</NaviGoVersion></Navigo>");
        assertTrue(version.succeed());
        assertEquals("5.2", version.getMessage());

        // An empty answer is a failure with an empty message and code -1.
        NavigationResponse none = new NavigationResponse("");
        assertFalse(none.succeed());
        assertEquals("", none.getMessage());
        assertEquals(-1, none.code);
    }
}
