package com.example.donglesettings;

import org.junit.After;
import org.junit.Before;

import dongle.DongleStandIn;

/**
 * Each app test: the phone ready on the home network, the dongle stand-in on 127.0.0.1; UPnP
 * and the stand-in stopped afterwards.
 */
public abstract class AppTestBase {
    protected DongleStandIn dongle;

    @Before
    public void startHost() {
        dongle = DongleStandIn.start(Host.DONGLE_SSID, null);
        Host.phoneReady();
        Host.join(Host.HOME_SSID, Host.PHONE_IP);
    }

    @After
    public void stopHost() {
        ((DsApp) Host.app()).stopUpnpService();
        dongle.stop();
    }
}
