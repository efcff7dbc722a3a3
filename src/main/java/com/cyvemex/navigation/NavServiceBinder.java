/*
 * A binder returned by NavService.onBind; package-private getService hands bound callers the
 * service itself.
 */
package com.cyvemex.navigation;

import android.os.Binder;

public class NavServiceBinder extends Binder {
    private NavService navService;

    NavServiceBinder(NavService service) {
        navService = service;
    }

    NavService getService() {
        return navService;
    }
}
