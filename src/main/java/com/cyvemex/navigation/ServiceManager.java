/*
 * Runs commands given as newline-separated key=value header text. HttpPost runs a request on a new
 * HttpsConnection registered under its RequestId, and HttpCancel cancels the connection registered
 * under that id. The map of active connections is guarded by lock, so a cancel from another thread
 * can reach a post while it is blocked in call. shutdown cancels every connection still
 * registered.
 */
package com.cyvemex.navigation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServiceManager {

  private Map<String, HttpsConnection> connections = null;
  private Object lock = new Object();
  private static String LOG_NS = "https";

  public ServiceManager() {
    connections = new HashMap<String, HttpsConnection>();
    HttpsConnection.init();
  }

  /**
   * Example: "Cmd=HttpPost\nRequestId=7" gives Cmd=HttpPost and RequestId=7. The value is split at
   * the first '=', so it may itself contain '='. Lines with no '=' or starting with one are
   * skipped, and a repeated key keeps its last value.
   */
  private Map<String, String> toKvp(String msg) {
    Map<String, String> kvp = new HashMap<String, String>();
    try {
      String[] pairs = msg.split("\n");
      for (String pair : pairs) {
        int pos = pair.indexOf("=");
        if (pos > 0) {
          kvp.put(pair.substring(0, pos), pair.substring(pos + 1, pair
              .length()));
        }
      }
    } catch (Exception e) {
    }
    return kvp;
  }

  public byte[] call(String header, byte[] body) {
    Map<String, String> kvp = toKvp(header);
    String cmd = kvp.get("Cmd");
    byte[] result = null;

    // HttpCancel without a RequestId returns null; a missing or unknown Cmd returns the error
    // bytes.
    if ("HttpCancel".equalsIgnoreCase(cmd)) {
      String id = kvp.get("RequestId");
      if (null != id) {
        result = cancel(id);
      }
    } else if ("HttpPost".equalsIgnoreCase(cmd)) {
      result = post(kvp, body);
    } else {
      result = "Status=NotOK\nError=Invalid Command".getBytes();
    }
    return result;
  }

  private byte[] post(Map<String, String> kvp, byte[] body) {
    HttpsConnection connection = null;
    String id = kvp.get("RequestId");
    synchronized (lock) {
      connection = new HttpsConnection();
      if ((null != id) && (null != connections)) {
        this.connections.put(id, connection);
      }
    }
    // call runs outside the lock so cancel can take the lock meanwhile; the entry is removed once
    // call returns.
    byte[] result = connection.call(kvp, body);
    synchronized (lock) {
      this.connections.remove(id);
    }
    return result;
  }

  private byte[] cancel(String id) {
    HttpsConnection connection = null;
    synchronized (lock) {
      if (connections.containsKey(id)) {
        connection = connections.get(id);
        if (null != connection) {
          Logger.logTrace(LOG_NS, "Cancel request:" + id);
          connection.cancel();
          connections.remove(id);
        }
      }
    }
    // "Status=OK" is returned even when no connection has that id.
    return "Status=OK".getBytes();
  }

  public void shutdown() {

    synchronized (lock) {
      Iterator<Map.Entry<String, HttpsConnection>> it = connections.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, HttpsConnection> pairs = it.next();

        String id = pairs.getKey();
        HttpsConnection connection = pairs.getValue();
        if (null != connection) {
          connection.cancel();
        }
      }
    }
  }

}
