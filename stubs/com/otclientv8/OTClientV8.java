/*
 * Stand-in for the game client activity that Launcher.play starts by name. The real one is the game
 * engine, which is not part of this code; this plain activity only lets the start be seen.
 */
package com.otclientv8;

import android.app.Activity;

public final class OTClientV8 extends Activity {}
