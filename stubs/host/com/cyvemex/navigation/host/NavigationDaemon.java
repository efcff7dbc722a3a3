/*
 * Stand-in for the local navigation daemon, which is native and not here. A TCP server on
 * 127.0.0.1 at NavigationNexus.daemon_port: each connection carries one request framed as
 * NavigationRequest writes it (a 4-byte little-endian length, then the bytes) and gets one reply
 * framed the same way. A request that parses as XML is answered Success, one that does not is
 * answered Failure with the reason. Once it has answered a login, it reports the login through the
 * native client, as the native side does when its engine has logged in.
 */
package com.cyvemex.navigation.host;

import com.cyvemex.navigation.NavigationNexus;

import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

public final class NavigationDaemon implements Closeable {
    private final NativeClient client;
    private final ServerSocket server = new ServerSocket();
    private final List<String> requests = new ArrayList<>();

    private NavigationDaemon(NativeClient client) throws IOException {
        this.client = client;
        server.setReuseAddress(true);
        int port = ReflectionHelpers.getStaticField(NavigationNexus.class, "daemon_port");
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread accept = new Thread(this::serve, "navigation-daemon");
        accept.setDaemon(true);
        accept.start();
    }

    public static NavigationDaemon start(NativeClient client) throws IOException {
        return new NavigationDaemon(client);
    }

    /** The requests received so far, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket connection = server.accept()) {
                DataInputStream in = new DataInputStream(connection.getInputStream());
                byte[] request = new byte[Integer.reverseBytes(in.readInt())];
                in.readFully(request);
                String text = new String(request, StandardCharsets.UTF_8);
                System.out.println("daemon " + ShadowNavigationNexus.oneLine(text));
                synchronized (requests) {
                    requests.add(text);
                }

                Document xml = null;
                String reply;
                try {
                    xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new ByteArrayInputStream(request));
                    reply = "<Navigo><Status>Success</Status></Navigo>";
                } catch (Exception e) {
                    reply = "<Navigo><Status>Failure</Status><ErrorMessage>" + e.getMessage()
                            .replace("&", "&amp;").replace("<", "&lt;") + "</ErrorMessage></Navigo>";
                }
                byte[] replyBytes = reply.getBytes(StandardCharsets.UTF_8);
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                out.writeInt(Integer.reverseBytes(replyBytes.length));
                out.write(replyBytes);
                out.flush();

                if (xml != null && xml.getElementsByTagName("Login").getLength() > 0
                        && xml.getElementsByTagName("Initialize").getLength() > 0) {
                    reportLogin(xml);
                }
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void reportLogin(Document xml) {
        try {
            String login = "/Navigo/Initialize/Login/";
            XPath path = XPathFactory.newInstance().newXPath();
            client.call("Cmd=OnLoginCompleted", "Fleet=" + path.evaluate(login + "FleetID", xml),
                    "Driver=" + path.evaluate(login + "DriverId", xml),
                    "Password=" + path.evaluate(login + "Password", xml));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
