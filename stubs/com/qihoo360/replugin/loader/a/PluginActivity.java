package com.qihoo360.replugin.loader.a;

import android.app.Activity;

/**
 * Stand-in for RePlugin's PluginActivity. RePlugin is the host framework that loads this plug-in
 * and no registry here serves it, so the activities run as plain Activities.
 */
public class PluginActivity extends Activity {
}
