/*
 * Order matters throughout. Bluetooth and permissions are set before the activity is built, and
 * the main looper is idled so the handler's posted callbacks and broadcasts land. Readings are
 * then pushed in rounds, each followed by another idle. They enter through peripherals fetched
 * from the handler's central at MainActivity's address constants. Afterwards six read-outs are
 * printed by view id and the whole decor view is rendered into a bitmap.
 */
package de.lorrovik.TurboTacho;

import static de.lorrovik.TurboTacho.BluetoothHandler.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welie.blessed.BluetoothCentralManager;
import com.welie.blessed.BluetoothPeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app on Robolectric, its Android host here. MainActivity goes through its
 * lifecycle with Bluetooth on and its permissions granted, the stand-in bike and heart-rate belt at the
 * default addresses send readings, and the screen's values are printed and drawn to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-xhdpi")
public class StartRide {

    @Test
    public void ride() throws Exception {
        // With the adapter off the activity would ask to turn it on instead of requesting
        // permissions, as BluetoothStartTest shows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The same three permissions the activity requests, granted ahead of launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // setup() carries the activity through create, start and resume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothCentralManager central = BluetoothHandler.getInstance(activity).central;
        BluetoothPeripheral bike = central.getPeripheral(MainActivity.BIKE_ADDRESS);
        BluetoothPeripheral belt = central.getPeripheral(MainActivity.HRS_ADDRESS);
        // Assist level 2 (Trail), then a 76 % state of charge; the belt's battery level goes with
        // its pulse because of its address.
        bike.deviceNotify(LEVO_SERVICE_UUID, LEVO_CHARACTERISTIC_UUID, new byte[]{1, 5, 2, 0});
        bike.deviceNotify(LEVO_SERVICE_UUID, LEVO_CHARACTERISTIC_UUID, new byte[]{0, 12, 76});
        belt.deviceNotify(BTS_SERVICE_UUID, BATTERY_LEVEL_CHARACTERISTIC_UUID, new byte[]{80});
        for (int i = 0; i < 5; i++) {
            // Low byte first: i = 0 gives speed 231 as 23.1, cadence 780 as 78.0, power 180 W and
            // distance 12000 as 12.000; i = 4 gives 27.5, 84.0, 216 W and 12.600.
            int speed = 231 + 11 * i, cadence = 780 + 15 * i, power = 180 + 9 * i, distance = 12000 + 150 * i;
            bike.deviceNotify(LEVO_SERVICE_UUID, LEVO_CHARACTERISTIC_UUID, new byte[]{1, 2, (byte) speed, (byte) (speed >> 8)});
            bike.deviceNotify(LEVO_SERVICE_UUID, LEVO_CHARACTERISTIC_UUID, new byte[]{1, 1, (byte) cadence, (byte) (cadence >> 8)});
            bike.deviceNotify(LEVO_SERVICE_UUID, LEVO_CHARACTERISTIC_UUID, new byte[]{1, 0, (byte) power, (byte) (power >> 8)});
            bike.deviceNotify(LEVO_SERVICE_UUID, LEVO_CHARACTERISTIC_UUID, new byte[]{1, 4, (byte) distance, (byte) (distance >> 8), 0, 0});
            // Flags 0 mean an 8-bit pulse, here 128 up to 140.
            belt.deviceNotify(HRS_SERVICE_UUID, HEARTRATE_MEASUREMENT_CHARACTERISTIC_UUID, new byte[]{0, (byte) (128 + 3 * i)});
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Labels pair with ids by index, so heart rate reads dataSet3 and power reads dataSet4.
        String[][] fields = {{"header", ""}, {"speed", ""}, {"cadence", ""}, {"power", ""}, {"heart rate", ""}, {"distance", ""}};
        int[] ids = {R.id.themeSet, R.id.dataSet1, R.id.dataSet2, R.id.dataSet4, R.id.dataSet3, R.id.dataSet6};
        for (int i = 0; i < ids.length; i++) {
            System.out.println(fields[i][0] + ": " + ((TextView) activity.findViewById(ids[i])).getText());
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist; PNG ignores
        // the quality argument.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
