/*
 * Guides the user through one full turn of increasing heading, split into four 90-degree
 * partitions. It collects distance readings for a target MAC in each partition, then shades the
 * direction of the partition whose readings have the highest average. The start button calls
 * clearData, registers either the orientation-sensor listener or the
 * accelerometer-and-magnetometer listener, and starts SetDistanceHandler. The handler polls
 * Util.wifidata or Util.terminaltdata every 10 ms and appends fresh distances to the active
 * partition's list. Both listeners share number, the lists and the show flags, advancing number as
 * each 90-degree sweep closes with enough samples and calling returnStart on a backward turn or a
 * five-second stall. At stage 5 the averages go through sort, and setImage or setImage1 draws the
 * result.
 */
package com.zalderix.wifisniffer.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.replugin.loader.a.PluginActivity;
import com.zalderix.wifisniffer.R;
import com.zalderix.wifisniffer.data.DataUtils;
import com.zalderix.wifisniffer.utils.Util;
import com.zalderix.wifisniffer.widget.PieChartView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DirectionActivity extends PluginActivity {

    /**
     * Read by both listeners and the poll. It is true from clearData until the result is drawn or
     * returnStart aborts; while false, the listeners only rotate the chart to follow the heading
     * and the poll records nothing.
     */
    private boolean codeBool = false;//true表示测试中
    private PieChartView idPieChart;//自定义View显示旋转圆圈
    private TextView textNum;
    private TextView textView;
    private Button button;
    /**
     * Stage counter: 0 waits for the first heading, 1 to 4 are the partitions being swept, 5
     * computes the result on the next sensor event, and 6 afterwards matches no branch.
     */
    private int number;
    /**
     * Start heading of the current partition for the accelerometer path, in -180..180. It moves
     * only when a partition closes, so diff is the sweep since then; while idle it tracks each
     * reading.
     */
    private double oldDegree;
    /**
     * Start heading of the current partition for the orientation-sensor path, in 0..360. It is
     * held during a partition, so realDegree is the sweep since the partition began.
     */
    private double currentDegree;
    /**
     * Timestamp in whole seconds of when the active partition first reached 90 degrees with too
     * few samples. One field serves all four partitions because only one partition is active at a
     * time.
     */
    private long currentReceiveTime = 0;
    /**
     * Compared with a difference of whole seconds, so a stall that starts at second 100 aborts
     * from second 106, not 105.
     */
    private final long INTERVAL_TIME = 5;//延迟报错提示时间的间隔(s)

    /**
     * Distance samples for partitions 1 to 4, reallocated by clearData and filled only by
     * SetDistanceHandler. A partition closes only once its list holds more than four, so each
     * stage-5 average divides by at least five.
     */
    private List<Integer> list1;
    private List<Integer> list2;
    private List<Integer> list3;
    private List<Integer> list4;
    /**
     * Time string of the last sample the poll consumed; a reading with the same time is skipped.
     * clearData does not reset it, so it carries over between runs and is shared by both data
     * maps.
     */
    private String date2 = "";
    /**
     * Each holds the heading at which its partition started: first from the stage-0 reading, the
     * others when the previous partition closed. setImage and setImage1 read the one that sort
     * selects.
     */
    private double first, second, third, fourth;//记录X轴的方向
    /**
     * 1.用于显示分区的文本提示
     * 2.记录每一分区实时数据采集状态，间隔5秒没有更新则报错提示
     */
    private boolean show1 = true, show2 = true, show3 = true, show4 = true;

    /**
     * The polling loop is started by the start button and stopped only by
     * removeCallbacksAndMessages(null) in returnStart(), once the result is shown or in onDestroy().
     */
    private SetDistanceHandler setDistanceHandler = new SetDistanceHandler();

    /**
     * Latest accelerometer and magnetometer readings, each replaced on its own sensor's events.
     * The heading is recomputed only on accelerometer events, using whichever magnetometer reading
     * came last.
     */
    private float[] gravity;// 用于存放加速度计的3个值
    private float[] geomagnetic;// 用于存放地磁传感器的3个值
    /**
     * Output array for SensorManager.getOrientation, reused on every computation; index 0 is the
     * azimuth in radians.
     */
    private float[] values;

    private SensorManager sensorManager; //注册listener
    /**
     * Its headings run from -180 to 180, and its result is drawn through setImage rather than
     * setImage1.
     */
    private final SensonListeners sensonListeners = new SensonListeners();//无方向传感器时使用
    /**
     * Listener for the orientation sensor, whose values[0] heading runs from 0 to 360; it draws
     * its result through setImage1.
     */
    SensorEventListener mSensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // During a run currentDegree stays at the partition's start heading, so realDegree
            // below is the sweep since the partition began, not the change since the previous
            // event.
            double degree = event.values[0];
            if (codeBool) {
                double realDegree = 0;//首先确定当前方向和之前方向的改变角度，如何出现360度到0度，算它们之间的差作为实际角度diff
                // On the first event of a run currentDegree is still the 0 set by clearData, so
                // realDegree stays 0 and stage 0 records the start.
                if (currentDegree != 0.0) {
                    // 起点在0度右侧时逆时针越过0度是回转，按负角度计算，例如起点5、当前350记为-10
                    if (degree > 270 && currentDegree > 0 && currentDegree < 90) {//跨越0度时修正差值
                        // With start 5 and reading 350, degree becomes -10 and realDegree -15.
                        // That value is not below -15, so this exact case does not abort the run.
                        degree -= 360;
                    }
                    if (degree < currentDegree) {//表示向左旋转
                        // Forward wrap past 360: start 300 and reading 20 give 360 + 20 - 300 =
                        // 80, counted as progress instead of -280.
                        if (degree > 0 && degree < 90 && currentDegree < 360 && currentDegree > 270) {//跨越0度时修正差值
                            realDegree = 360 + degree - currentDegree;
                        } else {
                            realDegree = degree - currentDegree;
                        }
                    } else {//表示向右旋转
                        realDegree = degree - currentDegree;
                    }
                }
                System.out.println("degree轴ddddd" + realDegree);
                // Stage 0 keeps retrying while the reading is exactly 0.0, because 0.0 is also the
                // value that means no start heading has been taken yet.
                if (number == 0) {//第一次进来第一分区的记录
                    currentDegree = degree;
                    first = degree;
                    if (currentDegree != 0.0)
                        number++;
                    System.out.println("degree轴111111111" + currentDegree);
                } else if (number == 1) {//如果暂停停在某个角度，请提示用户继续在第一分区继续行走
                    //仅根据移动角度比原始角度更大,来判断
                    if (realDegree < -15.0 && currentDegree > degree) {
                        //返回首页
                        returnStart();
                        // Returning skips the rest of this event once the run has stopped. For
                        // example, start 100 and reading 80 give realDegree -20, which lands here.
                        return;
                    }
                    //目标角度
                    if (realDegree >= 90.0) {
                        // More than four samples are required. When the sweep reaches 90 short of
                        // that, show1 is cleared, which also stops the poll adding to list1 until
                        // the sweep drops back below 90 and the else branch sets the flag again.
                        if (list1.size() > 4) {//当前分区至少采集到五条数据
                            // Closing a partition moves the reference to the current heading, so
                            // the next partition's sweep starts again from 0.
                            currentDegree = degree;
                            second = degree;
                            number++;
                            System.out.println("degree轴112222222222" + currentDegree);
                        } else {
                            if (show1) {//首次进来提示一下
                                Toast.makeText(DirectionActivity.this, "取得值少于五个，请待在第一分区继续取值", Toast.LENGTH_SHORT).show();
                                // The stall clock starts only on the first over-90 event. Later
                                // over-90 events, with show1 already false, only compare against
                                // it.
                                currentReceiveTime = System.currentTimeMillis() / 1000;
                            }
                            show1 = false;
                            long receiveTime = System.currentTimeMillis() / 1000;
                            // Checked on each sensor event while stalled, so the abort happens on
                            // the first event more than five seconds after the stall began;
                            // without sensor events it cannot fire.
                            if (receiveTime - currentReceiveTime > INTERVAL_TIME) {//取得的值超过5秒，退出重新开始
                                //返回首页
                                returnStart();
                            }
                        }
                    } else {
                        show1 = true;
                        // Partition 1 draws the raw sweep; later partitions add 90, 180 and 270,
                        // so the chart fills cumulatively toward 360.
                        idPieChart.startAnima1((float) realDegree);
                    }
                } else if (number == 2) {//第二分区
                    // Same backward-turn test as partition 1, measured from the heading at which
                    // partition 2 began.
                    if (realDegree < -15.0 && currentDegree > degree) {
                        //返回首页
                        returnStart();
                        return;
                    }
                    //目标角度
                    if (realDegree >= 90.0) {
                        if (list2.size() > 4) {//当前分区至少采集到五条数据
                            currentDegree = degree;
                            third = degree;
                            number++;
                            System.out.println("degree轴113333333333" + currentDegree);
                        } else {
                            if (show2) {//首次进来提示一下
                                Toast.makeText(DirectionActivity.this, "取得值少于五个，请待在第二分区继续取值", Toast.LENGTH_SHORT).show();
                                currentReceiveTime = System.currentTimeMillis() / 1000;
                            }
                            show2 = false;
                            long receiveTime = System.currentTimeMillis() / 1000;
                            if (receiveTime - currentReceiveTime > INTERVAL_TIME) {//取得的值超过5秒，退出重新开始
                                //返回首页
                                returnStart();
                            }
                        }
                    } else {
                        show2 = true;
                        idPieChart.startAnima1((float) realDegree + 90);
                    }
                } else if (number == 3) {//X轴 180 225 270
                    if (realDegree < -15.0 && currentDegree > degree) {
                        //返回首页
                        returnStart();
                        return;
                    }
                    if (realDegree >= 90.0) {
                        if (list3.size() > 4) {//当前分区至少采集到五条数据
                            currentDegree = degree;
                            fourth = degree;
                            number++;
                            System.out.println("degree轴114444444444" + currentDegree);
                        } else {
                            if (show3) {//首次进来提示一下
                                Toast.makeText(DirectionActivity.this, "取得值少于五个，请待在第三分区继续取值", Toast.LENGTH_SHORT).show();
                                currentReceiveTime = System.currentTimeMillis() / 1000;
                            }
                            show3 = false;
                            long receiveTime = System.currentTimeMillis() / 1000;
                            if (receiveTime - currentReceiveTime > INTERVAL_TIME) {//取得的值超过5秒，退出重新开始
                                //返回首页
                                returnStart();
                            }
                        }
                    } else {
                        show3 = true;
                        idPieChart.startAnima1((float) realDegree + 180);
                    }
                } else if (number == 4) {//X轴 270 315 360
                    if (realDegree < -15.0 && currentDegree > degree) {
                        //返回首页
                        returnStart();
                        return;
                    }
                    if (realDegree >= 90.0) {
                        if (list4.size() > 4) {//当前分区至少采集到五条数据
                            currentDegree = degree;
                            number++;
                            // Closing partition 4 fills the chart to 360. No heading is stored
                            // here, because fourth already holds this partition's start.
                            idPieChart.startAnima1(360);
                            System.out.println("degree轴115555555555");
                        } else {
                            if (show4) {//首次进来提示一下
                                Toast.makeText(DirectionActivity.this, "取得值少于五个，请待在第四分区继续取值", Toast.LENGTH_SHORT).show();
                                currentReceiveTime = System.currentTimeMillis() / 1000;
                            }
                            show4 = false;
                            long receiveTime = System.currentTimeMillis() / 1000;
                            if (receiveTime - currentReceiveTime > INTERVAL_TIME) {//取得的值超过5秒，退出重新开始
                                //返回首页
                                returnStart();
                            }
                        }
                    } else {
                        show4 = true;
                        idPieChart.startAnima1((float) realDegree + 270);
                    }
                } else if (number == 5) {
                    //恢复可以滑动
                    codeBool = false;
                    // Stage 5 runs on the first sensor event after partition 4 closes, so the
                    // result needs no further turning. The listener stays registered, so later
                    // events fall to the else branch and rotate the chart.
                    setDistanceHandler.removeCallbacksAndMessages(null);
                    // Each list holds at least five samples at this point, because every partition
                    // closed only once it had more than four, so none of the divisions below is by
                    // zero.
                    double distance1 = 0;
                    for (int i = 0; i < list1.size(); i++) {
                        distance1 += list1.get(i);
                    }
                    double distance2 = 0;
                    for (int i = 0; i < list2.size(); i++) {
                        distance2 += list2.get(i);
                    }
                    double distance3 = 0;
                    for (int i = 0; i < list3.size(); i++) {
                        distance3 += list3.get(i);
                    }
                    double distance4 = 0;
                    for (int i = 0; i < list4.size(); i++) {
                        distance4 += list4.get(i);
                    }
                    //平均数
                    double averageDistance1 = distance1 / list1.size();
                    double averageDistance2 = distance2 / list2.size();
                    double averageDistance3 = distance3 / list3.size();
                    double averageDistance4 = distance4 / list4.size();
                    //比较大小
                    int sort = sort(averageDistance1, averageDistance2, averageDistance3, averageDistance4);
                    System.out.println("degree轴66one:" + averageDistance1 + ";;two:" +
                            averageDistance2 + ";;three:" + averageDistance3 + ";;four:" + averageDistance4);
                    // sort returns 1 to 4, the partition with the largest average, and setImage1
                    // turns that into an angle from the partition's start heading.
                    setImage1(sort);
                    // Moving to 6 keeps this block from running again on later events.
                    number++;

                }
            } else {
                //不滑动时图片跟随方向移动
                idPieChart.setRotation((float) -degree);
                // While idle the reference follows every reading; clearData zeroes it again when a
                // run starts.
                currentDegree = degree;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direction);
        codeBool = false;//是否开启测量，true表示开启了，false表示不开启
        // 开启对话框提示精准测量操作示范
        View inflate = getLayoutInflater().inflate(R.layout.dialog_direction_activity, null);
        AlertDialog equipDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).
                setView(inflate).
                create();
        // The instruction dialog cannot be dismissed by touching outside it; only its agree button
        // closes it.
        equipDialog.setCanceledOnTouchOutside(false);
        equipDialog.show();
        Button buttonAgree = inflate.findViewById(R.id.button_agree);
        buttonAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                equipDialog.cancel();
            }
        });
        //提示
        textNum = findViewById(R.id.text_number);
        textNum.setVisibility(View.INVISIBLE);
        textView = findViewById(R.id.tv_title);
        textView.setKeepScreenOn(true);//一直亮屏
        idPieChart = findViewById(R.id.id_pie_chart);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Without a sensor manager only a toast is shown, and setup of the remaining views
        // continues.
        if (sensorManager == null) {
            Toast.makeText(this, "没有获取到手机传感器，此功能无法进行", Toast.LENGTH_LONG).show();
        }
        //开始测量按钮
        button = findViewById(R.id.button_s);
        button.setText("开始测量");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //注册监听器和初始化提示消息
                if (!codeBool) {
                    // clearData runs first because it allocates the lists and sensor arrays that
                    // the listeners and the poll read. It also sets codeBool, so further clicks do
                    // nothing until the run ends.
                    clearData();
                    // A device with TYPE_ORIENTATION uses mSensorEventListener; otherwise
                    // sensonListeners receives both accelerometer and magnetometer events and
                    // derives the heading itself.
                    if (sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null) {
                        sensorManager.registerListener(mSensorEventListener, sensorManager.getDefaultSensor(
                                Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME);
                    } else {//没有方向传感器时由加速度计和地磁传感器计算方向
                        sensorManager.registerListener(sensonListeners, sensorManager.getDefaultSensor(
                                Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
                        sensorManager.registerListener(sensonListeners, sensorManager.getDefaultSensor(
                                Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
                    }
                    // Starts the poll 10 ms later; each message schedules the next one.
                    setDistanceHandler.sleep(10L);
                }
            }
        });
    }

    /**
     * Result display for the accelerometer path, whose headings are -180..180. A start heading of
     * 0 or more is shifted by -90 and a negative one by +270, so 45 gives -45 and -30 gives 240.
     */
    private void setImage(int number) {
        textView.setText("仅供参考,建议多测几次");
        button.setVisibility(View.INVISIBLE);//设置按钮隐藏
        idPieChart.setBackgroundResource(R.drawable.zn3);
        // sort only returns 1 to 4, so this default is not reached from the listeners.
        float v = -90;
        if (number == 1) {
            if (first >= 0)
                v = -90 + (float) first;
            else
                v = 270 + (float) first;
            System.out.println("degreeX轴661111");
        } else if (number == 2) {
            if (second >= 0)
                v = -90 + (float) second;
            else
                v = 270 + (float) second;
            System.out.println("degreeX轴662222");
        } else if (number == 3) {
            if (third >= 0)
                v = -90 + (float) third;
            else
                v = 270 + (float) third;
            System.out.println("degreeX轴663333");
        } else if (number == 4) {
            if (fourth >= 0)
                v = -90 + (float) fourth;
            else
                v = 270 + (float) fourth;
            System.out.println("degreeX轴664444");
        }
        idPieChart.setSelect(true, v);
        idPieChart.invalidate();
        codeBool = false;
        textNum.setText("阴影所示方位为目标所在方向");
    }

    /**
     * Aborts a run: stops the poll, restores the button and chart, and unregisters both listeners,
     * so a new run can start only from the button. The lists and number stay as they are until
     * clearData resets them.
     */
    private void returnStart() {
        codeBool = false;
        setDistanceHandler.removeCallbacksAndMessages(null);
        textNum.setText("");
        button.setText("开始测量");
        button.setBackgroundColor(this.getResources().getColor(R.color.colorPrimary1));
        idPieChart.startAnima1(0);
        sensorManager.unregisterListener(mSensorEventListener);
        sensorManager.unregisterListener(sensonListeners);
        Toast.makeText(this, "请重新开始顺时针自转", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The listeners are registered only from the start button.
        sensorManager.unregisterListener(mSensorEventListener);
        sensorManager.unregisterListener(sensonListeners);
        // Dropping queued messages stops the 10 ms poll from running after the activity is
        // destroyed.
        setDistanceHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Result display for the orientation path, whose headings are 0..360. A start heading of 90 or
     * more is shifted by -90 and a smaller one by +270, so the angle stays in 0..360; 120 gives 30
     * and 30 gives 300.
     */
    private void setImage1(int number) {
        textView.setText("仅供参考,建议多测几次");
        button.setVisibility(View.INVISIBLE);//设置按钮隐藏
        idPieChart.setBackgroundResource(R.drawable.zn3);
        float v = -90;
        if (number == 1) {
            if (first >= 90)
                v = -90 + (float) first;
            else
                v = 270 + (float) first;
            System.out.println("degree轴661111");
        } else if (number == 2) {
            if (second >= 90)
                v = -90 + (float) second;
            else
                v = 270 + (float) second;
            System.out.println("degree轴662222");
        } else if (number == 3) {
            if (third >= 90)
                v = -90 + (float) third;
            else
                v = 270 + (float) third;
            System.out.println("degree轴663333");
        } else if (number == 4) {
            if (fourth >= 90)
                v = -90 + (float) fourth;
            else
                v = 270 + (float) fourth;
            System.out.println("degree轴664444");
        }
        idPieChart.setSelect(true, v);
        idPieChart.invalidate();
        codeBool = false;
        textNum.setText("阴影所示方位为目标所在方向");
    }

    /**
     * Must run before the listeners are registered, because they and the poll read the lists and
     * arrays allocated here. Zeroing both references lets each listener's stage 0 record the first
     * heading; date2 and currentReceiveTime are left untouched.
     */
    private void clearData() {
        number = 0;
        oldDegree = 0;
        currentDegree = 0;
        codeBool = true;
        button.setText("正在测量中");
        button.setBackgroundColor(this.getResources().getColor(R.color.sbc_header_text));
        textNum.setVisibility(View.VISIBLE);
        gravity = new float[3];
        geomagnetic = new float[3];
        values = new float[3];
        list1 = new ArrayList<>();
        list2 = new ArrayList<>();
        list3 = new ArrayList<>();
        list4 = new ArrayList<>();
        show1 = true;
        show2 = true;
        show3 = true;
        show4 = true;
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Derives the heading from accelerometer and magnetometer events. Its stages mirror
     * mSensorEventListener but use oldDegree, a -180..180 heading, and different wrap and abort
     * tests.
     */
    private final class SensonListeners implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) { // 调用getRotaionMatrix获得变换矩阵R[]
                geomagnetic = event.values;
            }
            // Only an accelerometer event triggers a recomputation, so the heading updates at the
            // accelerometer rate using the last magnetometer reading.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                gravity = event.values;
                getOritation();
            }
        }

        /**
         * Builds the rotation matrix from the last readings and converts the azimuth in values[0]
         * from radians to degrees in -180..180. It then runs the same stage machine as the
         * orientation listener.
         */
        private void getOritation() {
            float[] R = new float[9];
            // 由加速度和地磁数据计算旋转矩阵
            SensorManager.getRotationMatrix(R, null, gravity, geomagnetic);
            SensorManager.getOrientation(R, values);
            double degree = Math.toDegrees(values[0]);
            if (codeBool) {
                double diff = 0.0;//首先确定当前方向和之前方向的改变角度，如何出现360度到0度，算它们之间的差作为实际角度diff
                // Backward wrap across ±180: start -170 and reading 170 give 360 - 170 - 170 = 20.
                // The first abort test below catches this, because the start is below -160 and the
                // reading is positive.
                if (oldDegree < 0.0 && degree > 0.0 && (oldDegree + 180.0) < 90 && Math.abs(degree) > 90) {//跨越±180度时修正差值
                    diff = 360 + oldDegree - degree;
                } else {
                    if (oldDegree > 0.0 && degree < 0) {//120度  -160度
                        if ((180 - oldDegree) < 90 && Math.abs(degree) > 90) {
                            // Forward wrap across ±180: start 120 and reading -160 give 360 - 120
                            // - 160 = 80, which is progress rather than the 280 a plain difference
                            // would give.
                            diff = 360 - oldDegree + degree;
                        } else {
                            // Without a wrap the sweep is an absolute difference, so direction is
                            // lost here; the abort tests below compare degree with oldDegree to
                            // recover it.
                            diff = Math.abs(oldDegree - degree);
                        }
                    } else {
                        diff = Math.abs(oldDegree - degree);
                    }
                }
                // As in the other listener, a reading of exactly 0.0 leaves stage 0 waiting for
                // the next event.
                if (number == 0) {//第一次进来第一分区的记录
                    oldDegree = degree;
                    first = degree;
                    if (oldDegree != 0.0)
                        number++;
                } else if (number == 1) {//如果暂停停在某个角度，请提示用户继续在第一分区继续行走

                    //仅根据移动角度比原始角度更大,来判断
                    if (diff >= 20.0 && oldDegree < -160 && degree > 0.0) {
                        //返回首页
                        returnStart();
                        // Reached when the heading wrapped backward by 20 or more, from below -160
                        // into positive values; -170 to 170 is one such case.
                        return;
                    }
                    // Within one sign, or from the positive to the negative side across 0, a
                    // decreasing heading is a turn back, and 20 degrees or more aborts the run.
                    if (diff >= 20.0 && degree >= 0.0 && oldDegree >= 0.0 && degree < oldDegree) {
                        //返回首页
                        returnStart();
                        return;
                    }
                    // Example: start -10 and reading -40 give a diff of 30; oldDegree - degree is
                    // 30, under 180, and the reading is lower, so the run aborts.
                    if (diff >= 20.0 && degree < 0.0 && oldDegree - degree < 180 && degree < oldDegree) {
                        //返回首页
                        returnStart();
                        return;
                    }
                    //目标角度
                    if (diff >= 90.0) {
                        if (list1.size() > 4) {//当前分区至少采集到五条数据
                            oldDegree = degree;
                            second = degree;
                            number++;
                        } else {
                            if (show1) {//首次进来提示一下
                                Toast.makeText(DirectionActivity.this, "取得值少于五个，请待在第一分区继续取值", Toast.LENGTH_SHORT).show();
                                currentReceiveTime = System.currentTimeMillis() / 1000;
                            }
                            show1 = false;
                            long receiveTime = System.currentTimeMillis() / 1000;
                            if (receiveTime - currentReceiveTime > INTERVAL_TIME) {//取得的值超过5秒，退出重新开始
                                //返回首页
                                returnStart();
                            }
                        }
                    } else {
                        show1 = true;
                        // Partition 1 draws its raw sweep; later partitions add 90, 180 and 270,
                        // so the chart fills toward 360.
                        idPieChart.startAnima1((float) diff);
                    }
                } else if (number == 2) {//第二分区
                    //仅根据移动角度比原始角度更大,来判断
                    if (diff >= 20.0 && oldDegree < -160 && degree > 0.0) {
                        //返回首页
                        returnStart();
                        return;
                    }
                    if (diff >= 20.0 && degree >= 0.0 && oldDegree >= 0.0 && degree < oldDegree) {
                        //返回首页
                        returnStart();
                        return;
                    }
                    if (diff >= 20.0 && degree < 0.0 && oldDegree - degree < 180 && degree < oldDegree) {
                        //返回首页
                        returnStart();
                        return;
                    }
                    if (diff >= 90.0) {
                        if (list2.size() > 4) {//当前分区至少采集到五条数据
                            oldDegree = degree;
                            third = degree;
                            number++;
                        } else {
                            if (show2) {//首次进来提示一下
                                Toast.makeText(DirectionActivity.this, "取得值少于五个，请待在第二分区继续取值", Toast.LENGTH_SHORT).show();
                                currentReceiveTime = System.currentTimeMillis() / 1000;
                            }
                            show2 = false;
                            long receiveTime = System.currentTimeMillis() / 1000;
                            if (receiveTime - currentReceiveTime > INTERVAL_TIME) {//取得的值超过5秒，退出重新开始
                                //返回首页
                                returnStart();
                            }
                        }
                    } else {
                        show2 = true;
                        idPieChart.startAnima1((float) diff + 90);
                    }
                } else if (number == 3) {//X轴 180 225 270
                    //仅根据移动角度比原始角度更大,来判断
                    if (diff >= 20.0 && oldDegree < -160 && degree > 0.0) {
                        //返回首页
                        returnStart();
                        return;
                    }
                    if (diff >= 20.0 && degree >= 0.0 && oldDegree >= 0.0 && degree < oldDegree) {
                        //返回首页
                        returnStart();
                        return;
                    }
                    if (diff >= 20.0 && degree < 0.0 && oldDegree - degree < 180 && degree < oldDegree) {
                        //返回首页
                        returnStart();
                        return;
                    }
                    if (diff >= 90.0) {
                        if (list3.size() > 4) {//当前分区至少采集到五条数据
                            oldDegree = degree;
                            fourth = degree;
                            number++;
                        } else {
                            if (show3) {//首次进来提示一下
                                Toast.makeText(DirectionActivity.this, "取得值少于五个，请待在第三分区继续取值", Toast.LENGTH_SHORT).show();
                                currentReceiveTime = System.currentTimeMillis() / 1000;
                            }
                            show3 = false;
                            long receiveTime = System.currentTimeMillis() / 1000;
                            if (receiveTime - currentReceiveTime > INTERVAL_TIME) {//取得的值超过5秒，退出重新开始
                                //返回首页
                                returnStart();
                            }
                        }
                    } else {
                        show3 = true;
                        idPieChart.startAnima1((float) diff + 180);
                    }
                } else if (number == 4) {//X轴 270 315 360
                    //仅根据移动角度比原始角度更大,来判断
                    if (diff >= 20.0 && oldDegree < -160 && degree > 0.0) {
                        //返回首页
                        returnStart();
                        return;
                    }
                    if (diff >= 20.0 && degree >= 0.0 && oldDegree >= 0.0 && degree < oldDegree) {
                        //返回首页
                        returnStart();
                        return;
                    }
                    if (diff >= 20.0 && degree < 0.0 && oldDegree - degree < 180 && degree < oldDegree) {
                        //返回首页
                        returnStart();
                        return;
                    }
                    if (diff >= 90.0) {
                        if (list4.size() > 4) {//当前分区至少采集到五条数据
                            oldDegree = degree;
                            number++;
                            idPieChart.startAnima1(360);
                        } else {
                            if (show4) {//首次进来提示一下
                                Toast.makeText(DirectionActivity.this, "取得值少于五个，请待在第四分区继续取值", Toast.LENGTH_SHORT).show();
                                currentReceiveTime = System.currentTimeMillis() / 1000;
                            }
                            show4 = false;
                            long receiveTime = System.currentTimeMillis() / 1000;
                            if (receiveTime - currentReceiveTime > INTERVAL_TIME) {//取得的值超过5秒，退出重新开始
                                //返回首页
                                returnStart();
                            }
                        }
                    } else {
                        show4 = true;
                        idPieChart.startAnima1((float) diff + 270);
                    }
                } else if (number == 5) {
                    //恢复可以滑动
                    codeBool = false;
                    // As in the other listener, stage 5 runs on the next accelerometer event after
                    // partition 4 closes, and draws the result through setImage, the variant for
                    // -180..180 headings.
                    setDistanceHandler.removeCallbacksAndMessages(null);
                    double distance1 = 0;
                    for (int i = 0; i < list1.size(); i++) {
                        distance1 += list1.get(i);
                    }
                    double distance2 = 0;
                    for (int i = 0; i < list2.size(); i++) {
                        distance2 += list2.get(i);
                    }
                    double distance3 = 0;
                    for (int i = 0; i < list3.size(); i++) {
                        distance3 += list3.get(i);
                    }
                    double distance4 = 0;
                    for (int i = 0; i < list4.size(); i++) {
                        distance4 += list4.get(i);
                    }
                    //平均数
                    double averageDistance1 = distance1 / list1.size();
                    double averageDistance2 = distance2 / list2.size();
                    double averageDistance3 = distance3 / list3.size();
                    double averageDistance4 = distance4 / list4.size();
                    //比较大小
                    int sort = sort(averageDistance1, averageDistance2, averageDistance3, averageDistance4);
                    setImage(sort);
                    number++;

                }
            } else {//不滑动时图片跟随方向移动
                // Idle mode: the chart counter-rotates with the heading and the reference follows
                // every reading.
                idPieChart.setRotation((float) -degree);
                oldDegree = degree;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Returns the 1-based index of the largest of the four averages, with ties going to the later
     * index. Averages 3, 5, 5, 2 give 3, and four equal values give 4.
     */
    private int sort(double distance1, double distance2, double distance3, double distance4) {
        if (distance1 > distance2) {
            if (distance1 > distance3) {
                if (distance1 > distance4) {
                    return 1;
                } else {
                    return 4;
                }
            } else {
                if (distance3 > distance4) {
                    return 3;
                } else {
                    return 4;
                }
            }
        } else {
            if (distance2 > distance3) {
                if (distance2 > distance4) {
                    return 2;
                } else {
                    return 4;
                }
            } else {
                if (distance3 > distance4) {
                    return 3;
                } else {
                    return 4;
                }

            }
        }
    }

    /**
     * Polling loop bound to the looper of the thread that creates the activity. Each message reads
     * the latest record for DataUtils.targetmac and schedules the next poll 10 ms later.
     */
    class SetDistanceHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Nothing is read while codeBool is false or no target is set. The loop still
            // reschedules, so it keeps running until its messages are removed.
            if (DataUtils.targetmac != null && !"".equals(DataUtils.targetmac) && codeBool) {
                String targetMac = DataUtils.targetmac;
                try {
                    // Util.wifidata is checked first, and Util.terminaltdata only when the target
                    // is absent from it, so a target present in both maps is read from wifidata.
                    if (Util.wifidata.containsKey(targetMac)) {
                        Map<String, Object> stringObjectMap = Util.wifidata.get(targetMac);
                        if (stringObjectMap.get("time") != null && stringObjectMap.get("distance") != null) {
                            String nowDate = stringObjectMap.get("time").toString();
                            // A distance that does not parse as an integer throws; the catch below
                            // prints it, and the reschedule after the try still runs.
                            int dis = Integer.parseInt(stringObjectMap.get("distance").toString());
                            // 目的是时间相同则不记录
                            if (!date2.equals(nowDate)) {
                                // A sample goes only to the active partition, and only while its
                                // show flag is set, so nothing is stored while that partition
                                // waits at 90 degrees. At stage 0 or 5 the reading is dropped, but
                                // date2 still advances.
                                if (number == 1 && show1) {
                                    list1.add(dis);
                                } else if (number == 2 && show2) {
                                    list2.add(dis);
                                } else if (number == 3 && show3) {
                                    list3.add(dis);
                                } else if (number == 4 && show4) {
                                    list4.add(dis);
                                }
                                date2 = nowDate;
                            }
                        }
                    } else if (Util.terminaltdata.containsKey(targetMac)) {
                        // Same handling for the second map, whose values are already strings.
                        Map<String, String> stringObjectMap = Util.terminaltdata.get(targetMac);
                        if (stringObjectMap.get("time") != null && stringObjectMap.get("distance") != null) {
                            String nowDate = stringObjectMap.get("time");
                            int dis = Integer.parseInt(stringObjectMap.get("distance"));
                            // 如果时间没变，则不记录
                            if (!date2.equals(nowDate)) {
                                if (number == 1 && show1) {
                                    list1.add(dis);
                                } else if (number == 2 && show2) {
                                    list2.add(dis);
                                } else if (number == 3 && show3) {
                                    list3.add(dis);
                                } else if (number == 4 && show4) {
                                    list4.add(dis);
                                }
                                date2 = nowDate;
                            }
                        }
                    }
                    // The count shown is the active partition's list size, refreshed on every poll
                    // even when no new sample arrived.
                    if (number == 1) {
                        textNum.setText("当前分区实时数据条数：" + list1.size() + "条");
                    } else if (number == 2) {
                        textNum.setText("当前分区实时数据条数：" + list2.size() + "条");
                    } else if (number == 3) {
                        textNum.setText("当前分区实时数据条数：" + list3.size() + "条");
                    } else if (number == 4) {
                        textNum.setText("当前分区实时数据条数：" + list4.size() + "条");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Rescheduling sits outside the condition and the try, so the loop survives idle
            // periods and parse errors.
            sleep(10L);
        }

        public void sleep(Long time) {
            // The delay is in milliseconds; the message's what value 0 is never inspected by
            // handleMessage.
            sendMessageDelayed(obtainMessage(0), time);
        }
    }

}
