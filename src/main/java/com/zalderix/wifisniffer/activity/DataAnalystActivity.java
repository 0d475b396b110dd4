/*
 * Runs an analysis screen over stored scan history. The user picks task names or a time range,
 * plus an optional MAC fragment, SSID text and a merge mode, and gets rows of MAC data with an
 * occurrence count, sorted by that count and exportable to a file. The analyse button copies the
 * inputs into fields and posts MSG_GET to a background HandlerThread. Its handler picks one query
 * branch by which filters are filled, loads rows through the DAO, ranks them with absort or
 * absort1, stores them in the list field, and posts MSG_RESULT or a toast message (what 4) to
 * mUiHandler on the main thread. The two threads share the filter strings, list, allmac,
 * tasknameData2 and tasknameMac, and absort and absort1 share listResult and macsNumber as scratch
 * space. Task names load on a separate Tname thread, and the click listeners keep task-name and
 * time-range selection mutually exclusive.
 */
package com.zalderix.wifisniffer.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.qihoo360.replugin.loader.a.PluginActivity;
import com.zalderix.wifisniffer.R;
import com.zalderix.wifisniffer.adapter.AnalysisResultAdapter;
import com.zalderix.wifisniffer.db.DbSqlLiteHelper;
import com.zalderix.wifisniffer.db.dao.HistoryDataDaoImpl;
import com.zalderix.wifisniffer.exit.MyActivityManager;
import com.zalderix.wifisniffer.utils.util.FileUtil;
import com.zalderix.wifisniffer.widget.DateTimePickDialogUtil2;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataAnalystActivity extends PluginActivity {
    /**
     * Every MAC from the selected tasks, kept with repeats: a MAC seen in three tasks appears
     * three times, and absort turns those repeats into its count.
     */
    private List<String> allmac = new ArrayList<>();
    /**
     * Scratch for the MAC list of the task currently being loaded.
     */
    private List<String> maclist1 = new ArrayList<>();
    /**
     * tasknameData1 is one task's MAC-to-row map from the DAO; tasknameData2 merges them across
     * tasks, and through putAll a later task's row replaces an earlier one for the same MAC.
     */
    private Map<String, Map<String, String>> tasknameData1 = new HashMap<>();
    private Map<String, Map<String, String>> tasknameData2 = new HashMap<>();
    private EditText etStartTime1;
    private EditText etEndTime1;
    private AlertDialog dialog;
    private Spinner calculateType;//合并算法
    private ListView listView;
    private Button button;
    private Button ivSave1;
    private AnalysisResultAdapter adapterlist;
    /**
     * Current result rows. They are rebuilt on the query thread, read by mUiHandler to fill the
     * adapter, and passed to daochu for export.
     */
    private List<Map<String, String>> list = new ArrayList<>();
    /**
     * These are filter values copied from the inputs on each click, and an empty string means the
     * filter is unset. The query handler appends second and millisecond suffixes to the time
     * values. calculateType1 holds the chosen spinner label and selects the switch case.
     */
    private String beginTime, endTime, mactarget, wifinameGet, calculateType1;//时间段,查询的mac地址,SSID
    private HistoryDataDaoImpl historyDataDao;
    /**
     * Task names ticked in the chooser dialog. When this is non-empty, the time pickers are
     * disabled and the handler goes into the task-name branches.
     */
    private List<String> tasknamesCollect;
    /**
     * Maps each task name to its MAC list. The difference mode edits these lists in place with
     * removeAll, and getTasknameData refills the entries for the selected tasks before each such
     * query.
     */
    private Map<String, List<String>> tasknameMac = new HashMap<>();
    private EditText textViewTasknames, macTarget, wifinameEdt;
    private String[] selectionArgs = new String[]{};
    /**
     * Busy flag. It is cleared while a query runs and set back at its end or in the catch, so a
     * query handled while it is false only yields the wait toast.
     */
    private boolean buttonBool = true;
    /**
     * Display text built from the ticked names, each followed by two spaces.
     */
    private String setText = "";
    /**
     * The ListView of the last shown task chooser; its OK button reads the checked positions from
     * it.
     */
    private ListView areaCheckListView;
    private HandlerThread mHandlerThread;
    private Handler mSubThreadHandler;// 获取查询数据库
    /**
     * Every task name in the store, filled by the Tname thread. The MAC-only branch walks it, so
     * that branch finds nothing until the thread finishes.
     */
    private List<String> allTasknames = new ArrayList<>();

    /**
     * Binds the views, opens a writable database for the DAO and resets the filters to empty
     * strings. The progress dialog is built once here and reused: it is shown on each analyse
     * click and cancelled by mUiHandler on any reply.
     */
    private void initview() {
        etStartTime1 = findViewById(R.id.et_start_time);
        etEndTime1 = findViewById(R.id.et_end_time);
        listView = findViewById(R.id.analysis_result1);
        button = findViewById(R.id.bt_analysis1);
        ivSave1 = findViewById(R.id.img_saveData_1);
        calculateType = findViewById(R.id.calculate_spinner);
        textViewTasknames = findViewById(R.id.tv_taskname_sets);
        macTarget = findViewById(R.id.et_mac_set);
        wifinameEdt = findViewById(R.id.et_name_set);// 数据分析的名称查询
        DbSqlLiteHelper dbDaoH = new DbSqlLiteHelper(DataAnalystActivity.this);
        SQLiteDatabase sqLiteDatabase = dbDaoH.getWritableDatabase();
        historyDataDao = new HistoryDataDaoImpl(dbDaoH, sqLiteDatabase);
        tasknamesCollect = new ArrayList<>();
        beginTime = "";
        endTime = "";
        mactarget = "";
        dialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("提示").setMessage(
                "正在进行数据库查询，请稍后...").setCancelable(true).create();
    }

    @Override
    protected void onDestroy() {
        // Stops the query thread's looper, and messages still queued there are dropped.
        mHandlerThread.quit();
        super.onDestroy();
    }

    /**
     * 耗时操作开启子线程
     */
    private void initHandlerThraed() {
        mHandlerThread = new HandlerThread("handlerThread_dataAnalyst");
        mHandlerThread.start();
        Looper lp = mHandlerThread.getLooper();
        // The handler runs on the HandlerThread's looper, so database work and ranking stay off
        // the main thread, and results reach the UI only through mUiHandler.
        mSubThreadHandler = new Handler(lp) {
            public void handleMessage(Message msg) {
                if (msg.what == MSG_GET) {//做耗时操作
                    Message mUpdateMessage = new Message();
                    try {
                        // Queries run one at a time. buttonBool is flipped here and restored after
                        // the branches or in the catch.
                        if (buttonBool) {
                            buttonBool = false;
                            // Clears the previous query's state so that counts do not carry over
                            // between queries.
                            selectionArgs = new String[]{};
                            allmac.clear();
                            tasknameData2.clear();
                            // The branches below are tried in order and exactly one runs: task
                            // names alone, task names with a MAC fragment, SSID without times,
                            // SSID with both times, times with a MAC, MAC alone, then times alone.
                            // Anything else, such as only a start time filled, gets the
                            // cannot-query toast.
                            list = new ArrayList<>();
                            //选择了查询任务名，但是无时间设置
                            if (tasknamesCollect.size() > 0 && "".equals(beginTime) && "".equals(endTime) && "".equals(mactarget) && "".equals(wifinameGet)) {
                                // Reached only with task names chosen and every other field blank.
                                // getTasknameData fills tasknameMac, allmac and tasknameData2 for
                                // the chosen tasks before the merge.
                                getTasknameData();//初始化tasknameData（每个任务名时存贮的mac地址和数据）
                                switch (calculateType1) {
                                    case "交集":
                                        int size = tasknamesCollect.size();
                                        // Sets the minimum number of task occurrences a MAC needs:
                                        // 1 for one task, 2 for two, and from three up one fewer
                                        // than the task count. For example, 4 tasks need 3 and 5
                                        // tasks need 4.
                                        int frequency = size == 1 ? 1 : (size == 2 ? 2 : size - 1);
                                        // Mode 1 makes absort keep only rows whose count reaches
                                        // frequency, and passing "hhk" as the target turns the MAC
                                        // filter off.
                                        list = absort(tasknameData2, allmac, "hhk", 1, frequency);
                                        mUpdateMessage.what = MSG_RESULT;
                                        mUiHandler.sendMessage(mUpdateMessage);
                                        break;
                                    case "并集":
                                        // Mode 0 keeps every MAC from every chosen task, ranked by
                                        // how many times it occurs across their lists.
                                        list = absort(tasknameData2, allmac, "hhk", 0, 0);
                                        mUpdateMessage.what = MSG_RESULT;
                                        mUiHandler.sendMessage(mUpdateMessage);
                                        break;
                                    case "差集":
                                        // Difference starts from the first ticked task's MACs and
                                        // removes every MAC of each later task, editing the stored
                                        // list in place. For example, task A {m1,m2,m3} and task B
                                        // {m2} leave {m1,m3}.
                                        String taskName = tasknamesCollect.get(0);
                                        for (int a = 1; a < tasknamesCollect.size(); a++) {
                                            String taskName1 = tasknamesCollect.get(a);
                                            List<String> taskNameList = tasknameMac.get(taskName);
                                            List<String> taskNameListTemp1 = tasknameMac.get(taskName1);
                                            taskNameList.removeAll(taskNameListTemp1);
                                        }
                                        if (tasknameMac.get(taskName).size() > 0) {
                                            for (String string : tasknameMac.get(taskName)) {
                                                // Each surviving MAC gets its row with a fixed count
                                                // of 1, unsorted, in the remaining list order.
                                                Map<String, String> objectMap = tasknameData2.get(string);
                                                objectMap.put("number", "1");
                                                list.add(objectMap);
                                            }
                                        }
                                        mUpdateMessage.what = MSG_RESULT;
                                        mUiHandler.sendMessage(mUpdateMessage);
                                        break;
                                }
                            } else if (tasknamesCollect.size() > 0 && "".equals(beginTime) && "".equals(endTime) && !"".equals(mactarget) && "".equals(wifinameGet)) {//只选择了查询任务名,选取了mac地址
                                // Same as the branch above, but limited to MACs that contain the
                                // typed fragment.
                                getTasknameData();//初始化tasknameData（每个任务名时存贮的mac地址和数据）
                                switch (calculateType1) {
                                    case "交集":
                                        int size = tasknamesCollect.size();
                                        int frequency = size == 1 ? 1 : (size == 2 ? 2 : size - 1);
                                        // Passing the fragment makes absort count only MACs that
                                        // contain it as a substring.
                                        list = absort(tasknameData2, allmac, mactarget, 1, frequency);
                                        mUpdateMessage.what = MSG_RESULT;
                                        mUiHandler.sendMessage(mUpdateMessage);
                                        break;
                                    case "并集":
                                        list = absort(tasknameData2, allmac, mactarget, 0, 0);
                                        mUpdateMessage.what = MSG_RESULT;
                                        mUiHandler.sendMessage(mUpdateMessage);
                                        break;
                                    case "差集":
                                        String taskName = tasknamesCollect.get(0);
                                        for (int a = 1; a < tasknamesCollect.size(); a++) {
                                            String taskName1 = tasknamesCollect.get(a);
                                            List<String> taskNameList = tasknameMac.get(taskName);
                                            List<String> taskNameListTemp1 = tasknameMac.get(taskName1);
                                            taskNameList.removeAll(taskNameListTemp1);
                                        }
                                        if (tasknameMac.get(taskName).size() > 0) {
                                            for (String string : tasknameMac.get(taskName)) {
                                                // This is a substring test, so a partial MAC such as
                                                // aa:bb matches every address that contains it.
                                                if (string.contains(mactarget)) {
                                                    Map<String, String> objectMap = tasknameData2.get(string);
                                                    objectMap.put("number", "1");
                                                    list.add(objectMap);
                                                }
                                            }
                                        }
                                        mUpdateMessage.what = MSG_RESULT;
                                        mUiHandler.sendMessage(mUpdateMessage);
                                        break;
                                }
                            } else if ("".equals(beginTime) && "".equals(endTime) && !TextUtils.isEmpty(wifinameGet)) {//仅进行ssid查询
                                // Builds an SQL LIKE pattern with wildcards on both sides, so the
                                // SSID text may match anywhere in the name.
                                String[] strings = {"%" + wifinameGet + "%"};
                                List<Map<String, String>> wifiNameList = historyDataDao.findWifiName(strings);
                                // absort1 also applies any chosen task names and the MAC fragment,
                                // and an empty fragment means no MAC filter.
                                list = absort1(wifiNameList, mactarget);
                                mUpdateMessage.what = MSG_RESULT;
                                mUiHandler.sendMessage(mUpdateMessage);
                            } else if (!"".equals(beginTime) && !"".equals(endTime) && !TextUtils.isEmpty(wifinameGet)) {//选取时间段，并确定了ssid
                                // Pads the picked times so the range covers the whole last minute;
                                // for example, a start of 10:05 and an end of 10:30 become
                                // 10:05:00.000 and 10:30:59.999. The fields are reloaded from the
                                // inputs on each click, so the padding is never applied twice.
                                beginTime += ":00.000";
                                endTime += ":59.999";
                                String[] strings = {"%" + wifinameGet + "%", beginTime, endTime};
                                // The arguments are the LIKE pattern, then the start bound, then
                                // the end bound, in that order.
                                List<Map<String, String>> wifiNameList = historyDataDao.findWifiName1(strings);
                                list = absort1(wifiNameList, mactarget);
                                mUpdateMessage.what = MSG_RESULT;
                                mUiHandler.sendMessage(mUpdateMessage);
                            } else if (tasknamesCollect.size() < 1 && !"".equals(beginTime) && !"".equals(endTime) && !"".equals
                                    (mactarget)) {//未查询任务名，只选择了时间段以及查询的mac地址
                                beginTime += ":00.000";
                                endTime += ":59.999";
                                selectionArgs = new String[]{beginTime, endTime};
                                // Loads the MAC list and the MAC-to-row map for the time range,
                                // replacing the fields cleared above.
                                allmac = historyDataDao.macFindByTime(selectionArgs);
                                tasknameData2 = historyDataDao.findByTime(selectionArgs);
                                // Time branches always rank as a union; they do not consult the
                                // spinner mode.
                                list = absort(tasknameData2, allmac, mactarget, 0, 0);
                                mUpdateMessage.what = MSG_RESULT;
                                mUiHandler.sendMessage(mUpdateMessage);
                            } else if (tasknamesCollect.size() < 1 && "".equals(beginTime) && "".equals(endTime) && !"".equals(mactarget)) {//仅选定了特征-无时间段
                                // With no task and no time, every known task is scanned. Only MACs
                                // containing the fragment are collected, one entry per occurrence
                                // in each task's list, so the later count tells how often the MAC
                                // was stored across tasks.
                                for (String string : allTasknames) {
                                    String[] strs1 = {string};
                                    maclist1 = historyDataDao.findTasknameMac(strs1);
                                    tasknameData1 = historyDataDao.findTasknameData(strs1);
                                    for (String string1 : maclist1) {
                                        if (string1.contains(mactarget)) {
                                            allmac.add(string1);
                                            Map<String, String> task = tasknameData1.get(string1);// 查询该mac的地址，经纬度，ssid等数据
                                            tasknameData2.put(string1, task);
                                        }
                                    }
                                }
                                // The MACs are already filtered, so "hhk" is passed to count every
                                // collected MAC without a second substring test.
                                list = absort(tasknameData2, allmac, "hhk", 0, 0);
                                mUpdateMessage.what = MSG_RESULT;
                                mUiHandler.sendMessage(mUpdateMessage);
                            } else if (tasknamesCollect.size() < 1 && !"".equals(beginTime) && !"".equals(endTime) && "".equals
                                    (mactarget)) {//未查询任务名，只选择了时间段
                                beginTime += ":00.000";
                                endTime += ":59.999";
                                selectionArgs = new String[]{beginTime, endTime};
                                allmac = historyDataDao.macFindByTime(selectionArgs);
                                tasknameData2 = historyDataDao.findByTime(selectionArgs);
                                list = absort(tasknameData2, allmac, "hhk", 0, 0);
                                mUpdateMessage.what = MSG_RESULT;
                                mUiHandler.sendMessage(mUpdateMessage);
                            } else {
                                // what 4 carries a toast text in obj.
                                mUpdateMessage.what = 4;
                                mUpdateMessage.obj = "所设条件无法构成查询";
                                mUiHandler.sendMessage(mUpdateMessage);
                            }
                            // Reached only when a branch completes normally; the catch below
                            // restores the flag on failure.
                            buttonBool = true;
                        } else {
                            // Reached when a query arrives while buttonBool is false.
                            mUpdateMessage.what = 4;
                            mUpdateMessage.obj = "稍等,正在查询中";
                            mUiHandler.sendMessage(mUpdateMessage);
                        }
                    } catch (Exception e) {
                        // Any exception in the query or ranking, for example a count that fails to
                        // parse, resets the busy flag and reports a generic error instead of a
                        // result.
                        buttonBool = true;
                        mUpdateMessage.what = 4;
                        mUpdateMessage.obj = "查询中出错,请稍后查询";
                        mUiHandler.sendMessage(mUpdateMessage);
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: initview must run before Tname and initListener, because both use
        // the views and the DAO it creates.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_analysis);
        MyActivityManager.getInstance().putLivingActivity(DataAnalystActivity.this);
        initview();
        // Loads task names off the main thread, and the task field gets its click listener only
        // when that load ends.
        Tname tname = new Tname();
        tname.start();
        initListener();
        initHandlerThraed();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snapshots the inputs into the fields the query thread reads. The texts are not
                // trimmed, so whitespace-only input counts as a set filter.
                beginTime = etStartTime1.getText().toString();
                endTime = etEndTime1.getText().toString();
                mactarget = macTarget.getText().toString();
                wifinameGet = wifinameEdt.getText().toString();
                dialog.show();
                // Shows an empty list right away, so stale results disappear while the query runs.
                list = new ArrayList<>();
                adapterlist = new AnalysisResultAdapter(list, DataAnalystActivity.this);
                listView.setAdapter(adapterlist);
                // Each click queues one MSG_GET, and the HandlerThread handles them one after
                // another.
                mSubThreadHandler.sendEmptyMessage(MSG_GET);
            }
        });
    }

    private void initListener() {
        // Time pickers open only when no task names are ticked, since the two filter kinds are
        // exclusive. An existing value is passed to the picker as its start, and a blank one as
        // null.
        etStartTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tasknamesCollect.size() > 0) {
                    Toast.makeText(DataAnalystActivity.this, "任务名与时间段不可同时查询", Toast.LENGTH_SHORT).show();
                } else {
                    String time = etStartTime1.getText().toString().trim();
                    DateTimePickDialogUtil2 dateTimePicKDialog = new DateTimePickDialogUtil2(
                            DataAnalystActivity.this, time.length() == 0 ? null : time);
                    dateTimePicKDialog.datetimePickDialog(etStartTime1);
                }
            }
        });
        etEndTime1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tasknamesCollect.size() > 0) {
                    Toast.makeText(DataAnalystActivity.this, "任务名与时间段不可同时查询", Toast.LENGTH_SHORT).show();
                } else {
                    String time = etEndTime1.getText().toString().trim();
                    DateTimePickDialogUtil2 dateTimePicKDialog = new DateTimePickDialogUtil2(
                            DataAnalystActivity.this, time.length() == 0 ? null : time);
                    dateTimePicKDialog.datetimePickDialog(etEndTime1);
                }
            }
        });
        // These are the spinner labels. The query handler matches these exact strings in its
        // switch, so renaming one here breaks that mode.
        List<String> algorithm = new ArrayList<>();
        algorithm.add("并集");
        algorithm.add("交集");
        algorithm.add("差集");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item1, algorithm);
        calculateType.setAdapter(adapter);
        calculateType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() // Spinner点击监听器
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the label rather than the position, because the handler switches on the
                // string.
                calculateType1 = calculateType.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                calculateType1 = calculateType.getItemAtPosition(0).toString();
            }
        });
        ivSave1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset to csv on every open, matching msinglechoiceid of 0, so a dialog confirmed
                // without tapping a format exports csv.
                myfiletype = "csv";// 设置默认值
                // Makes sure the export root exists. A failed or throwing mkdirs only shows the
                // storage-permission toast, and the format dialog still opens.
                File file = FileUtil.CC_ROOT_FOLDER;
                if (!file.exists()) {
                    try {
                        if (!file.mkdirs()) {
                            Toast.makeText(DataAnalystActivity.this, "前往手机设置打开探针的存储权限！", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(DataAnalystActivity.this, "前往手机设置打开探针的存储权限！", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
                final String[] mItems = {"csv", "xls", "txt"};
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(DataAnalystActivity.this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("请选择导出类型！");
                builder.setSingleChoiceItems(mItems, msinglechoiceid, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        myfiletype = mItems[which];
                    }
                });
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                if (!"".equals(myfiletype)) {
                                    // Exports whatever list holds at confirm time, which is the
                                    // result of the last finished query.
                                    daochu(myfiletype, list);
                                } else {
                                    Toast.makeText(DataAnalystActivity.this, "请选择导出格式...", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        });
                builder.setCancelable(false);
                builder.create().show();
            }
        });
        // Formats the MAC field into colon-separated pairs as the user types.
        macTarget.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    String string = s.toString();
                    // 17 characters is six two-character groups plus five colons, as in
                    // aa:bb:cc:dd:ee:ff. Longer input is cut to that length and the cursor is
                    // moved to the end.
                    if (string.length() > 17) {
                        string = string.substring(0, 17);
                        macTarget.setText(string);
                        macTarget.setSelection(string.length());
                    }
                    // A trailing colon or an unchanged length returns here without updating
                    // oldlength.
                    if (string.endsWith(":") || oldlength == string.length()) {
                        return;
                    }
                    // Only growth is reformatted, so deleting characters, colons included, is left
                    // alone.
                    if (oldlength < string.length()) {
                        if (string.length() > 2) {
                            String st = "";
                            // Rebuilds the text from its colon-split groups: in the first five
                            // groups a two-character group gets a colon after it and shorter ones
                            // stay as typed, the sixth stays bare, and further groups are dropped.
                            // For example, aa:bb becomes aa:bb: while aa:bbc stays unchanged.
                            String[] str = string.split(":");
                            int intForCount = 0;
                            for (int a = 0, b = str.length; a < b; a++) {
                                String s1 = str[a];
                                intForCount++;
                                if (intForCount < 6) {
                                    if (s1.length() == 2) {
                                        st += s1 + ":";
                                    } else {
                                        st += s1;
                                    }
                                } else if (intForCount == 6) {
                                    st += s1;
                                }
                            }
                            // setText is called only when the text changed, since each setText
                            // fires this watcher again.
                            if (!st.equals(s.toString())) {
                                macTarget.setText(st);
                                macTarget.setSelection(st.length());
                            }
                        } else if (string.length() == 2) {
                            // With exactly two characters the first group is complete, so a colon
                            // is appended.
                            string = string + ":";
                            macTarget.setText(string);
                            macTarget.setSelection(string.length());
                        }
                    }
                    // Remembers the current length for the next growth check.
                    oldlength = s.toString().length();
                } catch (Exception e) {
                    // Formatting errors are printed and otherwise ignored.
                    System.out.print(e.toString());
                }
            }
        });
    }

    /**
     * MSG_GET goes to the query thread and MSG_RESULT back to the UI; the UI handler also accepts
     * what 4, which carries a toast text.
     */
    protected final int MSG_GET = 1;
    protected final int MSG_RESULT = 2;

    /**
     * Created during field initialisation with the default constructor, so it is bound to the
     * looper of the thread that builds the activity, the main thread, and it may touch views.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {// 处理消息，更新UI
            // Any reply ends the wait, so the progress dialog is closed first.
            if (dialog.isShowing()) {
                dialog.cancel();
            }
            switch (msg.what) {
                case MSG_RESULT://查询函数结果
                    // Builds a new adapter over the list field that the query thread just
                    // assigned.
                    adapterlist = new AnalysisResultAdapter(list, DataAnalystActivity.this);
                    listView.setAdapter(adapterlist);
                    if (list.size() < 1) {
                        Toast.makeText(DataAnalystActivity.this, "没有满足条件的数据", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 4://提示信息
                    Toast.makeText(DataAnalystActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 获取任务名与对应的mac，tasknameData2
     */
    private void getTasknameData() {
        // For each ticked task, this stores its MAC list under its name, appends the MACs to
        // allmac with repeats and merges its MAC-to-row map into tasknameData2. Nothing is
        // deduplicated, so a MAC present in two tasks appears twice in allmac.
        for (String string : tasknamesCollect) {
            String[] strs = {string};
            maclist1 = historyDataDao.findTasknameMac(strs);
            tasknameData1 = historyDataDao.findTasknameData(strs);
            tasknameMac.put(string, maclist1);//获得不同任务名时对应的mac地址集合-maclist1
            allmac.addAll(maclist1);//获得所有选择的任务名对应mac地址集合-allmac
            tasknameData2.putAll(tasknameData1);//所有的地址与对应数据
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private Map<String, String> macsNumber = new HashMap<>();
    private List<Map<String, String>> listResult = new ArrayList<>();

    /**
     * 数据查询结果排序
     */
    public List<Map<String, String>> absort(Map<String, Map<String, String>> tasknameData2, List<String> allmac, String mactarget,
                                            int number, int number1) {
        // Counts each MAC's occurrences in allmac, writes the count into its row as "number", and
        // returns the rows sorted by count, highest first. A mactarget of "hhk" counts every MAC,
        // and any other value counts only MACs containing it. When number is 1, only the leading
        // rows with a count of at least number1 are kept. The shared scratch fields are cleared
        // first.
        listResult.clear();
        macsNumber.clear();
        //按mac地址统计数据--start
        if ("hhk".equals(mactarget)) {
            for (String string : allmac) {
                if (macsNumber.containsKey(string)) {
                    // Counts are stored as strings and parsed back to increment; for example, a
                    // MAC listed in three tasks goes 1, 2, 3.
                    int number2 = Integer.parseInt(macsNumber.get(string));
                    String number3 = String.valueOf(number2 + 1);
                    macsNumber.put(string, number3);
                } else {
                    macsNumber.put(string, "1");
                }
            }
        } else {
            for (String string : allmac) {
                if (macsNumber.containsKey(string) && string.contains(mactarget)) {
                    int number2 = Integer.parseInt(macsNumber.get(string));
                    String number3 = String.valueOf(number2 + 1);
                    macsNumber.put(string, number3);
                } else {
                    // MACs without the fragment never enter macsNumber, so they are left out of
                    // the result entirely.
                    if (string.contains(mactarget)) {
                        macsNumber.put(string, "1");
                    }
                }
            }
        }
        //按mac地址统计数据--end
        //根据mac地址 查询---》SSID、经纬度等数据--① 存入list="listResult"
        for (String string : macsNumber.keySet()) {
            // The count is written into the row map held by tasknameData2 itself, so that map
            // keeps the new "number" afterwards.
            Map<String, String> map = tasknameData2.get(string);
            map.put("number", macsNumber.get(string));
            listResult.add(map);
        }
        //根据mac地址 查询---》SSID、经纬度等数据--② 开始对list排序-"number"
        for (int a = 0; a < listResult.size(); a++) {
            // This is an exchange sort: position a is compared with every later position and
            // swapped whenever the later count is larger. For example, counts 1,3,2 become 3,1,2
            // and then 3,2,1. Ties keep the HashMap key order.
            for (int b = a; b < listResult.size(); b++) {
                Map<String, String> map1 = listResult.get(a);
                Map<String, String> map2 = listResult.get(b);
                int num1 = Integer.parseInt(map1.get("number"));
                int num2 = Integer.parseInt(map2.get("number"));
                if (num1 < num2) {
                    listResult.set(a, map2);
                    listResult.set(b, map1);
                }
            }
        }
        List<Map<String, String>> list = new ArrayList<>();
        // The rows are sorted in descending order, so the first count below number1 ends the scan.
        // For example, counts 3,2,2,1 with number1 of 2 keep the first three rows.
        if (number == 1) {
            for (int a = 0; a < listResult.size(); a++) {
                Map<String, String> map1 = listResult.get(a);
                int a1 = Integer.parseInt(map1.get("number"));
                if (a1 >= number1) {
                    list.add(map1);
                } else {
                    break;
                }
            }
        } else {
            // Returns a new list, so later calls that clear listResult leave the caller's result
            // intact.
            list.addAll(listResult);
        }
        return list;
    }

    /**
     * 数据查询结果排序-仅ssid
     */
    public List<Map<String, String>> absort1(List<Map<String, String>> wifiNameList, String mactarget) {
        // Ranks SSID search rows by how often their MAC appears and returns one row per MAC with
        // that count, sorted highest first. allmac is refilled from the rows before counting.
        listResult.clear();
        macsNumber.clear();
        allmac.clear();
        // When any task is ticked, only rows from ticked tasks feed the counts; with none ticked,
        // every row counts.
        for (Map<String, String> map1 : wifiNameList) {
            String mac = map1.get("mac");
            String taskname = map1.get("taskname");
            if (tasknamesCollect.size() > 0) {
                if (tasknamesCollect.contains(taskname)) {
                    allmac.add(mac);
                }
            } else {//未选择任务名时，全部mac参与统计
                allmac.add(mac);
            }
        }
        // Unlike absort, here an empty fragment rather than "hhk" means no MAC filter.
        if (TextUtils.isEmpty(mactarget)) {//无特征mac地址
            for (String string : allmac) {
                if (macsNumber.containsKey(string)) {
                    int number2 = Integer.parseInt(macsNumber.get(string));
                    String number3 = String.valueOf(number2 + 1);
                    macsNumber.put(string, number3);
                } else {
                    macsNumber.put(string, "1");
                }
            }
        } else {
            for (String string : allmac) {
                if (macsNumber.containsKey(string) && string.contains(mactarget)) {
                    int number1 = Integer.parseInt(macsNumber.get(string));
                    String number3 = String.valueOf(number1 + 1);
                    macsNumber.put(string, number3);
                } else {
                    if (string.contains(mactarget)) {
                        macsNumber.put(string, "1");
                    }
                }
            }
        }
        //根据mac地址 查询---》SSID、经纬度等数据--① 存入list="listResult"
        for (Map<String, String> map1 : wifiNameList) {
            // Keeps the first row seen for each counted MAC and then removes the MAC from
            // macsNumber, so its later rows are skipped. For example, rows m1, m2, m1 give m1 with
            // number 2 from its first row, and m2 with number 1.
            String mac = map1.get("mac");
            if (macsNumber.containsKey(mac)) {
                map1.put("number", macsNumber.get(mac));
                listResult.add(map1);
                macsNumber.remove(mac);
            }
        }
        //根据mac地址 查询---》SSID、经纬度等数据--② 开始对list排序-"number"
        for (int a = 0; a < listResult.size(); a++) {
            // Uses the same descending exchange sort as absort.
            for (int b = a; b < listResult.size(); b++) {
                Map<String, String> map1 = listResult.get(a);
                Map<String, String> map2 = listResult.get(b);
                int num1 = Integer.parseInt(map1.get("number"));
                int num2 = Integer.parseInt(map2.get("number"));
                if (num1 < num2) {
                    listResult.set(a, map2);
                    listResult.set(b, map1);
                }
            }
        }
        List<Map<String, String>> list = new ArrayList<>();
        // Copied into a new list for the same reason as in absort.
        list.addAll(listResult);
        return list;
    }

    /**
     * 数据导出
     */
    private Map<String, String> dataHeader = null;
    private String myfiletype = "";// 文件保存格式类型-csv
    /**
     * Never changed, so the format dialog always opens with csv marked.
     */
    private int msinglechoiceid = 0;// 导出格式-默认param[0]
    private LinearLayout layout;// 带编辑框的提示框
    private int oldlength = 0;//保存原来字串长度

    /**
     * Asks for a file name, prefilled with a timestamp, then hands the rows, the header map and
     * the format to FileUtil.exportExcels. A null or empty list only shows the no-data toast.
     */
    public void daochu(String myfiletype, List<Map<String, String>> list) {
        if (null == dataHeader) {
            // LinkedHashMap keeps insertion order, so the header entries follow the order of these
            // puts. The keys are row-map keys and the values are column titles, with "number"
            // holding the count from absort. The map is built once and reused.
            dataHeader = new LinkedHashMap<>();
            dataHeader.put("id", "序号");// 头部标识
            dataHeader.put("taskname", "任务名");
            dataHeader.put("mac", "mac地址");
            dataHeader.put("wifiName", "名称/厂商");
            dataHeader.put("jtype1", "信道");
            dataHeader.put("jtype2", "加密类型");
            dataHeader.put("time", "时间");
            dataHeader.put("macTAG", "AP/终端");
            dataHeader.put("wd", "纬度");
            dataHeader.put("jd", "经度");
            dataHeader.put("number", "次数");
        }
        if (null != list && list.size() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // The default name is a fixed prefix plus a 14-digit yyyyMMddHHmmss timestamp.
            String filename = "数据分析_" + sdf.format(new Date(System.currentTimeMillis()));
            layout = (LinearLayout) LayoutInflater.from(this).inflate(
                    R.layout.common_singleedittextdialog, null);
            EditText editText = layout.findViewById(R.id.et_content);
            editText.setText(filename);
            editText.setBackgroundResource(R.drawable.bg_edittext);
            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("请输入文件名").setView(layout)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AlertDialog alertDialog = (AlertDialog) dialog;
                            EditText et = layout.findViewById(R.id.et_content);
                            if ("".equals(et.getText().toString().trim())) {
                                try {
                                    // A blank name sets the private mShowing field of the dialog's
                                    // superclass to false through reflection before showing the
                                    // failure toast. A lookup failure only prints a stack trace.
                                    Field field = dialog.getClass().getSuperclass()
                                            .getDeclaredField("mShowing");
                                    field.setAccessible(true);
                                    // 将mShowing变量设置为false，表示对话框已关闭
                                    field.set(dialog, false);
                                    Toast.makeText(alertDialog.getContext(),
                                            "文件保存失败-请输入文件名", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                String name = et.getText().toString().trim();
                                try {
                                    // Exports only with a non-blank trimmed name, and a false
                                    // return and an exception give different failure toasts.
                                    if (FileUtil.exportExcels(name, list, dataHeader,
                                            myfiletype, DataAnalystActivity.this))
                                        Toast.makeText(alertDialog.getContext(),
                                                "数据已保存到/Documents/WIFI_TZ/数据分析文件夹中",
                                                Toast.LENGTH_SHORT).show();
                                    else
                                        Toast.makeText(alertDialog.getContext(),
                                                "数据保存失败，请重试...", Toast.LENGTH_SHORT)
                                                .show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(alertDialog.getContext(), "数据保存出错", Toast.LENGTH_SHORT).show();
                                } finally {
                                    try {
                                        // Sets mShowing back to true whether or not the export
                                        // succeeded.
                                        Field field = dialog.getClass().getSuperclass()
                                                .getDeclaredField("mShowing");
                                        field.setAccessible(true);
                                        field.set(dialog, true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Cancel also sets mShowing to true, undoing a false left by an
                                // earlier blank-name attempt on this dialog.
                                Field field = dialog.getClass().getSuperclass()
                                        .getDeclaredField("mShowing");
                                field.setAccessible(true);
                                // 将mShowing变量设置为true，表示对话框没有关闭
                                field.set(dialog, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).show();
        } else {
            Toast.makeText(DataAnalystActivity.this, "没有数据，无法保存...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取全部任务名
     */
    class Tname extends Thread {
        @Override
        public void run() {
            super.run();
            // Runs on its own thread: it loads all task names, then installs the click listener
            // for the task field.
            allTasknames = historyDataDao.getAllTaskname();
            textViewTasknames.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chooser opens only while both time fields are empty, the counterpart of
                    // the check in the time-picker listeners.
                    if ("".equals(etStartTime1.getText().toString()) && "".equals(etEndTime1.getText().toString())) {
                        if (allTasknames.size() > 0) {
                            final int lenth = allTasknames.size();
                            // Every opening starts with all names unticked, and confirming
                            // replaces the whole selection.
                            final boolean[] ischecked = new boolean[lenth];
                            final String[] itemId = new String[lenth];
                            for (int a = 0; a < lenth; a++) {
                                ischecked[a] = false;
                                itemId[a] = allTasknames.get(a);
                            }
                            AlertDialog multiDialog = new AlertDialog.Builder(DataAnalystActivity.this, AlertDialog.THEME_HOLO_LIGHT).setTitle("选择任务名")
                                    .setMultiChoiceItems(itemId, ischecked, new DialogInterface.OnMultiChoiceClickListener() {
                                        // Ticks are read from the dialog's ListView on confirm, so
                                        // nothing is done on each tap.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        }
                                    })
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Rebuilds tasknamesCollect and the display text from
                                            // the checked positions, skipping null or empty names.
                                            setText = "";
                                            tasknamesCollect.clear();
                                            for (int a = 0; a < itemId.length; a++) {
                                                // areaCheckListView is assigned right after show()
                                                // below, before any button can be tapped, so it
                                                // refers to this dialog's list.
                                                if (areaCheckListView.getCheckedItemPositions().get(a)) {
                                                    String text = areaCheckListView.getAdapter().getItem(a).toString();
                                                    setText += text + "  ";//选定的值
                                                    if (text != null && !"".equals(text)) {
                                                        tasknamesCollect.add(text);
                                                    }
                                                } else {
                                                    areaCheckListView.getCheckedItemPositions().get(a, false);
                                                }
                                            }
                                            textViewTasknames.setText(setText);
                                        }
                                    }).setNegativeButton("清空", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The clear button drops every ticked name, which lets
                                            // the time pickers open again.
                                            tasknamesCollect.clear();
                                            setText = "";
                                            textViewTasknames.setText(setText);
                                        }
                                    }).show();
                            areaCheckListView = multiDialog.getListView();
                        } else {
                            Toast.makeText(DataAnalystActivity.this, "任务名列表为空！", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(DataAnalystActivity.this, "任务名与时间段不可同时查询", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }
}
