package com.netease.party;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host's part under Robolectric and prints what comes back.
 * Run with: mvn -B -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Client client = Robolectric.buildActivity(Client.class).setup().get();
        System.out.println("Client launched, resumed: " + client.isResumed());
    }
}
