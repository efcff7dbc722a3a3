/*
 * Runs a worker thread that drains a shared queue of Android intents and turns each one into an
 * XML request sent through NavigationRequest to a navigation daemon. Callers add intents with
 * push_back, which first drops any queued navigate commands, and then notify the worker through
 * m_lock. When the queue is empty, run waits on that same lock. handle_request dispatches on the
 * "command" extra, or else on a geo: or http: data URI. Route requests first make sure a driver is
 * logged in and map data is installed. A navigate intent that arrives before map data is installed
 * is set aside and requeued by on_data_is_ready.
 */
package com.cyvemex.navigation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RequestManager extends Thread {

  private static String LOG_NS = "request";
  private static List<Intent> m_requests = new ArrayList<Intent>();
  private Activity m_activity = null;
  /**
   * Monitor that guards the queue in push_back, run, shutdown and the queue scans, and that the
   * worker waits on.
   */
  private Object m_lock = new Object();
  private Thread m_thread = null;
  private boolean m_running = false;
  /**
   * Requester of the latest daemon call, kept so shutdown can cancel a call in progress.
   */
  private NavigationRequest m_requester = null;
  /**
   * Navigate intent held back while map data is missing; routeToStop(Intent) sets it and
   * on_data_is_ready clears it.
   */
  private Intent m_route_request_suspended = null;


  public RequestManager(Activity activity) {
    m_activity = activity;
  }

  /**
   * Adds straight to the static queue, with no removal of older navigate requests and no notify;
   * the worker picks it up the next time it checks the queue.
   */
  static void queue_intent(Intent intent) {
    RequestManager.m_requests.add(intent);
  }

  public void run() {
    Logger.logTrace(LOG_NS, "RequestManager::run() - entry");
    Intent intent = null;
    m_running = true;
    while (m_running) {

      intent = null;
      synchronized (m_lock) {
        if (RequestManager.m_requests.isEmpty()) {
          try {
            Logger.logTrace(LOG_NS, "Wait for request ...");
            // Returns on a notify from push_back, wakeup, on_data_is_ready or shutdown; the loop
            // then checks the queue again instead of assuming an entry is there.
            m_lock.wait();
            Logger.logTrace(LOG_NS, "Was waken up ...");
          } catch (InterruptedException e) {
            Logger.logError(LOG_NS, e.toString());
          }
        } else {
          Iterator<Intent> it = RequestManager.m_requests.iterator();
          if (it.hasNext()) {
            Logger.logTrace(LOG_NS, "Pick a request ...");
            // ArrayList keeps insertion order, so this is the oldest entry; remove(Object) drops
            // the first equal element.
            intent = it.next();
            RequestManager.m_requests.remove(intent);
          }
        }
      }
      // Checking m_running again stops a request taken just before shutdown from being handled.
      // handle_request runs outside the lock, so producers are not blocked during a daemon call or
      // a login wait.
      if ((true == m_running) && (null != intent))
        handle_request(intent);
    }
    Logger.logTrace(LOG_NS, "RequestManager::run() - exit");
  }

  public void shutdown() {
    Logger.logTrace(LOG_NS, "Shutdown request manager ...");
    // Cancelling the current requester lets a blocked call return so the worker can see m_running
    // is false.
    if (null != m_requester)
      m_requester.cancel();
    m_running = false;
    synchronized (m_lock) {
      m_requests.clear();
      // Wakes the worker if it is waiting on an empty queue, so run can leave its loop and exit.
      m_lock.notify();
    }
    Logger.logTrace(LOG_NS, "Shutdown request manager - done ...");
  }

  public void push_back(Intent intent) {
    Logger.logTrace(LOG_NS, "push_back intent ...");
    synchronized (m_lock) {

      // A new navigate request replaces queued ones, e.g. [navigate A, login B] plus navigate C
      // becomes [login B, navigate C].
      if (is_navigation_request(intent))
        remove_old_navigation_requests(intent);

      RequestManager.m_requests.add(intent);
    }
    wakeup();

    Logger.logTrace(LOG_NS, "push_back intent - end");
  }

  public void on_data_is_ready() {
    // The suspended request is requeued only when no newer navigate request is waiting, so a later
    // request wins over it.
    if (null != m_route_request_suspended) {
      boolean has_navi_request = has_navigation_request_in_queue();
      if (has_navi_request != true)
        push_back(m_route_request_suspended);
      m_route_request_suspended = null;
    }
    // Wakes the worker even when nothing was suspended.
    wakeup();
  }

  public void wakeup() {
    Logger.logTrace(LOG_NS, "wakeup ...");
    synchronized (m_lock) {
      m_lock.notify();
    }
    Logger.logTrace(LOG_NS, "wakeup - end");
  }

  private void handle_request(Intent intent) {
    Logger.logTrace(LOG_NS, "handle_request - entry");
    String command;

    if (null != intent) {
      Logger.logTrace(LOG_NS, "External request:" + intent.toString());
      Logger.logTrace(LOG_NS, "Extras:" + extrasForLog(intent));

      // Settings are forwarded before the command is checked, so any intent with a "settings"
      // extra fires the event, whatever its command.
      handleWorkPlanSettings(intent);
      command = intent.getStringExtra("command");
      if ((null != command) && command.equalsIgnoreCase("navigate")) {
        Logger.logTrace(LOG_NS, "Is navigate command");
        routeToStop(intent);
      } else if ((null != command) && command.equalsIgnoreCase("login")) {
        Logger.logTrace(LOG_NS, "Is login command");
        login(intent);
      } else if ((null != command) && command.equalsIgnoreCase("icaprequest")) {
        Logger.logTrace(LOG_NS, "Is request from PeopleNet ICAP");
        String request = intent.getStringExtra("request");
        if (null != request)
          send_request(request);
      } else {
        // An intent with no known command falls back to its data URI.
        Uri uri = intent.getData();
        if (null != uri) {
          Logger.logTrace(LOG_NS, "uri request:" + uri.toString());

          String scheme = uri.getScheme();
          Logger.logTrace(LOG_NS, "scheme:" + scheme);

          String schemeSpecificPart = uri.getSchemeSpecificPart();
          Logger.logTrace(LOG_NS, "schemeSpecificPart:" + schemeSpecificPart);

          String query = uri.getQuery();
          if (null != query)
            Logger.logTrace(LOG_NS, "query:" + query);

          if (null != scheme) {
            if (scheme.equalsIgnoreCase("geo")) {
              try {
                // Example: a scheme specific part "52.1,4.3?x" gives pos 8 and coordinate
                // "52.1,4.3". The comma at index 4 then splits it into latitude "52.1" and
                // longitude "4.3". The address is the text after the first '=' of the query, when
                // getQuery returns one.
                int pos = schemeSpecificPart.indexOf("?");
                if (pos > 0) {
                  String coordinate = schemeSpecificPart.substring(0, pos);
                  pos = schemeSpecificPart.indexOf(",");
                  String latitude = coordinate.substring(0, pos);
                  String longitude = coordinate.substring(pos + 1);
                  String address = "";
                  if (null != query)
                    address = query.substring(query.indexOf("=") + 1);
                  Logger.logTrace(LOG_NS, "Route to stop");
                  routeToStop(latitude, longitude, address);
                } else {
                  // Without a query the whole scheme specific part is the coordinate
                  String coordinate = (pos < 0) ? schemeSpecificPart
                      : schemeSpecificPart.substring(0, pos);
                  // Here pos is -1 or 0; e.g. "52.1,4.3" with no '?' gives latitude "52.1",
                  // longitude "4.3" and an empty address.
                  pos = schemeSpecificPart.indexOf(",");
                  String latitude = coordinate.substring(0, pos);
                  String longitude = coordinate.substring(pos + 1);
                  routeToStop(latitude, longitude, "");
                }
              } catch (Exception e) {
                // A link without a comma, or with a coordinate that is not a number
                Logger.logError(LOG_NS, "Exception when parsing URI: " + e.getMessage());
              }
            } else if (scheme.equalsIgnoreCase("http")) {
              try {
                // Only the first daddr value is used, e.g. "52.1,4.3", split at its first comma; a
                // value with no comma, or starting with one, is ignored.
                Iterator<String> iter = uri.getQueryParameters("daddr")
                    .iterator();
                if (iter.hasNext()) {
                  String dadd = iter.next();

                  if (null != dadd) {

                    Logger.logTrace(LOG_NS, "dadd:" + dadd);
                    int pos = dadd.indexOf(",");
                    if (pos > 0) {
                      Logger.logTrace(LOG_NS, "Get latitude ...");
                      String latitude = dadd.substring(0, pos);
                      Logger.logTrace(LOG_NS, "Get lontitude ...");
                      String longitude = dadd.substring(pos + 1);
                      routeToStop(latitude, longitude, "");
                    }

                  }
                }
              } catch (Exception e) {
                Logger.logError(LOG_NS, "Exception when parsing URI: " + e.getMessage());
              }
            }
          } else
            Logger.logTrace(LOG_NS, "scheme is not geo request");

        } else
          Logger.logTrace(LOG_NS, "uri is null");
      }
    } else {
      Logger.logTrace(LOG_NS, "The intent is null, invalid ... ");
    }
    Logger.logTrace(LOG_NS, "handle_request - exit");
  }

  private void handleWorkPlanSettings(Intent intent) {
    if (intent.hasExtra("settings")) {
      String settings = intent.getStringExtra("settings");
      if (null != settings) {
        Logger.logTrace(LOG_NS, "Received WorkPlan settings");
        NavigationNexus.fire_event("WorkPlanSettings", settings);
      }
    }
  }

  /**
   * Handles URI requests. If nobody is logged in, it logs in with configured or built-in
   * credentials, then sends a RouteToStop whose dispatch and stop id are both 1. Returns the
   * daemon reply, or "" when login fails, the service is shutting down, or map data is not
   * installed.
   */
  private String routeToStop(String latitude, String longitude, String streetname) {

    if (NavigationNexus.hasLoggedIn() != true) {

      Logger.logTrace(LOG_NS, "Get default user ...");
      String fleetId = Config.getString("user", "fleet");
      String driverId = Config.getString("user", "driver");
      String password = Config.getString("user", "password");
      
      // If any of the three configured values is empty, all three are replaced, so configured and
      // built-in values are never mixed. The isEmpty calls assume Config.getString does not return
      // null.
      if (fleetId.isEmpty() || driverId.isEmpty() || password.isEmpty()) {
        fleetId = "demo-fleet";
        driverId = "demo-driver";
        password = "<PASSWORD>";
      }

      Logger.logTrace(LOG_NS, "fleeet:" + fleetId);
      Logger.logTrace(LOG_NS, "driver:" + driverId);
      Logger.logTrace(LOG_NS, "password:***");
       
      // An empty token string, not null, is passed, so initialize writes an empty TDEToken
      // element.
      if (login(fleetId, driverId, password, ""/*tdeToken*/) != true) {
        return "";
      }
    }
    if (NavigationNexus.is_shutdown)
      return "";

    boolean data_installed = NavigationNexus.isDataInstalled();
    if (data_installed != true) {
      Logger.logTrace(LOG_NS, "Map data is not installed, ignore route to stop request");
      return "";
    }

    Logger.logTrace(LOG_NS, "Map data is installed, forward route to stop request");
    StringBuilder xml = new StringBuilder();
    xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    xml.append("<Navigo><RouteToStop>");
    xml.append("<Mode>NoChange</Mode>");
    xml.append("<DispatchId>1</DispatchId><Stop><Id>1</Id>\n");
    // Coordinates are used only when both parse to non-zero numbers, so "0" for either falls back
    // to the address form. A non-numeric value makes parseDouble throw, which the geo and http
    // branches catch.
    if (((null != longitude) && (false == longitude.isEmpty()) && (Double
        .parseDouble(longitude) != 0))
        && ((null != latitude) && (false == latitude.isEmpty()) && (Double
            .parseDouble(latitude) != 0))) {
      xml.append("<Coordinate>\n");

      xml.append("<Longitude>");
      xml.append(escapeXml(longitude));
      xml.append("</Longitude>\n");

      xml.append("<Latitude>");
      xml.append(escapeXml(latitude));
      xml.append("</Latitude>\n");

      if ((null != streetname) && (false == streetname.isEmpty())) {
        xml.append("<StreetName>");
        xml.append(escapeXml(streetname));
        xml.append("</StreetName>\n");
      }
      xml.append("</Coordinate>");
    } else {
      xml.append("<Address>\n");
      if (null != streetname) {
        // Comma-separated fields fill street, city, region and country in that order; e.g. "Main
        // St,Town,Region,Land" fills all four. A fifth field is ignored, and empty fields write no
        // element.
        String[] items = streetname.split(",");
        int pos = 0;
        String street = "";
        String city = "";
        String region = "";
        String country = "";
        for (String s : items) {
          Logger.logTrace(LOG_NS, "pair:" + s);
          switch (pos) {
          case 0:
            street = s;
            break;
          case 1:
            city = s;
            break;
          case 2:
            region = s;
            break;
          case 3:
            country = s;
            break;
          }
          ++pos;
        }

        Logger.logTrace(LOG_NS, "Street:" + street);
        Logger.logTrace(LOG_NS, "City:" + city);
        Logger.logTrace(LOG_NS, "region:" + region);
        Logger.logTrace(LOG_NS, "country:" + country);

        if (street.isEmpty() != true) {
          xml.append("<Street>");
          xml.append(escapeXml(street));
          xml.append("</Street>");
        }

        if (city.isEmpty() != true) {
          xml.append("<City>");
          xml.append(escapeXml(city));
          xml.append("</City>");
        }

        if (region.isEmpty() != true) {
          xml.append("<Region>");
          xml.append(escapeXml(region));
          xml.append("</Region>");
        }

        if (country.isEmpty() != true) {
          xml.append("<Country>");
          xml.append(escapeXml(country));
          xml.append("</Country>");
        }
      }
      xml.append("</Address>\n");
    }
    xml.append("</Stop></RouteToStop></Navigo>\n");
    Logger.logTrace(LOG_NS, "request:" + xml.toString());

    String response = send_request(xml.toString());

    // A NavigationResponse is built from the reply but not kept; the raw reply string is returned.
    new NavigationResponse(response);

    return response;
  }

  /**
   * Handles the navigate command. It logs in from the intent's user extra and suspends when map
   * data is missing. Coordinates are read as string or double extras, and the job id, default "1",
   * serves as both dispatch id and stop id. Fires onError when a coordinate is missing.
   */
  private String routeToStop(Intent intent) {
    String longitude = "";
    String latitude = "";
    String streetName = "";
    String sideVector = "";
    String markerId = "";
    String jobId = "";

    Logger.logTrace(LOG_NS, "route to stop from work plan ...");
    Logger.logTrace(LOG_NS, "Requests:" + extrasForLog(intent));

    if (login(intent) != true) {
      Logger.logTrace(LOG_NS, "Login failed, could not start navigation");
      return "";
    }

    boolean data_installed = NavigationNexus.isDataInstalled();
    if (data_installed != true) {
      Logger
          .logTrace(LOG_NS, "Map data is not ready, suspend the request");
      // Only the latest suspended intent is kept; on_data_is_ready requeues it once map data is
      // ready.
      m_route_request_suspended = intent;
      return "";
    }

    Logger.logTrace(LOG_NS,
        "Map data is ready, forward route-to-stop request");

    if (intent.hasExtra("longitude")) {
      longitude = intent.getStringExtra("longitude");
      if (null == longitude) {
        // getStringExtra returns null when the extra holds another type, so a double extra such as
        // 4.3 becomes "4.3".
        longitude = Double.toString(intent.getDoubleExtra("longitude", 0.0));
      }
    } else {
      Logger.logTrace(LOG_NS, "no longitude:");
    }
    if (intent.hasExtra("latitude")) {
      latitude = intent.getStringExtra("latitude");
      if (null == latitude) {
        latitude = Double.toString(intent.getDoubleExtra("latitude", 0.0));
      }
    } else {
      Logger.logTrace(LOG_NS, "no latitude:");
    }
    if (intent.hasExtra("streetname"))
      streetName = intent.getStringExtra("streetname");
    else
      Logger.logTrace(LOG_NS, "no streetname:");

    if (intent.hasExtra("sidevector"))
      sideVector = intent.getStringExtra("sidevector");
    else
      Logger.logTrace(LOG_NS, "no sidevector:");
    
    Bundle extras = intent.getExtras(); // a copy: taken once for the two ids
    // The marker id is read only when config enables use_marker_ids; it is sent as CustomerCode.
    if(Config.getBoolean("directions","use_marker_ids")) {
      if (null != extras.get("markerid")) // a string, or a number as its text
        markerId = extras.get("markerid").toString();
      else
        Logger.logTrace(LOG_NS, "no markerId:");
    } else {
      Logger.logTrace(LOG_NS,"Ignoring markers");
    }

    if (null != extras.get("jobid")) // a string, or a number as its text
      jobId = extras.get("jobid").toString();
    else
      Logger.logTrace(LOG_NS, "no jobId:");

    Logger.logTrace(LOG_NS, "longitude:" + longitude);
    Logger.logTrace(LOG_NS, "latitude:" + latitude);
    Logger.logTrace(LOG_NS, "streetName:" + streetName);
    Logger.logTrace(LOG_NS, "sideVector:" + sideVector);
    Logger.logTrace(LOG_NS, "markerId:" + markerId);
    Logger.logTrace(LOG_NS, "jobId:" + jobId);

    // Only emptiness is checked here, so a double extra of 0 gives "0.0" and still counts as a
    // coordinate, unlike in the URI path.
    if ((null != longitude)
        && ((false == longitude.isEmpty()) && (null != latitude))
        && (false == latitude.isEmpty())) {
      if (jobId.isEmpty())
        jobId = "1";
      StringBuilder xml = new StringBuilder();
      xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
      xml
          .append("<Navigo><RouteToStop><Mode>NoChange</Mode><DispatchId>");
      xml.append(escapeXml(jobId));
      xml.append("</DispatchId><Stop><Id>");
      xml.append(escapeXml(jobId));
      xml.append("</Id>");

      xml.append("<Coordinate>");

      xml.append("<Longitude>");
      xml.append(escapeXml(longitude));
      xml.append("</Longitude>");

      xml.append("<Latitude>");
      xml.append(escapeXml(latitude));
      xml.append("</Latitude>");

      if ((null != streetName) && (false == streetName.isEmpty())) {
        xml.append("<StreetName>");
        xml.append(escapeXml(streetName));
        xml.append("</StreetName>");
      }

      if ((null != sideVector) && (false == sideVector.isEmpty())) {
        xml.append("<SideVector>");
        xml.append(escapeXml(sideVector));
        xml.append("</SideVector>");
      }
      xml.append("</Coordinate>");

      if (markerId.isEmpty() != true) {
        xml.append("<CustomerCode>");
        xml.append(escapeXml(markerId));
        xml.append("</CustomerCode>");
      }

      xml.append("</Stop></RouteToStop></Navigo>");

      String response = send_request(xml.toString());

      new NavigationResponse(response);
      return response;
    }
    Logger
        .logTrace(LOG_NS, "Destination coordinate is not specified, can not navigate");
    NavigationNexus
        .fire_event("onError",
            "Message=Destination coordinate is not specified, can not navigate");

    return "";
  }

  /**
   * Sends an Initialize/Login document and returns the daemon reply. TDEToken is left out only
   * when tde is null; "" gives an empty element.
   */
  private String initialize(String fleet, String driver, String password, String tde) {
    StringBuilder sb = new StringBuilder();
    sb
        .append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><!DOCTYPE Navigo><Navigo>");
    sb.append("<Initialize><Login>");
    sb.append("<FleetID>");
    sb.append(escapeXml(fleet));
    sb.append("</FleetID>");

    sb.append("<DriverId>");
    sb.append(escapeXml(driver));
    sb.append("</DriverId>");

    sb.append("<Password>");
    sb.append(escapeXml(password));
    sb.append("</Password>");
    
    sb.append("<Retries>1</Retries>");

    if (tde != null) {
      sb.append("<TDEToken>");
      sb.append(escapeXml(tde));
      sb.append("</TDEToken>");
    }
    sb.append("</Login></Initialize></Navigo>");

    return send_request(sb.toString());
  }

  /**
   * Replaces the five XML special characters with entities, e.g. a<b & "c" becomes a&lt;b &amp;
   * &quot;c&quot;. Null returns null, which StringBuilder.append writes as "null".
   */
  private static String escapeXml(String text) {
    if (null == text)
      return null;
    StringBuilder out = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); ++i) {
      char c = text.charAt(i);
      switch (c) {
      case '&':
        out.append("&amp;");
        break;
      case '<':
        out.append("&lt;");
        break;
      case '>':
        out.append("&gt;");
        break;
      case '"':
        out.append("&quot;");
        break;
      case '\'':
        out.append("&apos;");
        break;
      default:
        out.append(c);
      }
    }
    return out.toString();
  }

  /** The text as logged, with the content of each Password element hidden. */
  static String hidePassword(String text) {
    if (null == text)
      return null;
    // Matches only element content without '<'; because escapeXml turns '<' into &lt;, every
    // Password element built here is matched, e.g. <Password>p&amp;w</Password> becomes
    // <Password>***</Password>.
    return text.replaceAll("<Password>[^<]*</Password>", "<Password>***</Password>");
  }

  /** The intent's extras as logged: the password extra and any Password element hidden. */
  private static String extrasForLog(Intent intent) {
    Bundle extras = intent.getExtras(); // a copy, so the intent keeps its password
    if (null != extras && extras.containsKey("password"))
      extras.putString("password", "***");
    // String.valueOf gives "null" when the intent has no extras.
    return hidePassword(String.valueOf(extras));
  }

  private String send_request(String request) {
    Logger.logTrace(LOG_NS, "RequestManager::send_request:" + hidePassword(request));

    // A new requester per call, which replaces m_requester so shutdown cancels the latest one. The
    // daemon address is read from NavigationNexus each time.
    m_requester = new NavigationRequest(NavigationNexus.daemon_ip, NavigationNexus.daemon_port);
    String response = m_requester.call(request);
    Logger.logTrace(LOG_NS, "response:" + response);
    return response;
  }

  /**
   * The user extra is "fleet:driver", split at the first colon: "f1:d7" gives fleet "f1" and
   * driver "d7". With no complete user and nobody logged in, it fires onError and returns false.
   */
  private boolean login(Intent intent) {

    String fleet = null;
    String driver = null;
    String passwd = "";
    
    String user = intent.getStringExtra("user");
    if (null != user && false == user.isEmpty()) {
      int pos = user.indexOf(":");
      if (pos >= 0) {
        fleet = user.substring(0, pos);
        driver = user.substring(pos + 1);
      }
    }

    // With "f1:" while someone is logged in, both parts are non-null, so login is still attempted
    // with an empty driver.
    if ((null != fleet && !fleet.isEmpty() && null != driver && !driver.isEmpty())
        || NavigationNexus.hasLoggedIn()) {
      if (null == fleet || null == driver)
        return true; // no user given: the request is for the user logged in
      passwd = intent.getStringExtra("password");
      if (null == passwd)
        passwd = "";

      String tde = null;
      // tde stays null, leaving out the TDEToken element, only when the extra is absent; a present
      // non-string extra gives "" and an empty element.
      if (intent.hasExtra("tdetoken")) {
        tde = intent.getStringExtra("tdetoken");
        if(null == tde)
          tde = "";
      }
      return login(fleet, driver, passwd, tde);
    }

    NavigationNexus.fire_event("onError",
        "Message=Missing user ID in login request, can not do login");
    return false;
  }

  /**
   * Skips initialization when NavigationNexus reports this user as logged in. Otherwise it sends
   * Initialize and returns false if the reply does not succeed. It then polls every 2 s until the
   * login is confirmed or shutdown starts, blocking the worker thread meanwhile. It returns true
   * when shutdown ends the wait too.
   */
  private boolean login(String fleet, String driver, String password, String tde) {
    boolean has_logged_in = NavigationNexus.hasLoggedIn(fleet, driver,
        password);

    if (false == has_logged_in) {
      String result = initialize(fleet, driver, password, tde);
      NavigationResponse rsp = new NavigationResponse(result);
      if (rsp.succeed() != true) {
        Logger
            .logTrace(LOG_NS, "Login failed, error:" + rsp.getMessage());
        return false;
      } else {
        // Wait until the login is confirmed or the service shuts down.
        while ((true != NavigationNexus.hasLoggedIn(fleet, driver, password))
            && (false == NavigationNexus.is_shutdown)) {
          try {
            // An interrupt only ends the current sleep; polling goes on.
            Thread.sleep(2000L);
          } catch (Exception e) {
          }

        }
      }
    }
    return true;
  }

  /**
   * Removes every queued navigate intent when the given intent is a navigate request, and leaves
   * the queue alone otherwise. Iterator.remove deletes entries during the loop without a
   * ConcurrentModificationException.
   */
  public void remove_old_navigation_requests(Intent intent) {
    if (true == is_navigation_request(intent)) {
      synchronized (m_lock) {
        Iterator<Intent> it = RequestManager.m_requests.iterator();
        while (it.hasNext()) {
          Intent queued = it.next();
          if (true == is_navigation_request(queued)) {
            Logger.logTrace(LOG_NS, "Remove the old navigation request");
            it.remove();
          }
        }
      }
    }
  }

  /**
   * Stops at the first queued navigate intent; an empty queue gives false.
   */
  public boolean has_navigation_request_in_queue() {
    boolean has_navi_request = false;
    synchronized (m_lock) {
      Iterator<Intent> it = RequestManager.m_requests.iterator();
      while (it.hasNext()) {
        Intent intent = it.next();
        has_navi_request = is_navigation_request(intent);
        if (has_navi_request)
          break;
      }
    }

    return has_navi_request;
  }

  /**
   * The command is compared ignoring case, so "Navigate" also counts.
   */
  public boolean is_navigation_request(Intent intent) {
    if (null != intent) {
      String command = intent.getStringExtra("command");
      if ((null != command) && command.equalsIgnoreCase("navigate")) {
        return true;
      }
    }
    return false;
  }
}
