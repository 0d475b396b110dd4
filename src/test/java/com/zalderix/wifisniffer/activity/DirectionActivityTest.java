/*
 * Robolectric tests drive DirectionActivity through a simulated clockwise turn. heading() feeds
 * sensor events, and readings() puts distance entries for TARGET into Util's shared maps and
 * advances the main looper. The tests then check the button label, hint text, toasts and the drawn
 * pie chart. Each test calls open() to pick either an orientation sensor or an accelerometer plus
 * magnetometer, then presses the button before turning. DataUtils and Util hold static state
 * shared with the activity, so setUp sets the target before the activity is built and tearDown
 * empties it so no test sees another's readings.
 */
package com.zalderix.wifisniffer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalderix.wifisniffer.R;
import com.zalderix.wifisniffer.data.DataUtils;
import com.zalderix.wifisniffer.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DirectionActivityTest {
    /**
     * MAC used both as DataUtils.targetmac and as the key under which every simulated reading is
     * stored.
     */
    private static final String TARGET = "AA:BB:CC:DD:EE:FF";

    private ActivityController<DirectionActivity> controller;
    private DirectionActivity activity;
    private ShadowSensorManager sensors;
    private Sensor orientation, accelerometer, magnetometer;
    /**
     * Suffix for each reading's time value; it only grows, so every reading in one test has a
     * distinct time, and JUnit's fresh instance per test restarts it at zero.
     */
    private int readingTime;

    @Before
    public void setUp() {
        // Must be set before open() builds the activity.
        DataUtils.targetmac = TARGET;
    }

    @After
    public void tearDown() {
        Util.wifidata.clear();
        Util.terminaltdata.clear();
        DataUtils.targetmac = null;
    }

    /** 打开界面；withOrientation 为 false 时手机只有加速度计和地磁传感器 */
    private void open(boolean withOrientation) {
        controller = Robolectric.buildActivity(DirectionActivity.class).setup();
        activity = controller.get();
        // Sensors are added to the shadow manager after setup(), before any test presses the
        // button.
        sensors = shadowOf((SensorManager) activity.getSystemService(SensorManager.class));
        if (withOrientation) {
            orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
            sensors.addSensor(orientation);
        } else {
            accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
            sensors.addSensor(accelerometer);
            sensors.addSensor(magnetometer);
        }
    }

    private Button button() {
        return (Button) activity.findViewById(R.id.button_s);
    }

    private String hint() {
        return ((TextView) activity.findViewById(R.id.text_number)).getText().toString();
    }

    /**
     * Runs main-looper tasks that fall due within the given number of simulated milliseconds.
     */
    private static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** 手机朝向 degrees（顺时针，0 为北） */
    private void heading(double degrees) {
        if (orientation != null) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                    .setValues(new float[]{(float) degrees, 0, 0}).setTimestamp(1).build());
        } else {
            // 手机水平放置，地磁北向在手机坐标系中为 (-sin, cos)
            double r = Math.toRadians(degrees);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                    .setValues(new float[]{(float) (-30 * Math.sin(r)), (float) (30 * Math.cos(r)), -40})
                    .setTimestamp(1).build());
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0, 0, 9.81f}).setTimestamp(1).build());
        }
    }

    /** 探针给出 count 条新的目标距离 */
    private void readings(int distance, int count, boolean terminal) {
        for (int i = 0; i < count; i++) {
            Map<String, String> reading = new HashMap<>();
            reading.put("time", "12:00:" + (++readingTime));
            reading.put("distance", String.valueOf(distance));
            // Each reading overwrites the previous entry for TARGET, so the idle(20) below gives
            // the activity time to see one reading before the next replaces it.
            if (terminal) {
                Util.terminaltdata.put(TARGET, reading);
            } else {
                Util.wifidata.put(TARGET, new HashMap<>(reading));
            }
            idle(20);
        }
    }

    /** 阴影分区中部（Canvas 角度）比其他三个分区中部都暗 */
    private void assertShadedAt(float canvasAngle) {
        View chart = activity.findViewById(R.id.id_pie_chart);
        // Renders the chart off-screen at its laid-out size so its pixels can be sampled.
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        float shaded = brightness(bitmap, canvasAngle);
        for (int q = 1; q < 4; q++) {
            // Each other quarter's midpoint must be more than 40 brightness units lighter than the
            // shaded one.
            assertTrue("quarter at " + (canvasAngle + 90 * q), brightness(bitmap, canvasAngle + 90 * q) > shaded + 40);
        }
    }

    private static float brightness(Bitmap bitmap, float canvasAngle) {
        double a = Math.toRadians(canvasAngle);
        // Samples at 30% of the width from the centre. Canvas angle 0 points right and grows
        // clockwise because y grows downward; for example, 55 degrees samples at x = 0.5W +
        // 0.3W·cos55 ≈ 0.672W.
        float r = bitmap.getWidth() * 0.3f;
        int color = bitmap.getPixel((int) (bitmap.getWidth() / 2f + r * Math.cos(a)),
                (int) (bitmap.getHeight() / 2f + r * Math.sin(a)));
        // Plain mean of the red, green and blue channels, from 0 to 255.
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3f;
    }

    @Test
    public void usageDialogClosesWithItsButton() {
        open(true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button_agree).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void clockwiseTurnShadesQuarterWithLargestAverage() {
        open(true);
        assertEquals("开始测量", button().getText().toString());
        button().performClick();
        assertEquals("正在测量中", button().getText().toString());
        heading(10);
        // Quarters start at 10, 100, 190 and 280 with averages 10, 40, 20 and 15, so the second
        // quarter, which has the largest average, must be the shaded one.
        readings(10, 5, false);
        heading(60);
        heading(100);
        readings(40, 5, false);
        heading(150);
        heading(190);
        readings(20, 5, false);
        heading(240);
        heading(280);
        readings(15, 6, false);
        heading(330);
        heading(20);// 跨过 0 度
        heading(20);
        assertEquals("阴影所示方位为目标所在方向", hint());
        // 第二分区从 100 度开始：Canvas 中 10 到 100 度
        assertShadedAt(55);
    }

    @Test
    public void turningBackMoreThanFifteenDegreesStops() {
        open(true);
        button().performClick();
        heading(100);
        // Going from 100 to 86 is 14 degrees back and measuring continues; 84 is 16 back, which
        // stops it.
        heading(86);
        assertEquals("正在测量中", button().getText().toString());
        heading(84);
        assertEquals("请重新开始顺时针自转", ShadowToast.getTextOfLatestToast());
        assertEquals("开始测量", button().getText().toString());
        // Stopping also unregisters the listener, which is read straight from the activity's
        // mSensorEventListener field.
        assertFalse(sensors.hasListener(activity.mSensorEventListener));
    }

    @Test
    public void turningBackAcrossNorthStops() {
        open(true);
        button().performClick();
        heading(5);
        // Going from 5 to 350 is 15 degrees back across north and is tolerated; 340 is 25 back and
        // stops measuring.
        heading(350);
        assertEquals("正在测量中", button().getText().toString());
        heading(340);
        assertEquals("开始测量", button().getText().toString());
    }

    @Test
    public void leavingDuringRunStopsSampling() {
        open(true);
        button().performClick();
        heading(10);
        readings(10, 1, false);
        assertEquals("当前分区实时数据条数：1条", hint());
        // After destroy, a new reading must leave the count unchanged.
        controller.pause().stop().destroy();
        readings(10, 1, false);
        assertEquals("当前分区实时数据条数：1条", hint());
    }

    @Test
    public void stallPastNinetyWithFewReadingsStopsAfterFiveSeconds() throws Exception {
        open(true);
        button().performClick();
        heading(10);
        readings(10, 4, false);
        // 100 is 90 degrees past the start at 10, reached with only 4 readings.
        heading(100);
        assertEquals("取得值少于五个，请待在第一分区继续取值", ShadowToast.getTextOfLatestToast());
        // 停在 90 度之后的读数不计入
        readings(10, 3, false);
        assertEquals("当前分区实时数据条数：4条", hint());
        heading(101);
        assertEquals("正在测量中", button().getText().toString());
        // 计时按整秒比较，与界面相同
        long start = System.currentTimeMillis() / 1000;
        // This uses real time, not looper time: with start 1000 the loop exits once the clock
        // reaches second 1006, more than five whole seconds later.
        while (System.currentTimeMillis() / 1000 - start <= 5) {
            idle(100);
            // Sleeping advances the wall clock while idle keeps queued main-looper work running.
            Thread.sleep(100);
        }
        heading(102);
        assertEquals("请重新开始顺时针自转", ShadowToast.getTextOfLatestToast());
        assertEquals("开始测量", button().getText().toString());
    }

    @Test
    public void sameReadingTimeIsCountedOnce() {
        open(true);
        button().performClick();
        heading(10);
        readings(10, 1, false);
        // Further polling of the unchanged wifidata entry must not add a second count.
        idle(100);
        assertEquals("当前分区实时数据条数：1条", hint());
        readings(10, 1, true);// 目标在 wifidata 中时不读 terminaltdata
        assertEquals("当前分区实时数据条数：1条", hint());
    }

    @Test
    public void withoutOrientationSensorAccelerometerAndMagnetometerMeasure() {
        open(false);
        button().performClick();
        // The first registered listener must cover both sensors.
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), accelerometer));
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), magnetometer));
        heading(10);
        readings(10, 5, true);
        // Quarters begin at 10, 105, -160 (200) and -65 (295) with averages 10, 20, 50 and 30, so
        // the third quarter is shaded.
        heading(105);
        readings(20, 5, true);
        heading(-160);// 跨过 ±180 度
        readings(50, 5, true);
        heading(-65);
        readings(30, 5, true);
        heading(30);
        heading(30);
        assertEquals("阴影所示方位为目标所在方向", hint());
        // 第三分区从 -160 度开始：Canvas 中 110 到 200 度
        assertShadedAt(155);
    }

    @Test
    public void withoutOrientationSensorTurningBackAcrossOneEightyStops() {
        open(false);
        button().performClick();
        heading(-170);
        // Going from -170 to -175 is 5 degrees back; 170 equals -190, which is 20 back across
        // ±180, so measuring stops and every listener is removed.
        heading(-175);
        assertEquals("正在测量中", button().getText().toString());
        heading(170);
        assertEquals("请重新开始顺时针自转", ShadowToast.getTextOfLatestToast());
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void withoutOrientationSensorTurningBackAcrossNorthStops() {
        open(false);
        button().performClick();
        heading(5);
        // Going from 5 to -10 is 15 degrees back and tolerated; -20 is 25 back and stops
        // measuring.
        heading(-10);
        assertEquals("正在测量中", button().getText().toString());
        heading(-20);
        assertEquals("开始测量", button().getText().toString());
    }
}
