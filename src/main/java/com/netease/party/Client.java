package com.netease.party;

import android.app.Activity;

/**
 * The game's activity: the launcher, and the activity that Misc reads NFC tags and exit reasons
 * through.
 */
public class Client extends Activity {
}
