/*
 * Tests ClassicBluetoothUtil's classic discovery with real ACTION_FOUND broadcasts under
 * Robolectric, and the number, money and check-code conversions of Utils. In the discovery test,
 * an anonymous subclass writes the last reported device and signal strength into two fields. found
 * is reset before stopScan so that a later report would show up.
 */
package com.syveto.app.plugin.dbcz.commonUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The library code that no action calls: classic discovery and the older Utils. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
    private BluetoothDevice found;
    private int foundRssi;

    @Test
    public void classicDiscoveryReportsEachDeviceFoundUntilStopped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        ClassicBluetoothUtil util = new ClassicBluetoothUtil() {
            @Override
            public void onFoundDevices(BluetoothDevice device, int rssi, byte[] scanRecord) {
                found = device;
                foundRssi = rssi;
            }
        };
        assertTrue(util.init(activity));
        util.startScan();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:15:83:00:6A:01");
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The broadcast reaches the receiver through the main looper, so the looper is idled
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(device, found);
        // The intent carries no EXTRA_RSSI, and the test expects -100 as the reported strength.
        assertEquals(-100, foundRssi);
        found = null;
        util.stopScan();
        // After stopScan the same broadcast must reach no callback, so found stays null.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(found);
    }

    @Test
    public void moneyHexAndCheckCode() {
        // Money goes to hex as hundredths in eight digits: 12.34 is 1234, 0x4d2, and 167772.13 is
        // 16777213, 0xfffffd.
        assertEquals("000004d2", Utils.parseFloatToHex("12.34"));
        assertEquals("12.34", Utils.getMoneyFormHex("000004d2"));
        assertEquals("00fffffd", Utils.parseFloatToHex("167772.13"));
        assertEquals("167772.13", Utils.getMoneyFormHex("00fffffd"));
        assertEquals("-0.01", Utils.getMoneyFormHex(""));
        assertEquals("12.34", Utils.getMoneyFormDec("1234"));
        assertEquals(26, Utils.parseHexToDec("1A"));
        assertEquals("", Utils.parseDecToHex("x"));
        assertEquals("234.50", Utils.formatNumber("000.00", "1234.5"));
        // The expected 01 agrees with the byte sum FF + 02 + 00 = 0x101, kept to its low byte.
        assertEquals("01", Utils.getCheckCode("FF0200"));
    }
}
