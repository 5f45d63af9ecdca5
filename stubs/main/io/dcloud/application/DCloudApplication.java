package io.dcloud.application;

import android.app.Application;

/**
 * Stand-in for the uniapp runtime's Application (the DCloud SDK, not served): the host of the page
 * that calls JSBridge. It adds nothing to android.app.Application.
 */
public class DCloudApplication extends Application {
}
