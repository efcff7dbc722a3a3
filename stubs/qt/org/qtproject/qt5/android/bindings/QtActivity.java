/*
 * Stand-in for Qt's QtActivity. On a phone it loads the native Qt client (the app's screen, map
 * and route engine); here it is a plain Activity, and the native client's part is played by the
 * stand-ins under stubs/host.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
