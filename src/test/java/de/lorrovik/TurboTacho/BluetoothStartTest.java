/*
 * Covers the start-up paths. An adapter that is off leads to an enable request and no permission
 * request. A partial grant leads to a retry dialog whose positive button asks again, and a full
 * grant starts the handler.
 */
package de.lorrovik.TurboTacho;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class BluetoothStartTest extends Rig {
    /**
     * In the order the activity requests them; the result arrays below index the same way.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void bluetoothOffAsksToEnableIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void permissionsAreRequestedRetriedAfterDenialAndStartTheHandlerWhenGranted() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // The same code is passed to onRequestPermissionsResult below.
        assertEquals(2, request.requestCode);

        // CONNECT denied, so the retry dialog appears.
        activity.onRequestPermissionsResult(2, PERMISSIONS, new int[]{GRANTED, DENIED, GRANTED});
        AlertDialog retry = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission is required for scanning Bluetooth peripherals", shadowOf(retry).getTitle());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so the work posted by the click has run before the check.
        idle();
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // The static field that handler() reflects is cleared, so a non-null value below can only
        // come from the full grant.
        handler().set(null, null);
        activity.onRequestPermissionsResult(2, PERMISSIONS, new int[]{GRANTED, GRANTED, GRANTED});
        assertNotNull(handler().get(null));
    }
}
