/*
 * Runs a cycling dashboard screen that shows speed, cadence, heart rate, rider power, distance,
 * altitude, pitch, gear and battery levels. Its data comes from broadcasts whose actions begin
 * with blessed.measurement and from the phone's own pressure, rotation, temperature and
 * accelerometer sensors. Receivers registered in onCreate feed session averages and labels;
 * onSensorChanged turns pressure into calibrated altitude, rotation into a smoothed pitch and,
 * with the beta option on, accelerometer samples into jump detection with an optional graph.
 * updatePrefSettings rereads the preferences at every resume and after the settings screen
 * returns, and they decide sensor registration, jump thresholds and which device addresses get
 * connected. The Start/Pause/Stop buttons drive a chronometer and mark the session boundaries at
 * which averages, climb totals and trip distance restart, while a background task fetches ground
 * elevation to serve as the altitude reference.
 */
package de.lorrovik.TurboTacho;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.LineGraphSeries;
import com.jjoe64.graphview.series.OnDataPointTapListener;
import com.jjoe64.graphview.series.PointsGraphSeries;
import com.jjoe64.graphview.series.Series;
import com.welie.blessed.BluetoothCentralManager;
import com.welie.blessed.BluetoothPeripheral;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MainActivity extends BasicActivity implements SensorEventListener {
    /**
     * Request codes that tie results back to their origin: this one tags the system prompt to turn
     * Bluetooth on, the next the runtime permission request, and RQ_SETTINGS the settings screen,
     * whose return makes onActivityResult reread all preferences.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int ACCESS_LOCATION_REQUEST = 2;
    private static final int RQ_SETTINGS = 1234;
    /**
     * Device addresses last taken from preferences. They are static, so they outlive this activity
     * instance; updatePrefSettings connects a device only when the stored address differs from the
     * value kept here, and since all four start as null the first read connects every one.
     */
    public static String BIKE_ADDRESS;
    public static String SHIFT_ADDRESS;
    public static String HRS_ADDRESS;
    public static String REVERB_ADDRESS;
    private SensorManager sensorManager;
    private Sensor mAccelerometer, mRotationVectorSensor;
    private FusedLocationProviderClient mFusedLocationClient;
    private Sensor mPressure;
    private Sensor mTemperature;
    /**
     * Wheel circumference from seek_bar_1 (default 2362). With switch_preference_3 on, speed and
     * distance from the bike are multiplied by this and divided by the circumference the bike
     * itself reports.
     */
    private int radumfang_tire;
    /**
     * Fixed reference from seek_bar_2 (default 502), used to calibrate altitude only while
     * refElevation, the value fetched by fetchElevation, is still 0.
     */
    private int refAltitude;
    private double refElevation;
    private Display mDisplay;
    private float[] mRotationVectorSensorData = new float[3];
    private TextView themeSet;
    private TextView measurementValue;
    private TextView gearValue;
    private TextView speedValue;
    private TextView cadenceValue;
    private TextView heartrateValue;
    private TextView bikerpowerValue;
    private TextView distanceValue;
    private TextView altiValue;
    private TextView sensorValue;
    /**
     * Smoothed pitch in degrees captured at calibration on the first Start; every later pitch
     * sample is stored relative to it, so the mounting angle at that moment reads as zero.
     */
    private double pitch_offset = 0;
    private final float movementThreshold = 0.4f;
    private LocationCallback locationCallback;
    protected Boolean requestingLocationUpdates;
    private final DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ENGLISH);
    /**
     * Milliseconds on the clock when it was last paused. A value of 0 together with running false
     * means no session is in progress, which Start uses to decide whether to clear the averages.
     */
    private long pauseOffset = 0;
    private boolean running = false;
    /**
     * Set once, at the first Start with the altimeter on, and never cleared, not even by Stop;
     * until then pressure readings update _altitude but no altitude is displayed.
     */
    private boolean isCalibrated = false;
    private boolean isCircumference = false;
    private boolean isAltimeter = false;
    /**
     * Starts true but updatePrefSettings replaces it with check_box_1 (default false) at the first
     * resume, before any accelerometer listener is registered.
     */
    private boolean isBeta = true;
    /**
     * Altitude averaged over at most 5 accepted readings; MovingAverage drops readings that arrive
     * within 200 ms of the previous accepted one, so the mean spans roughly the last second.
     */
    private MovingAverage mavgAltitude = new MovingAverage(5);
    /**
     * Built in updatePrefSettings with seek_bar_4 samples, so it is null until the first resume
     * and starts empty again every time preferences are reread. The pitch click handler and the
     * Start button read it, so they rely on onResume having run.
     */
    private MovingAverage mavgPitch;
    private Chronometer chronometer;
    /**
     * Offset added to the barometric altitude _altitude to give the shown altitude. Example:
     * reference 502 m and a barometric 480 m give 22 m, so a later barometric 490 m is shown as
     * 512 m.
     */
    private double diffAltitude;
    private double _altitude;
    private double altitude;
    /**
     * Grade in percent, recomputed by ebikeDataReceiver each time more than 50 m of trip distance
     * has been covered with the altimeter calibrated.
     */
    private double inclinationPercent = 0;
    /**
     * Replaced by seek_bar_4 (default 5) in updatePrefSettings before it is used.
     */
    private int sensorSensitivity = 10;
    /**
     * Each Average collects every value since the last new-session Start. The boolean next to it
     * picks what the label shows, the session mean when true or the latest value when false;
     * tapping the value flips it and the receivers follow it on each update.
     */
    private Average avg_speed = new Average();
    private boolean _avg_speed = false;
    private Average avg_cad = new Average();
    private boolean _avg_cad = false;
    private Average avg_pulse = new Average();
    private boolean _avg_pulse = false;
    private Average avg_bikerpower = new Average();
    private boolean _avg_bikerpower = false;
    /**
     * Odometer reading from the bike broadcast, scaled by the circumference ratio when that option
     * is on. It stays -1 until the first reading, and the distance label checks for that before
     * showing trip or total.
     */
    private double distance = -1;
    /**
     * Distance label mode: 1 shows trip distance since distance_start, 2 the total reading, 3 the
     * estimated remaining range.
     */
    private int _distance = 1;
    private double distance_start = 0;
    /**
     * Remaining range estimate; 0 means none has been computed yet and the label shows "-"
     * instead.
     */
    private double distance_remain = 0;
    /**
     * Climb and descent totals in meters for the session; descent steps are added as negative
     * numbers, so diffAltitudeDown stays at or below zero.
     */
    private double diffAltitudeUp;
    private double diffAltitudeDown;
    /**
     * When true the pitch label shows climb and descent totals, when false the smoothed pitch and,
     * if steep enough while moving, the grade.
     */
    private boolean _sensor = false;
    /**
     * When true the top label shows the assist level name, when false the battery percentages.
     */
    private boolean _themeSet = true;
    /**
     * Battery percentages per device, -1 until that device reports one; -1 keeps a device out of
     * the top label text and out of the low-battery warnings.
     */
    private int ladezustand_levo = -1;
    private int ladezustand_hrs = -1;
    private int ladezustand_axs01 = -1;
    private int ladezustand_axsReverB = -1;
    /**
     * Battery_Remain value latched at the first report after a trip start exists; -1 means not
     * latched, and Stop sets it back to -1.
     */
    private int battery_start = -1;
    /**
     * Battery units used per distance unit since battery_start; -1 until first computed.
     */
    private double avg_battery_consumption = -1;
    /**
     * A pitch of magnitude below 0.05 rad, just under 3 degrees, is treated as level before
     * conversion.
     */
    private static final float VALUE_DRIFT = 0.05f;
    protected static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
    /**
     * Time window in nanoseconds, the unit of SensorEvent timestamps, used around the landing:
     * landing peak and dip must lie within it after timeStop, and a jump is judged once 1.5 times
     * it has passed since timeStop. 30*1000*1000 is 30 ms; updatePrefSettings replaces it with
     * seek_bar_8 milliseconds.
     */
    private static double abstand = 30*1000*1000;
    /**
     * Jump settings shared by all instances: isAccelerationData enables the graph, threshold arms
     * detection in multiples of g, minmax is the required ratio of landing peak to landing dip,
     * and sensitivity is the z acceleration in m/s² that ends the airtime.
     */
    private static boolean isAccelerationData;
    private static float threshold, minmax, sensitivity;
    /**
     * Number of accelerometer samples kept in queue, set in updatePrefSettings to cover about 2 s.
     */
    private static int windowSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("onCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Shows temperature measurements from the temperature broadcast; updatePrefSettings hides
        // it when the beta option is off.
        measurementValue = findViewById(R.id.measurmentValue);
        themeSet = findViewById(R.id.themeSet);
        gearValue = findViewById(R.id.dataSet);
        gearValue.setTextColor(getResources().getColor(R.color.textColorPrimary));
        speedValue = findViewById(R.id.dataSet1);
        speedValue.setTextColor(getResources().getColor(R.color.textColorPrimary));
        cadenceValue = findViewById(R.id.dataSet2);
        cadenceValue.setTextColor(getResources().getColor(R.color.textColorPrimary));
        heartrateValue = findViewById(R.id.dataSet3);
        heartrateValue.setTextColor(getResources().getColor(R.color.textColorPrimary));
        bikerpowerValue = findViewById(R.id.dataSet4);
        bikerpowerValue.setTextColor(getResources().getColor(R.color.textColorPrimary));
        distanceValue = findViewById(R.id.dataSet6);
        distanceValue.setTextColor(getResources().getColor(R.color.textColorPrimary));
        altiValue = findViewById(R.id.dataSet7);
        altiValue.setTextColor(getResources().getColor(R.color.textColorPrimary));
        sensorValue = findViewById(R.id.dataSet8);
        sensorValue.setTextColor(getResources().getColor(R.color.textColorPrimary));

        // Tapping the top label switches between the assist level name and the battery
        // percentages; ebikeDataReceiver and AXSDataReceiver refresh the percentages while
        // _themeSet is false.
        themeSet.setOnClickListener(v -> {
                    if (_themeSet) {
                        _themeSet = false;
                        // Only these three combinations of known batteries produce text; any
                        // other, such as a known bike and Reverb battery without an X01 one,
                        // leaves the label as it was even though _themeSet has flipped.
                        if ((ladezustand_levo != -1) && (ladezustand_axs01 == -1) && (ladezustand_axsReverB == -1)) {
                            themeSet.setText(String.format(Locale.ENGLISH, "%d%%", ladezustand_levo));
                        } else if ((ladezustand_levo != -1) && (ladezustand_axs01 != -1) && (ladezustand_axsReverB == -1)) {
                            themeSet.setText(String.format(Locale.ENGLISH, "%d%% X01 %d%%", ladezustand_levo, ladezustand_axs01));
                        } else if ((ladezustand_levo != -1) && (ladezustand_axs01 != -1) && (ladezustand_axsReverB != -1)) {
                            themeSet.setText(String.format(Locale.ENGLISH, "%d%% X01 %d%% Reverb %d%%", ladezustand_levo, ladezustand_axs01, ladezustand_axsReverB));
                        }
                    } else {
                        _themeSet = true;
                        // Back to the assist level name that AssitLevelUI stored in themeName.
                        themeSet.setText(String.format(Locale.ENGLISH, themeName));
                    }
                }
        );
        // Tapping swaps between the latest value and the session mean, marking the mean with a Ø
        // prefix on the caption; the same pattern repeats for cadence, heart rate and rider power
        // below.
        speedValue.setOnClickListener(v -> {
                    final TextView textView1 = findViewById(R.id.textView1);
                    if (_avg_speed) {
                        _avg_speed = false;
                        textView1.setText(R.string.speed);
                        speedValue.setText(String.format(Locale.ENGLISH, "%.1f", avg_speed.getLast()));
                    } else {
                        _avg_speed = true;
                        textView1.setText("\u00D8 " + getString(R.string.speed));
                        speedValue.setText(String.format(Locale.ENGLISH, "%.1f", avg_speed.getMean()));
                    }
                }
        );
        cadenceValue.setOnClickListener(v -> {
                    final TextView textView2 = findViewById(R.id.textView2);
                    if (_avg_cad) {
                        _avg_cad = false;
                        textView2.setText(R.string.cadence);
                        cadenceValue.setText(String.format(Locale.ENGLISH, "%.0f", avg_cad.getLast()));
                    } else {
                        _avg_cad = true;
                        textView2.setText("\u00D8 " + getString(R.string.cadence));
                        cadenceValue.setText(String.format(Locale.ENGLISH, "%.0f", avg_cad.getMean()));
                    }
                }
        );
        heartrateValue.setOnClickListener(v -> {
                    final TextView textView3 = findViewById(R.id.textView3);
                    if (_avg_pulse) {
                        _avg_pulse = false;
                        textView3.setText(R.string.heart_rate);
                        heartrateValue.setText(String.format(Locale.ENGLISH, "%.0f", avg_pulse.getLast()));
                    } else {
                        _avg_pulse = true;
                        textView3.setText("\u00D8 " + getString(R.string.heart_rate));
                        heartrateValue.setText(String.format(Locale.ENGLISH, "%.0f", avg_pulse.getMean()));
                    }
                }
        );
        // Rider power arrives as an integer from Biker_Power but is stored as a double, so both
        // views print without decimals.
        bikerpowerValue.setOnClickListener(v -> {
                    final TextView textView4 = findViewById(R.id.textView4);
                    if (_avg_bikerpower) {
                        _avg_bikerpower = false;
                        textView4.setText(R.string.fahrer_leistung);
                        bikerpowerValue.setText(String.format(Locale.ENGLISH, "%.0f", avg_bikerpower.getLast()));
                    } else {
                        _avg_bikerpower = true;
                        textView4.setText("\u00D8 " + getString(R.string.fahrer_leistung));
                        bikerpowerValue.setText(String.format(Locale.ENGLISH, "%.0f", avg_bikerpower.getMean()));
                    }
                }
            );
        // Tapping switches the pitch caption between pitch and the climb totals; the pressure
        // branch of onSensorChanged keeps refreshing whichever view is chosen.
        sensorValue.setOnClickListener(v -> {
                    final TextView textView8 = findViewById(R.id.textView8);
                    if (_sensor) {
                        _sensor = false;
                        textView8.setText(R.string.pitch);
                        // The grade is added only when it is beyond ±2 % and the latest speed is
                        // above 3, so a level or standing bike shows the angle alone.
                        if ((inclinationPercent > 2 || inclinationPercent < -2) && (avg_speed.getLast() > 3)) {
                            sensorValue.setText(String.format(Locale.ENGLISH, "%.0f\u00B0 \n%.0f%%", mavgPitch.getMean(), inclinationPercent));
                        } else {
                            sensorValue.setText(String.format(Locale.ENGLISH, "%.0f\u00B0", mavgPitch.getMean()));
                        }
                    } else {
                        _sensor = true;
                        textView8.setText(R.string.altitude);
                        // Up and down arrows followed by climb and descent in whole meters; the
                        // descent figure is negative or zero.
                        sensorValue.setText(String.format(Locale.ENGLISH, "\u2B08 %.0fm \n\u2B0A %.0fm", diffAltitudeUp, diffAltitudeDown));
                    }
                }
        );
        chronometer = findViewById(R.id.chronometer);
        // Base set to now so the elapsed time is zero before the first Start.
        chronometer.setBase(SystemClock.elapsedRealtime()); // set initial base time of the chronometer
        chronometer.setTextColor(getResources().getColor(R.color.textColorPrimary));
        chronometer.setText(R.string.default_time);
        distance_start = 0;
        // Formats the elapsed time itself instead of using the default text; hours appear only
        // from the first full hour on.
        chronometer.setOnChronometerTickListener(chronometer -> {
            long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
            // Example: 3,725,000 ms gives 1 hour, leaving 125,000 ms, then 2 minutes, leaving
            // 5,000 ms, then 5 seconds, shown as 01:02:05.
            int hours = (int) (elapsedMillis / 3600000);
            elapsedMillis -= hours * 3600000;
            int minutes = (int) elapsedMillis / 60000;
            elapsedMillis -= minutes * 60000;
            int seconds = (int) elapsedMillis / 1000;
            if (hours > 0) {
                chronometer.setText(String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds));
            } else {
                chronometer.setText(String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds));
            }

        });
        // Each tap moves the distance label one mode on, from 1 trip to 2 total to 3 remaining
        // range and back to 1.
        distanceValue.setOnClickListener(v -> {
                    final TextView textView6 = findViewById(R.id.textView6);
                    // The single & evaluates both sides; the steps into modes 1 and 2 need a
                    // distance reading (not -1), while the step from 2 to 3 always happens, so
                    // without readings the label stays in its mode.
                    if ((_distance == 3) & (distance != -1)) {
                        _distance = 1;
                        textView6.setText(R.string.distance);
                        distanceValue.setText(String.format(Locale.ENGLISH, "%.0f", distance - distance_start));
                    } else if ((distance != -1) & _distance == 1) {
                        _distance = 2;
                        textView6.setText("TOTAL " + getString(R.string.distance));
                        distanceValue.setText(String.format(Locale.ENGLISH, "%.0f", distance));
                    } else if (_distance == 2) {
                        _distance = 3;
                        // distance_remain is only recomputed while mode 3 is displayed, so the
                        // first switch into it shows "-" or an older estimate until the next
                        // Battery_Remain report.
                        if (distance_remain != 0) {
                            textView6.setText("REMAINING RANGE");
                            distanceValue.setText(String.format(Locale.ENGLISH, "%.1f", distance_remain));
                        } else {
                            textView6.setText("REMAINING RANGE");
                            distanceValue.setText(String.format(Locale.ENGLISH, "-"));
                        }
                    }

                }
        );
        // Start chronometer
        final Button startButton = findViewById(R.id.startButton);
        final Button stopButton = findViewById(R.id.stopButton);
        startButton.setOnClickListener(v -> {
                    // A zero pause offset means a new session, since Stop sets it to 0. Averages
                    // and climb totals are cleared only then, when the clock starts, not at a Pause
                    // or after one.
                    if (pauseOffset == 0 & !running) {
                        avg_speed = new Average();
                        avg_cad = new Average();
                        avg_pulse = new Average();
                        avg_bikerpower = new Average();
                        diffAltitudeUp = 0;
                        diffAltitudeDown = 0;
                    }
                    // The same button starts and pauses; running and the button text tell which.
                    if (!running) {
                        // Moving the base back by the paused time makes the elapsed time continue
                        // where it stopped; after Stop pauseOffset is 0, so the clock restarts
                        // from zero.
                        chronometer.setBase(SystemClock.elapsedRealtime() - pauseOffset);
                        chronometer.start();
                        startButton.setText("Pause");
                        running = true;
                        // Calibration happens once, at the first Start with the altimeter on,
                        // aligning the barometric altitude to a reference and the pitch to the
                        // current mount angle.
                        if (!isCalibrated && isAltimeter) {
                            // A fetched elevation wins over the fixed setting. If no pressure
                            // reading has arrived yet, _altitude is 0 and the offset equals the
                            // reference itself.
                            if (refElevation != 0) {
                                diffAltitude = refElevation - _altitude;
                            } else {
                                diffAltitude = refAltitude - _altitude;
                            }
                            pitch_offset = mavgPitch.getMean();
                            isCalibrated = true;
                        }
                    } else {
                        // Pausing keeps the elapsed time in pauseOffset so the next Start resumes
                        // from it.
                        chronometer.stop();
                        pauseOffset = SystemClock.elapsedRealtime() - chronometer.getBase();
                        startButton.setText("Start");
                        running = false;
                    }
                }
        );
        // Stop resets the clock and the session markers but not the averages or climb totals,
        // which stay on screen until the next Start clears them; calibration is kept.
        stopButton.setOnClickListener(v -> {
                    chronometer.stop();
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.setText(R.string.default_time);
                    distanceValue.setText("0");
                    startButton.setText("Start");
                    pauseOffset = 0;
                    // distance_start 0 lets the next distance broadcast latch a new trip start,
                    // and battery_start -1 restarts the consumption estimate from that point.
                    distance_start = 0;
                    battery_start = -1;
                    running = false;
                    // Jump numbering in the snackbar restarts at 1.
                    jumpCounter = 0;
                }
        );

        final ImageButton myPref = findViewById(R.id.Prefs);

        myPref.setOnClickListener(
                v -> {
                    // The request code makes onActivityResult reread preferences when the settings
                    // screen returns.
                    Intent myPreferencesIntent = new Intent(this, SettingsActivity.class);
                    startActivityForResult(myPreferencesIntent, RQ_SETTINGS);
                }
        );

        // Receivers registered here stay active for the life of the activity and are unregistered
        // in onDestroy. A change of location mode re-runs the permission path.
        registerReceiver(locationServiceStateReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
        // The data receivers are not exported, so only broadcasts sent from within this app reach
        // them.
        ContextCompat.registerReceiver(this, temperatureDataReceiver, new IntentFilter("blessed.measurement.temperature"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, heartRateDataReceiver, new IntentFilter("blessed.measurement.heartrate"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, ebikeDataReceiver, new IntentFilter("blessed.measurement.bike"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, AXSDataReceiver, new IntentFilter("blessed.measurement.axs"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Any of these sensors is null on a device without it; every register and unregister call
        // checks for that.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mPressure = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        mTemperature = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        mAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mRotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        final WindowManager mWindowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        // The display rotation decides how the rotation matrix is remapped in onSensorChanged.
        mDisplay = mWindowManager.getDefaultDisplay();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // The altimeter setting is needed here and at the first resume, before updatePrefSettings
        // reads the rest; without a barometer it stays off, as there.
        isAltimeter = mPressure != null & PreferenceManager.getDefaultSharedPreferences(this).getBoolean("switch_preference_4", false);

        // An initial elevation lookup from the last known location, so a reference can exist
        // before the periodic updates started in onResume.
        if (isAltimeter & areLocationServicesEnabled()) {
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, location -> {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            // The coordinates are joined as "latitude,longitude", the form
                            // fetchElevation appends after ?locations=.
                            new fetchElevation().execute(location.getLatitude() + "," + location.getLongitude());
                        }
                    });
        }
        // Defaults to on; a saved instance state can override it right after.
        requestingLocationUpdates = true;
        updateValuesFromBundle(savedInstanceState);
        // Each location update, started in onResume, triggers a fresh elevation lookup, and a
        // successful one re-bases diffAltitude (see onPostExecute).
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult != null) {
                    new fetchElevation().execute(locationResult.getLastLocation().getLatitude() + "," + locationResult.getLastLocation().getLongitude());
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getBluetoothManager throws if the service is missing.
        final BluetoothManager bluetoothManager = getBluetoothManager();
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // Without Bluetooth hardware no permissions are requested and BluetoothHandler is not
        // created on this path.
        if (bluetoothAdapter != null) {
            // When Bluetooth is off the system prompt is shown and permissions are not checked
            // now; onActivityResult only handles RQ_SETTINGS, so the check happens at the resume
            // that follows the prompt.
            if (!isBluetoothEnabled()) {
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                checkPermissions();
            }
        } else {
            Timber.e("This device has no Bluetooth hardware");
        }
        // Periodic location serves only the elevation reference, so it is requested only with the
        // altimeter on and location services enabled.
        if ((requestingLocationUpdates & isAltimeter & areLocationServicesEnabled())) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            LocationRequest locationRequest = LocationRequest.create();
            // 1800000 ms, one update every 30 minutes, at high accuracy.
            locationRequest.setInterval(1800000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);

            SettingsClient client = LocationServices.getSettingsClient(this);
            // Updates are requested only if the location settings check succeeds; otherwise
            // nothing is requested and the last fetched reference stays.
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

            task.addOnSuccessListener(this, locationSettingsResponse -> {

                // The main looper delivers the callback on the UI thread, where it starts an
                // elevation fetch.
                mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            });
        }

        // 3000 and 200 are sampling periods in microseconds; accelerometer and pressure are
        // registered in updatePrefSettings, which runs next.
        if (mTemperature != null)
            sensorManager.registerListener(this, mTemperature, 3000);
        if (mRotationVectorSensor != null)
            sensorManager.registerListener(this, mRotationVectorSensor, 200);
        // Preferences are reread at every resume, so changes take effect without recreating the
        // activity.
        updatePrefSettings();
    }

    /**
     * Returns false both for a missing adapter and for one that is switched off.
     */
    private boolean isBluetoothEnabled() {
        final BluetoothManager bluetoothManager = getBluetoothManager();
        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) return false;
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Fails with a NullPointerException carrying the given message when the system service is
     * unavailable.
     */
    private BluetoothManager getBluetoothManager() {
        return Objects.requireNonNull((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE), "cannot get BluetoothManager");
    }

    /**
     * Requests only the permissions still missing, and the answer arrives in
     * onRequestPermissionsResult; with none missing it moves on to permissionsGranted at once.
     */
    private void checkPermissions() {
        final String[] missingPermissions = getMissingPermissions(getRequiredPermissions());
        if (missingPermissions.length > 0) {
            requestPermissions(missingPermissions, ACCESS_LOCATION_REQUEST);
        } else {
            permissionsGranted();
        }
    }

    private String[] getMissingPermissions(final String[] requiredPermissions) {
        final List<String> missingPermissions = new ArrayList<>();
        for (final String requiredPermission : requiredPermissions) {
            // Checked against the application context; an empty result means everything is
            // granted.
            if (getApplicationContext().checkSelfPermission(requiredPermission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(requiredPermission);
            }
        }
        return missingPermissions.toArray(new String[0]);
    }

    /**
     * At level S and above, with a target of S or more, the Bluetooth scan and connect permissions
     * plus fine location are needed; at Q and above fine location; below that coarse location.
     */
    private String[] getRequiredPermissions() {
        final int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && targetSdkVersion >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && targetSdkVersion >= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else {
            return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};
        }
    }

    /**
     * Leaving the screen acts like pressing Pause, so the clock doesn't run in the background, and
     * every sensor and location listener registered in onResume or updatePrefSettings is removed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (running) {
            chronometer.stop();
            pauseOffset = SystemClock.elapsedRealtime() - chronometer.getBase();
            final Button startButton = findViewById(R.id.startButton);
            startButton.setText("Start");
            running = false;
        }
        mFusedLocationClient.removeLocationUpdates(locationCallback);
        if (mAccelerometer != null)
            sensorManager.unregisterListener(this, mAccelerometer);
        if (mTemperature != null)
            sensorManager.unregisterListener(this, mTemperature);
        if (mPressure != null)
            sensorManager.unregisterListener(this, mPressure);
        if (mRotationVectorSensor != null)
            sensorManager.unregisterListener(this, mRotationVectorSensor);
    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Keeps the location-updates flag across recreation; updateValuesFromBundle reads it back
        // in onCreate.
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, requestingLocationUpdates);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

    }
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // Overrides the default only when the key was saved.
        if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
            requestingLocationUpdates = savedInstanceState.getBoolean(REQUESTING_LOCATION_UPDATES_KEY);
        }
    }

    /**
     * Before the receivers go, each device that reported a battery below 25 % gets a toast.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ((ladezustand_levo != -1) && (ladezustand_levo < 25)) {
            Toast.makeText(this, "Low bike battery: " + ladezustand_levo, Toast.LENGTH_LONG).show();
        }
        if ((ladezustand_hrs != -1) && (ladezustand_hrs < 25)) {
            Toast.makeText(this, "Low HRS battery: " +  ladezustand_hrs  + "%", Toast.LENGTH_LONG).show();
        }
        if ((ladezustand_axs01 != -1) && (ladezustand_axs01 < 25) ) {
            Toast.makeText(this, "Low AXS X01 battery: " +  ladezustand_axs01  + "%", Toast.LENGTH_LONG).show();
        }
        if ((ladezustand_axsReverB != -1) && (ladezustand_axsReverB < 25)) {
            Toast.makeText(this, "Low AXS Reverb battery: " +   ladezustand_axsReverB  + "%", Toast.LENGTH_LONG).show();
        }
        // Matches the five registrations in onCreate.
        unregisterReceiver(locationServiceStateReceiver);
        unregisterReceiver(temperatureDataReceiver);
        unregisterReceiver(heartRateDataReceiver);
        unregisterReceiver(ebikeDataReceiver);
        unregisterReceiver(AXSDataReceiver);
    }

    /**
     * _nextFlag is cleared when the accelerometer block starts and set again at its end, so a
     * re-entry while it runs is skipped; _startFlag arms airtime detection once a sample passes
     * the threshold and is cleared by each reset.
     */
    boolean _nextFlag = true;
    boolean _startFlag;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Jump detection runs only for accelerometer events with the beta option on. It keeps a
        // sliding window and watches the z axis: a strong push arms it, a falling dip below zero
        // starts the airtime, a rise above sensitivity ends it, and a landing peak and dip within
        // abstand confirm a jump.
        if (event.sensor == mAccelerometer & isBeta & _nextFlag) {
            _nextFlag = false;
            // Each sample holds x, y and z acceleration in m/s² and the event time in nanoseconds.
            AccelerationData accelerationData = new AccelerationData(event.values.clone(), event.timestamp);
            // Sliding window: once windowSize samples are held, the oldest goes before the new one
            // is added.
            if (queue.size() >= windowSize) queue.removeFirst();
            if (queue.isEmpty()) queue.add(accelerationData);
            else if (!(queue.getLast().equals(accelerationData))) queue.add(accelerationData);
            // Three slopes need four samples, so nothing is judged until the window holds more
            // than three.
            int s = queue.size();
            if (s > 3) {
                // Slopes of z between neighbouring samples, in m/s² per nanosecond; only their
                // signs matter. ableitung_0 ends at sample s-3 and ableitung_2 at s-1, so s-3
                // counts as a dip when ableitung_0 is negative and ableitung_2 positive, and as a
                // peak the other way round.
                double ableitung_0 = (queue.get(s - 3).accel[2] - queue.get(s - 4).accel[2]) / (queue.get(s - 3).timestamp - queue.get(s - 4).timestamp);
                double ableitung_1 = (queue.get(s - 2).accel[2] - queue.get(s - 3).accel[2]) / (queue.get(s - 2).timestamp - queue.get(s - 3).timestamp);
                double ableitung_2 = (queue.get(s - 1).accel[2] - queue.get(s - 2).accel[2]) / (queue.get(s - 1).timestamp - queue.get(s - 2).timestamp);
                // Arming: with a threshold of 0 or more, z must exceed threshold times g, with the
                // default 2.0 about 19.6 m/s²; with a negative threshold z must drop below it.
                // Once armed the flag stays until a reset.
                if ((!_startFlag & threshold >= 0) ? accelerationData.accel[2] > SensorManager.GRAVITY_EARTH * threshold : accelerationData.accel[2] < SensorManager.GRAVITY_EARTH * threshold) {
                    _startFlag = true;
                }
                // Airtime starts at the first falling sample with negative z after arming, and
                // only while no airtime end is set.
                if (timeStart.timestamp == -1 & ableitung_0 < 0 & queue.get(s - 3).accel[2] < 0 & timeStop.timestamp == -1 & _startFlag) {
                    timeStart = queue.get(s - 3);
                }
                // During the airtime the deepest local dip below zero is kept as accelAirMin,
                // which the graph shows.
                if (ableitung_0 < 0 & ableitung_2 > 0 & queue.get(s - 3).accel[2] < 0 & timeStart.timestamp != -1 & timeStop.timestamp == -1) {
                    if (queue.get(s - 3).accel[2] < accelAirMin.accel[2]) accelAirMin = queue.get(s - 3);
                }
                // Airtime ends at the first rising sample with z above sensitivity (default 1.0
                // m/s²).
                if (ableitung_1 > 0 & queue.get(s - 2).accel[2] > sensitivity & timeStart.timestamp != -1 & timeStop.timestamp == -1) {
                    timeStop = queue.get(s - 2);
                    // airtime must exceed 100 ms, otherwise it was ground contact
                    if (timeStop.timestamp - timeStart.timestamp > 100 * 1000 * 1000) {
                        // An accepted airtime keeps the longest span seen in this cycle and resets
                        // the landing extremes to z 0 with timestamp 0, so they are searched
                        // afresh after this stop.
                        time = Math.max(time, timeStop.timestamp - timeStart.timestamp); // set Airtime
                        accelMax = new AccelerationData(new float[]{0.0f, 0.0f, 0.0f}, 0);
                        accelMin = new AccelerationData(new float[]{0.0f, 0.0f, 0.0f}, 0);
                    } else {
                        // Under 100 ms everything is cleared and detection has to be armed again.
                        timeStart = new AccelerationData(new float[]{0.0f, 0.0f, 0.0f}, -1);
                        timeStop = new AccelerationData(new float[]{0.0f, 0.0f, 0.0f}, -1);
                        time = 0;
                        _startFlag = false;
                        accelAirMin = new AccelerationData(new float[]{0.0f, 0.0f, 0.0f}, -1);
                    }
                }
                // Landing peak: the highest local maximum above 2 g within abstand after the
                // airtime end.
                if (timeStart.timestamp != -1 & timeStop.timestamp != -1 & ableitung_0 > 0 & ableitung_2 < 0 & queue.get(s - 3).accel[2] > 2 * SensorManager.GRAVITY_EARTH & queue.getLast().timestamp - timeStop.timestamp <= abstand) {
                    if (queue.get(s - 3).accel[2] > accelMax.accel[2]) accelMax = queue.get(s - 3); // set Airtime Acceleration MAX
                }
                // Landing dip: the lowest local minimum below zero within abstand after the
                // airtime end.
                if (ableitung_0 < 0 & timeStart.timestamp != -1 & timeStop.timestamp != -1 & ableitung_2 > 0 & queue.get(s - 3).accel[2] < 0 & queue.getLast().timestamp - timeStop.timestamp <= abstand) {
                    if (queue.get(s - 3).accel[2] < accelMin.accel[2]) accelMin = queue.get(s - 3); // set Airtime Acceleration Min
                }
                // Calculate Values for compare and display
                double airTime = time / 1E9;
                // Airtime in seconds from the nanosecond span, scaled by 0.761; the scaled value
                // drives every check, the height and the display. The height is then g·t²/8, for
                // 0.5 s about 0.31 m.
                double airTimeFix = airTime * 0.761;
                // free-fall height from half the airtime: g/2 * (t/2)^2
                fallHoehe = airTimeFix * airTimeFix * (SensorManager.GRAVITY_EARTH / 8);
                // JUMP!!!! Flag
                if ((airTimeFix > 0.2 & airTimeFix < 1.8 & accelMax.timestamp < accelMin.timestamp & timeStop.timestamp <= accelMax.timestamp) & ((accelMax.timestamp - timeStop.timestamp) < abstand) & queue.getLast().timestamp - timeStop.timestamp > 1.5 * abstand & (accelMax.accel[2] / Math.abs(accelMin.accel[2])) > minmax) {
                    // Reached when the scaled airtime lies between 0.2 and 1.8 s, the peak follows
                    // the airtime end within abstand, the dip follows the peak, more than
                    // 1.5·abstand has passed since the end, and peak over |dip| beats minmax
                    // (default 1.75). The reset below shares the timing condition and runs in the
                    // same call, so each jump counts once.
                    jumpCounter++;
                    // The snackbar shows the jump number and the estimated height in meters.
                    mySnackbar(findViewById(android.R.id.content), String.format(Locale.ENGLISH, "%d. " + getString(R.string.title_jump) + " %.2fm", jumpCounter, fallHoehe), Snackbar.LENGTH_LONG);
                }
                //LaunchGraph
                if (airTimeFix > 0.2 & timeStart.timestamp < timeStop.timestamp & timeStop.timestamp <= accelMax.timestamp & accelMax.timestamp < accelMin.timestamp & ((accelMax.timestamp - timeStop.timestamp) < abstand) & queue.getLast().timestamp - timeStop.timestamp > 1.5 * abstand & isAccelerationData & getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    // The graph uses the same timing conditions, without the upper airtime limit
                    // or the peak-to-dip ratio, and only in portrait with check_box_2 on; it plots
                    // a copy of the window taken at this moment.
                    List<AccelerationData> queueCopy = new ArrayList<>(queue);
                    GraphView graph = findViewById(R.id.idGraphView);
                    graph.removeAllSeries();
                    graph.setVisibility(View.VISIBLE);
                    // Title: jump number, scaled airtime, peak in g and the peak-to-dip ratio.
                    graph.setTitle(String.format(Locale.ENGLISH, "Jump %d. Airtime %.2f sec, Max-G %.1f, G-Ratio %.2f", jumpCounter, airTimeFix, accelMax.accel[2] / SensorManager.GRAVITY_EARTH, Math.abs(accelMax.accel[2] / accelMin.accel[2])));
                    // Graph Max
                    PointsGraphSeries maxSeries = new PointsGraphSeries<>(new DataPoint[]{  // an x,y data point
                            new DataPoint(accelMax.timestamp, accelMax.accel[2])
                    });
                    maxSeries.setColor(Color.RED);
                    maxSeries.setSize(15f);
                    graph.addSeries(maxSeries);
                    maxSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
                        @Override
                        public void onTap(Series series, DataPointInterface dataPoint) {
                            Toast.makeText(graph.getContext(), String.format(Locale.ENGLISH, "Max: %.2f", dataPoint.getY()), Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Graph Min
                    PointsGraphSeries minSeries = new PointsGraphSeries<>(new DataPoint[]{  // an x,y data point
                            new DataPoint(accelAirMin.timestamp, accelAirMin.accel[2]),
                            new DataPoint(accelMin.timestamp, accelMin.accel[2])
                    });
                    minSeries.setColor(Color.YELLOW);
                    minSeries.setSize(15f);
                    graph.addSeries(minSeries);
                    minSeries.setOnDataPointTapListener(new OnDataPointTapListener() {
                        @Override
                        public void onTap(Series series, DataPointInterface dataPoint) {

                            Toast.makeText(graph.getContext(), String.format(Locale.ENGLISH, "Min: %.2f", dataPoint.getY()), Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Data Start+Stop Airtime
                    PointsGraphSeries airtimeSeries = new PointsGraphSeries<>(new DataPoint[]{
                            new DataPoint(timeStart.timestamp, timeStart.accel[2]),
                            new DataPoint(timeStop.timestamp, timeStop.accel[2]),
                            new DataPoint(timeStop.timestamp + abstand, timeStop.accel[2]),
                    });
                    airtimeSeries.setColor(Color.CYAN);
                    airtimeSeries.setSize(15f);
                    graph.addSeries(airtimeSeries);
                    ArrayList<LineGraphSeries> dataGraphSerie;
                    dataGraphSerie = new ArrayList<>(3);
                    dataGraphSerie.add(new LineGraphSeries());
                    dataGraphSerie.add(new LineGraphSeries());
                    dataGraphSerie.add(new LineGraphSeries());
                    dataGraphSerie.add(new LineGraphSeries());
                    // Lines for x, y and z, skipping the first sample and the last two; the
                    // maximum point count is the window size, and only the z series scrolls to its
                    // end.
                    for (int i = 1; i < queueCopy.size() - 2; i++) {
                        dataGraphSerie.get(0).appendData(new DataPoint(queueCopy.get(i).timestamp, queueCopy.get(i).accel[0]), false, queueCopy.size());
                        dataGraphSerie.get(1).appendData(new DataPoint(queueCopy.get(i).timestamp, queueCopy.get(i).accel[1]), false, queueCopy.size());
                        dataGraphSerie.get(2).appendData(new DataPoint(queueCopy.get(i).timestamp, queueCopy.get(i).accel[2]), true, queueCopy.size());
                    }
                    dataGraphSerie.get(0).setColor(Color.GREEN);
                    graph.addSeries(dataGraphSerie.get(0));
                    dataGraphSerie.get(1).setColor(Color.BLUE);
                    graph.addSeries(dataGraphSerie.get(1));
                    dataGraphSerie.get(2).setColor(Color.YELLOW);
                    graph.addSeries(dataGraphSerie.get(2));
                    dataGraphSerie.get(2).setOnDataPointTapListener(new OnDataPointTapListener() {
                        @SuppressLint("DefaultLocale")
                        @Override
                        public void onTap(Series series, DataPointInterface dataPoint) {
                            Toast.makeText(graph.getContext(), String.format(Locale.ENGLISH, "Acceleration: %.2f", dataPoint.getY()), Toast.LENGTH_SHORT).show();

                        }
                    });
                    // After the series are added, the axes are fixed to the full data range, with
                    // vertical zoom allowed and time labels hidden.
                    graph.getViewport().setScalableY(true);
                    graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
                    graph.getViewport().scrollToEnd();
                    graph.getViewport().calcCompleteRange();
                    graph.getViewport().setXAxisBoundsManual(true);
                    graph.getViewport().setYAxisBoundsManual(true);
                    graph.getViewport().setMinX(graph.getViewport().getMinX(true));
                    graph.getViewport().setMaxX(graph.getViewport().getMaxX(true));
                    graph.getViewport().setMinY(graph.getViewport().getMinY(true));
                    graph.getViewport().setMaxY(graph.getViewport().getMaxY(true));
                }
                // RESET and prepare for next Jump
                if (timeStart.timestamp != -1 & timeStop.timestamp != -1 & queue.getLast().timestamp - timeStop.timestamp > 1.5 * abstand) {
                    // Once 1.5·abstand has passed after an airtime end, every marker goes back to
                    // unset and detection must be armed again, whether or not a jump was counted.
                    timeStart = new AccelerationData(new float[]{0.0f, 0.0f, 0.0f}, -1);
                    timeStop = new AccelerationData(new float[]{0.0f, 0.0f, 0.0f}, -1);
                    time = 0;
                    accelMax = new AccelerationData(new float[]{0.0f, 0.0f, 0.0f}, -1);
                    accelMin = new AccelerationData(new float[]{0.0f, 0.0f, 0.0f}, -1);
                    accelAirMin = new AccelerationData(new float[]{0.0f, 0.0f, 0.0f}, -1);
                    _startFlag = false;
                }
            }
            // Reopens the block for the next sample.
            _nextFlag = true;
        }
        // Temperature shares the pitch caption and value; whichever event writes last decides what
        // is shown.
        if (event.sensor == mTemperature) {
            TextView sensorName = findViewById(R.id.textView8);
            sensorName.setText("TEMPERATURE");
            sensorValue.setText(String.format(Locale.ENGLISH, "%.0f\u00B0C", event.values[0]));
        }
        if (event.sensor == mPressure) {
            // Altitude from pressure in hPa against the standard sea-level pressure constant;
            // diffAltitude then shifts it onto the reference.
            _altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, event.values[0]);
            // Before calibration only _altitude is kept, which Start and onPostExecute use to
            // compute the offset.
            if (isCalibrated) {
                altitude = _altitude + diffAltitude;
                mavgAltitude.addData(altitude);
                altiValue.setText(String.format(Locale.ENGLISH, "%.0f", mavgAltitude.getMean()));
                // The pitch label's value is refreshed here at the pressure rate, following the
                // _sensor toggle.
                if (_sensor) sensorValue.setText(String.format(Locale.ENGLISH, "\u2B08 %.0fm \n\u2B0A %.0fm", diffAltitudeUp, diffAltitudeDown));
                else {
                    if ((inclinationPercent > 2 || inclinationPercent < -2) && (avg_speed.getLast() > 3))
                        sensorValue.setText(String.format(Locale.ENGLISH, "%.0f\u00B0 \n%.0f%%", mavgPitch.getMean(), inclinationPercent));
                    else sensorValue.setText(String.format(Locale.ENGLISH, "%.0f\u00B0", mavgPitch.getMean()));

                }
            }
        }
        // Pitch comes from the rotation vector: a rotation matrix, remapped for the screen
        // rotation, then orientation angles.
        if (event.sensor == mRotationVectorSensor) {
            mRotationVectorSensorData = event.values.clone();
            float[] mRotationMatrixFromVector = new float[9];
            SensorManager.getRotationMatrixFromVector(mRotationMatrixFromVector, mRotationVectorSensorData);
            float[] mRotationMatrix = new float[9];
            // The remap keeps pitch measured along the screen's own axes however the display is
            // turned.
            switch (mDisplay.getRotation()) {
                case Surface.ROTATION_0:
                    mRotationMatrix = mRotationMatrixFromVector.clone();
                    break;
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(mRotationMatrixFromVector, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mRotationMatrix);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(mRotationMatrixFromVector, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, mRotationMatrix);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(mRotationMatrixFromVector, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, mRotationMatrix);
                    break;
            }

            float[] orientation = new float[3];
            SensorManager.getOrientation(mRotationMatrix, orientation);
            double pitch = orientation[1];
            // orientation[1] is in radians.
            if (Math.abs(pitch) < VALUE_DRIFT) {
                pitch = 0;
            }
            // Example: orientation[1] of -0.2 rad becomes 0.2, then 11.46 degrees; with a
            // pitch_offset of 1.46 the stored sample is 10.0.
            double _pitch = pitch * -1;
            _pitch = Math.toDegrees(_pitch);
            _pitch = _pitch - pitch_offset;
            // MovingAverage accepts at most one sample per 200 ms, so a fast sensor feeds it about
            // five per second.
            mavgPitch.addData(_pitch);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Looks up ground elevation off the UI thread and turns it into the altitude reference on the
     * UI thread. Each run is a new instance, started from onCreate's last location and from every
     * location update.
     */
    @SuppressLint("StaticFieldLeak")
    public class fetchElevation extends AsyncTask<String, Void, JSONObject> {

        /**
         * Takes "latitude,longitude" as the only parameter, sends a GET to the base URL from
         * elevation_url with it as the locations query, and returns the parsed JSON, or null on
         * any failure.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            // REST request to OpenTopoData, at the base URL that the setting elevation_url gives
            String REQUEST_URI = PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                    .getString("elevation_url", "https://api.opentopodata.org/v1/eudem25m") + "?locations=" + params[0];
            BufferedReader in = null;
            try {
                // Any exception, from the URL, the network or JSON parsing, is logged and leads to
                // null.
                URL url = new URL(REQUEST_URI);
                URLConnection conn = url.openConnection();
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                StringBuffer buffer = new StringBuffer();

                while ((line = in.readLine()) != null) {
                    buffer.append(line);
                }
                // The whole body, read line by line without separators, is parsed as one JSON
                // object.
                return new JSONObject(buffer.toString());
            } catch (Exception e) {
                Timber.e(e, "fetchElevation");
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
            // Reached only after an exception, once the reader has been closed.
            return null;
        }

        /**
         * Runs on the UI thread; a null response changes nothing.
         */
        @Override
        protected void onPostExecute(JSONObject response) {
            if (response != null) {
                try {
                    Timber.e("Success: %s", response.getString("results"));

                    JSONArray results = response.getJSONArray("results");
                    // The first entry of "results" supplies the elevation; a missing or empty
                    // array raises JSONException, which is logged and leaves the reference
                    // unchanged.
                    double elevation0 = results.getJSONObject(0).getDouble("elevation");
                    refElevation = (float) elevation0;
                    // _altitude stays 0 until the barometer reports; then only refElevation is
                    // stored and Start derives the offset later. Otherwise the offset is replaced
                    // at once, even mid-session.
                    if (_altitude != 0) diffAltitude = refElevation - _altitude;

                } catch (JSONException e) {
                    Timber.e(e,"Failure");
                }
            }
        }


    }

    /**
     * Below level S scanning needs location services, so the handler is created only after
     * checkLocationServices passes; at S and above it is created right away.
     */
    private void permissionsGranted() {
        final int targetSdkVersion = getApplicationInfo().targetSdkVersion;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && targetSdkVersion < Build.VERSION_CODES.S) {
            if (checkLocationServices()) {
                initBluetoothHandler();
            }
        } else {
            initBluetoothHandler();
        }
    }

    /**
     * From level P the overall location switch is read; below that location counts as on when
     * either the GPS or the network provider is enabled.
     */
    private boolean areLocationServicesEnabled() {
        final LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            Timber.e("could not get location manager");
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        } else {
            final boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            final boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            return isGpsEnabled || isNetworkEnabled;
        }
    }

    /**
     * Returns false and shows a dialog leading to the location settings when services are off; the
     * handler is then created only by a later pass, such as the mode-change receiver calling
     * checkPermissions.
     */
    private boolean checkLocationServices() {
        if (!areLocationServicesEnabled()) {
            new AlertDialog.Builder(this)
                    .setTitle("Location services are not enabled")
                    .setMessage("Scanning for Bluetooth peripherals requires locations services to be enabled.")
                    .setPositiveButton("Enable", (dialogInterface, i) -> {
                        // Show location settings when the user acknowledges the alert dialog
                        dialogInterface.cancel();
                        final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    })
                    .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                    .create()
                    .show();
            return false;
        }
        return true;
    }

    /**
     * One denied permission is enough to show a Retry dialog that starts the check again; only
     * when none is denied does it go on. An empty result array skips the loop and goes straight to
     * permissionsGranted.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (final int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle("Permission is required for scanning Bluetooth peripherals")
                        .setMessage("Please grant permissions")
                        .setPositiveButton("Retry", (dialog, which) -> {
                            dialog.cancel();
                            checkPermissions();
                        });
                builder.create().show();
                return;
            }
        }
        permissionsGranted();
    }

    /**
     * Only the settings screen's return is handled, by rereading preferences.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (RQ_SETTINGS == requestCode) {
            updatePrefSettings();
        }
    }

    /**
     * Stores the assist level name in its own preference file and redraws the labels;
     * ebikeDataReceiver calls it whenever an ASSISTLEVEL value arrives.
     */
    public void setAssitsLevel(String assitsLevel) {
        SharedPreferences assistLevelPreferences = getSharedPreferences("ASSISTLEVEL", MODE_PRIVATE);
        SharedPreferences.Editor editor = assistLevelPreferences.edit();
        editor.putString("ASSISTLEVEL", assitsLevel);
        editor.apply();
        AssitLevelUI();
    }

    /**
     * Reads the stored name back ("-" when none) into themeName, shows it if the top label is in
     * name mode, bolds the captions and buttons, and colours the captions by level.
     */
    private void AssitLevelUI() {
        sharedPreferences = getSharedPreferences("ASSISTLEVEL", MODE_PRIVATE);
        themeName = sharedPreferences.getString("ASSISTLEVEL", "-");
        themeSet.setTypeface(themeSet.getTypeface(), Typeface.NORMAL);
        if (_themeSet) themeSet.setText(String.format(Locale.ENGLISH, themeName));
        final TextView textView1 = findViewById(R.id.textView1);
        textView1.setTypeface(textView1.getTypeface(), Typeface.BOLD);
        final TextView textView2 = findViewById(R.id.textView2);
        // Captions 2 to 8 take textView1's typeface, bolded.
        textView2.setTypeface(textView1.getTypeface(), Typeface.BOLD);
        final TextView textView3 = findViewById(R.id.textView3);
        textView3.setTypeface(textView1.getTypeface(), Typeface.BOLD);
        final TextView textView4 = findViewById(R.id.textView4);
        textView4.setTypeface(textView1.getTypeface(), Typeface.BOLD);
        final TextView textView5 = findViewById(R.id.textView5);
        textView5.setTypeface(textView1.getTypeface(), Typeface.BOLD);
        final TextView textView6 = findViewById(R.id.textView6);
        textView6.setTypeface(textView1.getTypeface(), Typeface.BOLD);
        final TextView textView7 = findViewById(R.id.textView7);
        textView7.setTypeface(textView1.getTypeface(), Typeface.BOLD);
        final TextView textView8 = findViewById(R.id.textView8);
        textView8.setTypeface(textView1.getTypeface(), Typeface.BOLD);

        final Button startButton = findViewById(R.id.startButton);
        final Button stopButton = findViewById(R.id.stopButton);
        startButton.setTextColor(getResources().getColor(R.color.textColorSecondary));
        startButton.setTypeface(startButton.getTypeface(), Typeface.BOLD);
        stopButton.setTextColor(getResources().getColor(R.color.textColorSecondary));
        stopButton.setTypeface(stopButton.getTypeface(), Typeface.BOLD);

        // Names compare without case: Eco, Trail and Turbo each get their own colour, anything
        // else, including "-" and Smart, the default.
        if (themeName.equalsIgnoreCase("Eco")) {
            themeSet.setTextColor(getResources().getColor(R.color.textColorPrimary1));
            textView1.setTextColor(getResources().getColor(R.color.textColorPrimary1));
            textView2.setTextColor(getResources().getColor(R.color.textColorPrimary1));
            textView3.setTextColor(getResources().getColor(R.color.textColorPrimary1));
            textView4.setTextColor(getResources().getColor(R.color.textColorPrimary1));
            textView5.setTextColor(getResources().getColor(R.color.textColorPrimary1));
            textView6.setTextColor(getResources().getColor(R.color.textColorPrimary1));
            textView7.setTextColor(getResources().getColor(R.color.textColorPrimary1));
            textView8.setTextColor(getResources().getColor(R.color.textColorPrimary1));
        } else if (themeName.equalsIgnoreCase("Trail")) {
            themeSet.setTextColor(getResources().getColor(R.color.textColorPrimary2));
            textView1.setTextColor(getResources().getColor(R.color.textColorPrimary2));
            textView2.setTextColor(getResources().getColor(R.color.textColorPrimary2));
            textView3.setTextColor(getResources().getColor(R.color.textColorPrimary2));
            textView4.setTextColor(getResources().getColor(R.color.textColorPrimary2));
            textView5.setTextColor(getResources().getColor(R.color.textColorPrimary2));
            textView6.setTextColor(getResources().getColor(R.color.textColorPrimary2));
            textView7.setTextColor(getResources().getColor(R.color.textColorPrimary2));
            textView8.setTextColor(getResources().getColor(R.color.textColorPrimary2));
        } else if (themeName.equalsIgnoreCase("Turbo")) {
            themeSet.setTextColor(getResources().getColor(R.color.textColorPrimary3));
            textView1.setTextColor(getResources().getColor(R.color.textColorPrimary3));
            textView2.setTextColor(getResources().getColor(R.color.textColorPrimary3));
            textView3.setTextColor(getResources().getColor(R.color.textColorPrimary3));
            textView4.setTextColor(getResources().getColor(R.color.textColorPrimary3));
            textView5.setTextColor(getResources().getColor(R.color.textColorPrimary3));
            textView6.setTextColor(getResources().getColor(R.color.textColorPrimary3));
            textView7.setTextColor(getResources().getColor(R.color.textColorPrimary3));
            textView8.setTextColor(getResources().getColor(R.color.textColorPrimary3));
        } else {
            themeSet.setTextColor(getResources().getColor(R.color.textColorPrimary));
            textView1.setTextColor(getResources().getColor(R.color.textColorPrimary));
            textView2.setTextColor(getResources().getColor(R.color.textColorPrimary));
            textView3.setTextColor(getResources().getColor(R.color.textColorPrimary));
            textView4.setTextColor(getResources().getColor(R.color.textColorPrimary));
            textView5.setTextColor(getResources().getColor(R.color.textColorPrimary));
            textView6.setTextColor(getResources().getColor(R.color.textColorPrimary));
            textView7.setTextColor(getResources().getColor(R.color.textColorPrimary));
            textView8.setTextColor(getResources().getColor(R.color.textColorPrimary));

        }
    }

    /**
     * Looks up a peripheral by address in the central manager held by the BluetoothHandler
     * singleton.
     */
    private BluetoothPeripheral getPeripheral(String address) {
        BluetoothCentralManager central = BluetoothHandler.getInstance(getApplicationContext()).central;
        return central.getPeripheral(address);
    }

    private void initBluetoothHandler() {
        // Just create the BluetoothHandler
        BluetoothHandler.getInstance(getApplicationContext());
    }

    /**
     * Reads every setting, then applies them: sensors, jump parameters, device connections,
     * orientation, screen and night mode.
     */
    private void updatePrefSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean keepScreenOn = preferences.getBoolean("switch_preference_1", false);
        boolean nightMode = preferences.getBoolean("switch_preference_2", false);
        isCircumference = preferences.getBoolean("switch_preference_3", false);
        isAltimeter = preferences.getBoolean("switch_preference_4", false);
        boolean sensoractivator5 = preferences.getBoolean("switch_preference_5", false);
        // Defaults apply when a key is missing; on the first run after a version change these
        // values are written back at the end.
        radumfang_tire = preferences.getInt("seek_bar_1", 2362);
        int eco_cadence = preferences.getInt("seek_bar_3", 2255);
        refAltitude = preferences.getInt("seek_bar_2", 502);
        sensorSensitivity = preferences.getInt("seek_bar_4", 5);
        // A new pitch average on each call, so pitch smoothing restarts with every reread.
        mavgPitch = new MovingAverage(sensorSensitivity);
        isBeta = preferences.getBoolean("check_box_1", false);
        // The graph is hidden when the beta option is off, but only in portrait.
        if (!isBeta & getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            findViewById(R.id.idGraphView).setVisibility(View.GONE);
        isAccelerationData = preferences.getBoolean("check_box_2", false);
        // Sliders store integers: seek_bar_5 in tenths of g (20 gives 2.0), seek_bar_6 and
        // seek_bar_7 in hundredths (175 gives 1.75, 100 gives 1.0), seek_bar_8 in milliseconds
        // turned into nanoseconds (30 gives 3.0E7).
        threshold = preferences.getInt("seek_bar_5", 20) / 10.0f;
        minmax = preferences.getInt("seek_bar_6", 175) / 100.0f;
        sensitivity = preferences.getInt("seek_bar_7", 100) / 100.0f;
        abstand = preferences.getInt("seek_bar_8", 30) * 1E6;
        if (isBeta) {
            if (mAccelerometer != null) {
                sensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
                // getMinDelay is in microseconds, so 2E6 over it counts the samples in 2 s; a
                // minimum delay of 5000 µs gives 400.
                windowSize = (int) (2E6 / mAccelerometer.getMinDelay()); // number of samples covering 2 s
            }
        } else
            measurementValue.setVisibility(View.GONE);

        // Default used when text_1 is unset. Each of the four addresses is connected only when the
        // stored value differs from the static field, so rereads without changes don't reconnect.
        String bikeAddres = "00:00:5E:00:53:01";
        if (!preferences.getString("text_1", bikeAddres).equals(BIKE_ADDRESS)) {
            BIKE_ADDRESS = preferences.getString("text_1", bikeAddres);
            BluetoothHandler.connectDevice(getApplicationContext(), BIKE_ADDRESS);
        }

        String sramAddres = "00:00:5E:00:53:02";
        if (!preferences.getString("text_2", sramAddres).equals(SHIFT_ADDRESS)) {
            SHIFT_ADDRESS = preferences.getString("text_2", sramAddres);
            BluetoothHandler.connectDevice(getApplicationContext(), SHIFT_ADDRESS);
        }

        String hrsAddres = "00:00:5E:00:53:03";
        if (!preferences.getString("text_3", hrsAddres).equals(HRS_ADDRESS)) {
            HRS_ADDRESS = preferences.getString("text_3", hrsAddres);
            BluetoothHandler.connectDevice(getApplicationContext(), HRS_ADDRESS);
        }
        String reverbAddres = "00:00:5E:00:53:04";
        if (!preferences.getString("text_4", reverbAddres).equals(REVERB_ADDRESS)) {
            REVERB_ADDRESS = preferences.getString("text_4", reverbAddres);
            BluetoothHandler.connectDevice(getApplicationContext(), REVERB_ADDRESS);
        }

        // switch_preference_6 on selects landscape, off selects portrait, which the jump graph and
        // its hiding depend on.
        boolean isVertical = preferences.getBoolean("switch_preference_6",false);
        if (!isVertical) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (nightMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Without a barometer the altimeter setting is turned off, which also keeps later resumes
        // from requesting location.
        if (mPressure != null & isAltimeter) sensorManager.registerListener(this, mPressure, 500);
        else isAltimeter = false;
        try {
            // On the first run after the app version changes, every current value, including
            // defaults for missing keys, is written back so those keys become stored.
            if (!compareCurrentWithStoredVersionCode(this, preferences)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("switch_preference_1", keepScreenOn);
                editor.putBoolean("switch_preference_2", nightMode);
                editor.putBoolean("switch_preference_3", isCircumference);
                editor.putBoolean("switch_preference_4", isAltimeter);
                editor.putBoolean("switch_preference_5", sensoractivator5);
                editor.putBoolean("switch_preference_6", preferences.getBoolean("switch_preference_6",false));
                editor.putBoolean("check_box_1", isBeta);
                editor.putBoolean("check_box_2", isAccelerationData);
                editor.putInt("seek_bar_1", radumfang_tire);
                editor.putInt("seek_bar_2", refAltitude);
                editor.putInt("seek_bar_3", eco_cadence);
                editor.putInt("seek_bar_4", sensorSensitivity);
                editor.putInt("seek_bar_5", (int) (threshold * 10));
                editor.putInt("seek_bar_6", (int) (minmax * 100));
                editor.putInt("seek_bar_7", (int) (sensitivity * 100));
                editor.putInt("seek_bar_8", (int) (abstand / 1E6));
                editor.putString("text_1", BIKE_ADDRESS);
                editor.putString("text_2", SHIFT_ADDRESS);
                editor.putString("text_3", HRS_ADDRESS);
                editor.putString("text_4", REVERB_ADDRESS);
                editor.apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e,"updatePrefSettings()");
        }
    }

    /**
     * Returns true when the stored version code equals the installed one; otherwise stores the
     * installed code and returns false, as on the first run when nothing is stored (-1).
     */
    private static boolean compareCurrentWithStoredVersionCode(Context context,
                                                               SharedPreferences preferences) throws PackageManager.NameNotFoundException {
        final int CURRENT_VERSION_CODE =
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        int storedVersionCode = preferences.getInt("storedVersionCode", -1);
        if (storedVersionCode != CURRENT_VERSION_CODE) {
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("storedVersionCode", CURRENT_VERSION_CODE);
            editor.apply();
            return false;
        }
        return true;
    }

    /**
     * Same gating as checkPermissions and permissionsGranted, but it ends in a scan instead of
     * only creating the handler.
     */
    private void startBleScan() {
        final String[] missingPermissions = getMissingPermissions(getRequiredPermissions());
        if (missingPermissions.length > 0) {
            requestPermissions(missingPermissions, ACCESS_LOCATION_REQUEST);
        } else {
            final int targetSdkVersion = getApplicationInfo().targetSdkVersion;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && targetSdkVersion < Build.VERSION_CODES.S) {
                if (checkLocationServices()) {
                    initBleScan();
                }
            } else {
                initBleScan();
            }
        }
    }

    private void stopBleScan() {
        BluetoothHandler.stopScan(getApplicationContext());
    }

    private void initBleScan() {
        BluetoothHandler.startScan(getApplicationContext());
    }

    /**
     * Snackbar with large centred dark text on a light background; the size 28 is in scaled
     * pixels.
     */
    private void mySnackbar(View contextView, String message, int duration) {
        Snackbar snackbar = Snackbar.make(contextView, message, duration);
        final View snackbarView = snackbar.getView();
        TextView snackTxt = snackbarView.findViewById(com.google.android.material.R.id.snackbar_text);
        snackTxt.setTextColor(getResources().getColor(androidx.cardview.R.color.cardview_dark_background));
        snackTxt.setAllCaps(false);
        snackTxt.setTextSize(28.0f);
        snackTxt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        snackbarView.setBackgroundColor(getResources().getColor(androidx.cardview.R.color.cardview_light_background));
        snackbar.show();
    }

    /**
     * Handles bike broadcasts. One intent may carry several extras, and each is handled on its own
     * in the order below.
     */
    private final BroadcastReceiver ebikeDataReceiver = new BroadcastReceiver() {
        // Circumference reported by the bike, 0 until a Radumfang extra arrives; while 0 no
        // scaling is done.
        int radumfang_levo = 0;
        // Flat list of pairs, trip distance in meters then altitude, from the point of the last
        // grade calculation onwards.
        List<Double> elevationTuple = new ArrayList<>();

        @SuppressLint("DefaultLocale")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("Speed")) {
                double speed = intent.getDoubleExtra("Speed", 0.0f);
                // Example: 2362 over a reported 2300 scales 25.0 to about 25.67. Radumfang is read
                // further down, so a circumference in the same broadcast applies from the next
                // one.
                if (radumfang_levo != 0 && isCircumference) {
                    speed = speed * radumfang_tire / radumfang_levo;
                }
                // Every reading feeds the session average, whichever view the label shows.
                avg_speed.addData(speed);
                if (_avg_speed)
                    speedValue.setText(String.format(Locale.ENGLISH, "%.1f", avg_speed.getMean()));
                else speedValue.setText(String.format(Locale.ENGLISH, "%.1f", avg_speed.getLast()));
            }
            if (intent.hasExtra("Distance")) {
                // With correction on but no bike circumference yet, distance keeps its previous
                // value.
                if (radumfang_levo != 0 && isCircumference) {
                    distance = intent.getDoubleExtra("Distance", 0) * radumfang_tire / radumfang_levo;
                } else if (!isCircumference) {
                    distance = intent.getDoubleExtra("Distance", 0);
                }

                // The trip start is latched once, at the first distance reading, with or without
                // correction.
                if (distance_start == 0 & distance != -1) {
                    // A reading of exactly 0 leaves distance_start at 0, so the next non-zero
                    // reading becomes the trip start.
                    distance_start = distance;
                }
                if (_distance == 1 & distance != -1) {
                    distanceValue.setText(String.format(Locale.ENGLISH, "%.0f", (distance - distance_start)));
                }
                if (_distance == 2 & distance != -1) {
                    distanceValue.setText(String.format(Locale.ENGLISH, "%.0f", distance));
                }
                // Grade and climb tracking run only with a calibrated altimeter; each distance
                // reading appends its point.
                if (isCalibrated & isAltimeter) {
                    // pairs of (distance in m, altitude)
                    elevationTuple.add(1000 * (distance - distance_start));
                    elevationTuple.add(altitude);
                    // Compares each later point with the first; the first one more than 50 m
                    // further on yields a grade and a climb step, and the list restarts from the
                    // current point.
                    for (int i = 0; i < elevationTuple.size() - 2; i += 2) {
                        // height1 first holds the distance of the first point and is then reused
                        // for its altitude.
                        double height1 = elevationTuple.get(0);
                        double length = elevationTuple.get(i + 2);
                        if (length - height1 > 50) {
                            length = length - height1;
                            height1 = elevationTuple.get(1);
                            double height2 = elevationTuple.get(i + 3) - height1;
                            // The distance is taken along the slope, so the horizontal run comes
                            // from Pythagoras. Example: 100 m with a rise of 5 m gives 5 / √9975 ×
                            // 100, about 5.0 %.
                            inclinationPercent = (height2 / Math.sqrt(length * length - height2 * height2)) * 100;
                            // Rounded to 0.1 m; a step counts only beyond ±1.5 m while the latest
                            // speed is above 2. Example: 1.46 m rounds to 1.5 and is not counted.
                            height2 = (double) Math.round(height2 * 10) / 10;
                            if (height2 > 1.5 && avg_speed.getLast() > 2) {
                                diffAltitudeUp += height2;
                            } else if (height2 < -1.5 && avg_speed.getLast() > 2) {
                                diffAltitudeDown += height2;
                            }
                            // The current point becomes the new start.
                            elevationTuple.clear();
                            elevationTuple.add(1000 * (distance - distance_start));
                            elevationTuple.add(altitude);
                            break;
                        }
                    }
                }
            }
            if (intent.hasExtra("Cadence")) {
                double cadence = intent.getDoubleExtra("Cadence", 0.0f);
                avg_cad.addData(cadence);
                if (_avg_cad)
                    cadenceValue.setText(String.format(Locale.ENGLISH, "%.0f", avg_cad.getMean()));
                else cadenceValue.setText(String.format(Locale.ENGLISH, "%.0f", avg_cad.getLast()));
            }
            if (intent.hasExtra("Biker_Power")) {
                int bikerPower = intent.getIntExtra("Biker_Power", 0);
                avg_bikerpower.addData(bikerPower);
                if (_avg_bikerpower)
                    bikerpowerValue.setText(String.format(Locale.ENGLISH, "%.0f", avg_bikerpower.getMean()));
                else
                    bikerpowerValue.setText(String.format(Locale.ENGLISH, "%.0f", avg_bikerpower.getLast()));
            }
            // Stored for the speed and distance scaling above.
            if (intent.hasExtra("Radumfang")) {
                radumfang_levo = intent.getIntExtra("Radumfang", 0);
            }
            // Also sets the battery icon: 0 empty, then 1–17, 18–33, 34–50, 51–67, 68–83 and 84–99
            // for one to six bars, 100 full, anything else unknown; the percentages are refreshed
            // if shown.
            if (intent.hasExtra("Ladezustand")) {
                ladezustand_levo = intent.getIntExtra("Ladezustand", 0);
                if (ladezustand_levo == 0) themeSet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_battery_0_bar_24,0,0,0);
                else if (ladezustand_levo > 0 && ladezustand_levo <= 17)  themeSet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_battery_1_bar_24,0,0,0);
                else if (ladezustand_levo > 17 && ladezustand_levo <= 33)  themeSet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_battery_2_bar_24,0,0,0);
                else if (ladezustand_levo > 33 && ladezustand_levo <= 50)  themeSet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_battery_3_bar_24,0,0,0);
                else if (ladezustand_levo > 50 && ladezustand_levo <= 67)  themeSet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_battery_4_bar_24,0,0,0);
                else if (ladezustand_levo > 67 && ladezustand_levo <= 83) themeSet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_battery_5_bar_24,0,0,0);
                else if (ladezustand_levo > 83 && ladezustand_levo < 100)themeSet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_battery_6_bar_24,0,0,0);
                else if (ladezustand_levo == 100) themeSet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_battery_full_24,0,0,0);
                else themeSet.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_battery_unknown_24,0,0,0);
                if (!(_themeSet)) {
                    if ((ladezustand_levo != -1) && (ladezustand_axs01 == -1) && (ladezustand_axsReverB == -1)) {
                        themeSet.setText(String.format(Locale.ENGLISH, "%d%%", ladezustand_levo));
                    } else if ((ladezustand_levo != -1) && (ladezustand_axs01 != -1) && (ladezustand_axsReverB == -1)) {
                        themeSet.setText(String.format(Locale.ENGLISH, "%d%% X01 %d%%", ladezustand_levo, ladezustand_axs01));
                    } else if ((ladezustand_levo != -1) && (ladezustand_axs01 != -1) && (ladezustand_axsReverB != -1)) {
                        themeSet.setText(String.format(Locale.ENGLISH, "%d%% X01 %d%% Reverb %d%%", ladezustand_levo, ladezustand_axs01, ladezustand_axsReverB));
                    }
                }

            }
            if (intent.hasExtra("Battery_Size")) {
            }
            // Range estimate: the remaining battery is latched once a trip start exists, then
            // consumption is the drop per distance unit since then. Example: 500 at start and 450
            // now after 10 units give 5 per unit and a range of 90.
            if (intent.hasExtra("Battery_Remain")) {
                // A non-zero distance_start means a trip start has been latched.
                if (battery_start == -1 & (distance_start) != 0 ) {
                    battery_start = intent.getIntExtra("Battery_Remain",0);
                }
                // Needs distance beyond the start so the division is by a positive span.
                if (battery_start != -1 & (distance_start) < distance ) {
                    avg_battery_consumption = (battery_start - intent.getIntExtra("Battery_Remain",0))/ (distance - (distance_start));
                    // Range is recomputed only while mode 3 is displayed; zero consumption, before
                    // anything is used, is skipped to avoid dividing by it.
                    if (_distance == 3 & avg_battery_consumption != 0) {
                        distance_remain = intent.getIntExtra("Battery_Remain",0)/avg_battery_consumption;
                        distanceValue.setText(String.format(Locale.ENGLISH, "%.1f", distance_remain));
                    }
                }
            }
            // Values 0 to 4 map to names; any other is ignored.
            if (intent.hasExtra("ASSISTLEVEL")) {
                int assist = intent.getIntExtra("ASSISTLEVEL", 0);
                switch (assist){
                    case 0:  setAssitsLevel ("-");
                        break;
                    case 1: setAssitsLevel ("Eco");
                        break;
                    case 2: setAssitsLevel ("Trail");
                        break;
                    case 3: setAssitsLevel ("Turbo");
                        break;
                    case 4: setAssitsLevel ("Smart");
                        break;
                }
            }
        }
    };

    /**
     * Handles the AXS broadcasts: gear from the extra, and battery levels assigned by matching the
     * sender's address to SHIFT_ADDRESS or REVERB_ADDRESS.
     */
    private final BroadcastReceiver AXSDataReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            // The sender's address comes from the blessed.measurement.peripheral extra.
            BluetoothPeripheral peripheral = getPeripheral(intent.getStringExtra("blessed.measurement.peripheral"));
            if (intent.hasExtra("blessed.measurement.axs.extra")) {
                int axsX01 = intent.getIntExtra("blessed.measurement.axs.extra", -1);
                gearValue.setText(String.format(Locale.ENGLISH, "%d",axsX01));
            }
            if (intent.hasExtra("blessed.measurement.batterylevel")) {
                if (peripheral.getAddress().equals(SHIFT_ADDRESS)) ladezustand_axs01 = intent.getIntExtra("blessed.measurement.batterylevel", -1);
                if (peripheral.getAddress().equals(REVERB_ADDRESS)) ladezustand_axsReverB = intent.getIntExtra("blessed.measurement.batterylevel", -1);
            }
            // The battery text is refreshed only for the two combinations that include X01; the
            // bike-only text is set in ebikeDataReceiver.
            if (!(_themeSet)) {
                if ((ladezustand_levo != -1) && (ladezustand_axs01 != -1) && (ladezustand_axsReverB == -1)) {
                    themeSet.setText(String.format(Locale.ENGLISH, "%d%% X01 %d%%", ladezustand_levo, ladezustand_axs01));
                } else if ((ladezustand_levo != -1) && (ladezustand_axs01 != -1) && (ladezustand_axsReverB != -1)) {
                    themeSet.setText(String.format(Locale.ENGLISH, "%d%% X01 %d%% Reverb %d%%", ladezustand_levo, ladezustand_axs01, ladezustand_axsReverB));
                }
            }
            // Each low-battery toast is shown once per activity instance; the flags are never
            // cleared.
            if ((ladezustand_axs01 != -1) && (ladezustand_axs01 < 25) && (!toastFlag)){
                Toast.makeText(context, "Low AXS X01 battery: " +  ladezustand_axs01  + "%", Toast.LENGTH_LONG).show();
                toastFlag = true;
            }
            if ((ladezustand_axsReverB != -1) && (ladezustand_axsReverB < 25 ) && (!toastFlag_1)){
                Toast.makeText(context, "Low AXS Reverb battery: " +   ladezustand_axsReverB  + "%", Toast.LENGTH_LONG).show();
                toastFlag_1 = true;
            }
        }
    };

    private boolean toastFlag = false;
    private boolean toastFlag_1= false;

    /**
     * A location mode change re-runs the permission path; below level S that also rechecks
     * location services before creating the Bluetooth handler.
     */
    private final BroadcastReceiver locationServiceStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals(LocationManager.MODE_CHANGED_ACTION)) {
                final boolean enabled = areLocationServicesEnabled();
                Timber.i("Location service state changed to: %s", enabled ? "on" : "off");
                checkPermissions();
            }
        }
    };

    private final BroadcastReceiver temperatureDataReceiver = new BroadcastReceiver() {
        @SuppressLint("SetTextI18n")
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothPeripheral peripheral = getPeripheral(intent.getStringExtra("blessed.measurement.peripheral"));
            TemperatureMeasurement temperatureMeasurement = (TemperatureMeasurement) intent.getSerializableExtra("blessed.measurement.temperature.extra");
            // A missing measurement ends the handler without changes.
            if (temperatureMeasurement == null) return;
            // Shows value, unit, measurement type, time and the sender's name.
            measurementValue.setText(String.format(Locale.ENGLISH, "%.1f %s (%s)\n%s\n\nfrom %s", temperatureMeasurement.temperatureValue, (temperatureMeasurement.unit == TemperatureUnit.Celsius) ? "celsius" : "fahrenheit", temperatureMeasurement.type, dateFormat.format(temperatureMeasurement.timestamp), peripheral.getName()));
        }
    };
    private final BroadcastReceiver heartRateDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pulse and battery level are exclusive here: a broadcast carrying both updates only
            // the pulse.
            if (intent.hasExtra("blessed.measurement.heartrate.extra")) {
                HeartRateMeasurement heartRateMeasurement = (HeartRateMeasurement) intent.getSerializableExtra("blessed.measurement.heartrate.extra");
                if (heartRateMeasurement == null) return;
                avg_pulse.addData(heartRateMeasurement.pulse);
                if (_avg_pulse)
                    heartrateValue.setText(String.format(Locale.ENGLISH, "%.0f", avg_pulse.getMean()));
                else
                    heartrateValue.setText(String.format(Locale.ENGLISH, "%.0f", avg_pulse.getLast()));
            } else if (intent.hasExtra("blessed.measurement.batterylevel")) {
                ladezustand_hrs = intent.getIntExtra("blessed.measurement.batterylevel", -1);
            }
        }
    };

    /**
     * One accelerometer sample; the constructor copies the first three values into its own array,
     * so the source needs at least three and can change afterwards without affecting it.
     */
    static class AccelerationData {
        public float[] accel = new float[]{0.0f, 0.0f, 0.0f};
        public long timestamp;
        AccelerationData(float[] accel2, long timestamp2) {
            accel[0] = accel2[0];
            accel[1] = accel2[1];
            accel[2] = accel2[2];
            timestamp = timestamp2;
        }
    }

    /**
     * Jump-detection state, changed only in onSensorChanged except jumpCounter, which Stop resets.
     */
    LinkedList<AccelerationData> queue = new LinkedList<>();
    /**
     * A timestamp of -1 marks a marker as unset. accelMax and accelMin start at z 0, so a landing
     * peak must beat 0 and a dip go below 0 to replace them.
     */
    AccelerationData timeStart = new AccelerationData(new float[]{0.0f, 0.0f, 0.0f}, -1), timeStop = new AccelerationData(new float[]{0.0f, 0.0f, 0.0f}, -1), accelMax = new AccelerationData(new float[]{0.0f, 0.0f, 0.0f}, 0), accelMin = new AccelerationData(new float[]{0.0f, 0.0f, 0.0f}, 0), accelAirMin = new AccelerationData(new float[]{0.0f, 0.0f, 0.0f}, 0);
    /**
     * time is the longest accepted airtime in nanoseconds since the last reset; jumpCounter counts
     * jumps since Stop.
     */
    long time = 0, jumpCounter = 0;
    /**
     * Last estimated jump height in meters.
     */
    double fallHoehe = 0;

    /**
     * Session average without a window: every value is kept and added to a running sum. Example:
     * 20, 30 and 25 give a mean of 25 and a last value of 25.
     */
    public class Average {
        private final LinkedList<Double> Buffer = new LinkedList<>();
        private double sum = 0;

        public void addData(double num) {
            sum += num;
            Buffer.add(num);
        }

        /**
         * 0 when nothing has been added.
         */
        public double getMean() {
            double mean;
            if (Buffer.size() >= 1) {
                mean = sum / Buffer.size();
            } else mean = 0;
            return mean;
        }

        /**
         * 0 when nothing has been added.
         */
        public double getLast() {
            double last;
            try {
                last = Buffer.getLast();
            } catch (Exception exception) {
                last = 0;
            }
            return last;
        }
        /**
         * Collections.max throws NoSuchElementException on an empty list, so callers need at least
         * one value.
         */
        public double getMax() {
            return Collections.max(Buffer);
        }
    }

    /**
     * Average over the last period accepted values, where a value is accepted only if more than
     * timeInterval ms have passed since the last accepted one.
     */
    public class MovingAverage {
        private double sum = 0;
        private final int period;
        private final LinkedList<Double> ringBuffer = new LinkedList<>();
        private final LinkedList<Long> timeStamp = new LinkedList<>();
        /**
         * Minimum gap in milliseconds between accepted values.
         */
        private Long timeInterval = 200L;

        public MovingAverage(int period) {
            this.period = period;
        }

        public void addData(double num) {
            // Values closer than 200 ms to the last accepted one are dropped, not averaged. With
            // nothing stored the last stamp reads 0, so the first value is always taken.
            if ((SystemClock.elapsedRealtime() - gettimeStamp()) > timeInterval) {
                sum += num;
                ringBuffer.add(num);
                timeStamp.add(SystemClock.elapsedRealtime());
            }
            // At most one value comes in per call, so removing one keeps the size at period or
            // below and the sum in step with the buffer.
            if (ringBuffer.size() > period) {
                sum -= ringBuffer.remove();
                timeStamp.remove();
            }
        }

        public double getMean() {
            double mean;
            if (ringBuffer.size() >= 1) {
                mean = sum / ringBuffer.size();
            } else mean = 0;
            return mean;
        }
        public double getLast() {
            double last;
            try {
                last = ringBuffer.getLast();
            } catch (Exception exception) {
                last = 0;
            }
            return last;
        }
        /**
         * 0 when nothing has been stored.
         */
        public Long gettimeStamp() {
            Long stamp;
            try {
                stamp = timeStamp.getLast();
            } catch (Exception exception) {
                stamp = 0L;
            }
            return stamp;
        }

    }
}
