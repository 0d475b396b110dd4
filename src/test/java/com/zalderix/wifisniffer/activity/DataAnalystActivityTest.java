package com.zalderix.wifisniffer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;


import com.zalderix.wifisniffer.R;
import com.zalderix.wifisniffer.db.DbSqlLiteHelper;
import com.zalderix.wifisniffer.utils.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

/**
 * Drives DataAnalystActivity end to end under Robolectric. Rows are written into historydata, the
 * screen is built, and fields and dialogs are used as a user would; then the result list or
 * exported file is checked. Results are read as "mac=count" strings in list order, so several
 * tests also pin the highest-count-first ordering. Each test starts with an empty database.
 */
@RunWith(RobolectricTestRunner.class)
public class DataAnalystActivityTest {
    /**
     * The five macs have distinct leading bytes, so "AA" to "EE" each select one, while the shared
     * "00:00:0" fragment matches all five.
     */
    private static final String A = "AA:AA:AA:00:00:01", B = "BB:BB:BB:00:00:02", C = "CC:CC:CC:00:00:03",
            D = "DD:DD:DD:00:00:04", E = "EE:EE:EE:00:00:05";

    private DataAnalystActivity activity;

    // 任务一: A B C；任务二: A B D；任务三: A E
    private void storeTasks() {
        // B sits exactly on 10:30:00.000 and C on the last millisecond of 10:45, which the
        // time-range tests rely on.
        store(new String[][]{
                {"任务一", A, "Office-5G", "2026-12-01 10:00:00.000"},
                {"任务一", B, "Office-2G", "2026-12-01 10:30:00.000"},
                {"任务一", C, "Home", "2026-12-01 10:45:59.999"},
                {"任务二", A, "Office-5G", "2026-12-02 09:00:00.000"},
                {"任务二", B, "Office-2G", "2026-12-02 09:01:00.000"},
                {"任务二", D, "Cafe", "2026-12-02 09:02:00.000"},
                {"任务三", A, "Office-5G", "2026-12-03 08:00:00.000"},
                {"任务三", E, "Shop", "2026-12-03 08:01:00.000"}});
    }

    /** 每行 {taskname, mac, wifiName, time} */
    private static void store(String[][] rows) {
        // Only taskname, mac, wifiName, time, jtype1 and macTAG are set; the other columns stay
        // NULL and export as empty cells.
        DbSqlLiteHelper helper = new DbSqlLiteHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put("taskname", row[0]);
            values.put("mac", row[1]);
            values.put("wifiName", row[2]);
            values.put("time", row[3]);
            values.put("jtype1", "6");
            values.put("macTAG", "AP");
            db.insert("historydata", null, values);
        }
        // Releases this connection before the activity opens the database.
        helper.close();
    }

    private void open() throws InterruptedException {
        activity = Robolectric.buildActivity(DataAnalystActivity.class).setup().get();
        EditText tasks = field(R.id.tv_taskname_sets);
        // 任务名在子线程中读取，读取完成后才可点击
        for (int i = 0; i < 500 && !tasks.hasOnClickListeners(); i++) {
            // Up to 500 sleeps of 10 ms, so the wait ends after about five seconds.
            Thread.sleep(10);
        }
        // Runs whatever the loader posted back to the main thread.
        idle();
    }

    private static void idle() {
        // Advances the paused main looper by 100 ms and runs every task due by then, such as
        // dialog and toast work from clicks.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** 在任务名列表中勾选给定位置后确定 */
    private void chooseTasks(int... positions) {
        // Each item click toggles one checkbox in the multi-choice list; getChildAt needs that row
        // laid out, which holds for the three task rows.
        field(R.id.tv_taskname_sets).performClick();
        idle();
        AlertDialog dialog = latestDialog();
        ListView listView = dialog.getListView();
        for (int position : positions) {
            listView.performItemClick(listView.getChildAt(position), position, position);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Positions match the UNION, INTERSECTION and DIFFERENCE constants below.
     */
    private void setAlgorithm(int position) {
        ((Spinner) activity.findViewById(R.id.calculate_spinner)).setSelection(position);
        idle();
    }

    /** 点击分析，等待查询线程完成，返回 mac -> 次数 */
    private List<String> analyse() {
        activity.findViewById(R.id.bt_analysis1).performClick();
        // The query runs on the worker named handlerThread_dataAnalyst. Idling its looper waits
        // until the posted query finishes, and the main-looper idle that follows delivers the
        // result to the list.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("handlerThread_dataAnalyst".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        idle();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.analysis_result1)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            @SuppressWarnings("unchecked")
            Map<String, String> row = (Map<String, String>) adapter.getItem(i);
            rows.add(row.get("mac") + "=" + row.get("number"));
        }
        return rows;
    }

    private static final int UNION = 0, INTERSECTION = 1, DIFFERENCE = 2;

    /**
     * Reads the private mHandlerThread by reflection, so renaming that field breaks this test;
     * destroying the screen must let the worker end within two seconds.
     */
    @Test
    public void leavingTheScreenEndsItsQueryThread() throws Exception {
        ActivityController<DataAnalystActivity> controller = Robolectric.buildActivity(DataAnalystActivity.class).setup();
        Field field = DataAnalystActivity.class.getDeclaredField("mHandlerThread");
        field.setAccessible(true);
        HandlerThread worker = (HandlerThread) field.get(controller.get());
        controller.pause().stop().destroy();
        worker.join(2000);
        assertFalse(worker.isAlive());
    }

    /**
     * The picker lists each task name once, in first-stored order, and each chosen name is
     * followed by two spaces. The negative button of a reopened picker empties the field, after
     * which a mac fragment alone finds E in its one task.
     */
    @Test
    public void taskNamesAreChosenAndCleared() throws Exception {
        storeTasks();
        open();
        field(R.id.tv_taskname_sets).performClick();
        idle();
        ListAdapter items = latestDialog().getListView().getAdapter();
        assertEquals(List.of("任务一", "任务二", "任务三"), List.of(items.getItem(0), items.getItem(1), items.getItem(2)));
        latestDialog().dismiss();
        chooseTasks(0, 2);
        assertEquals("任务一  任务三  ", field(R.id.tv_taskname_sets).getText().toString());
        // 已选任务名时不可再选时间段
        field(R.id.et_start_time).performClick();
        idle();
        assertEquals("任务名与时间段不可同时查询", ShadowToast.getTextOfLatestToast());
        field(R.id.tv_taskname_sets).performClick();
        idle();
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("", field(R.id.tv_taskname_sets).getText().toString());
        // 清空后任务名不再参与查询
        field(R.id.et_mac_set).setText("EE");
        assertEquals(List.of(E + "=1"), analyse());
    }

    /**
     * With no rows the picker only shows a toast; a filled end time by itself is enough to block
     * choosing tasks.
     */
    @Test
    public void taskPickerRefusesEmptyStoreAndTimeRange() throws Exception {
        open();
        field(R.id.tv_taskname_sets).performClick();
        idle();
        assertEquals("任务名列表为空！", ShadowToast.getTextOfLatestToast());
        field(R.id.et_end_time).setText("2026-12-01 10:00");
        field(R.id.tv_taskname_sets).performClick();
        idle();
        assertEquals("任务名与时间段不可同时查询", ShadowToast.getTextOfLatestToast());
    }

    /**
     * DatePicker months are zero-based, so 11 is the twelfth month. Reopening parses the field, so
     * the minute shows 30; cancelling after changing it keeps the old text.
     */
    @Test
    public void timeFieldShowsThePickedTime() throws Exception {
        open();
        field(R.id.et_start_time).performClick();
        idle();
        AlertDialog dialog = latestDialog();
        ((DatePicker) dialog.findViewById(R.id.datepicker)).updateDate(2026, 11, 1);
        ((TimePicker) dialog.findViewById(R.id.timepicker)).setHour(10);
        ((TimePicker) dialog.findViewById(R.id.timepicker)).setMinute(30);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2026-12-01 10:30", field(R.id.et_start_time).getText().toString());
        // 再次打开时从字段中的时间开始，取消不改字段
        field(R.id.et_start_time).performClick();
        idle();
        dialog = latestDialog();
        assertEquals(30, (int) ((TimePicker) dialog.findViewById(R.id.timepicker)).getMinute());
        ((TimePicker) dialog.findViewById(R.id.timepicker)).setMinute(45);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("2026-12-01 10:30", field(R.id.et_start_time).getText().toString());
    }

    /**
     * Thirteen typed characters would give six pairs joined by colons plus one extra; the extra is
     * dropped because the field stops at 17 characters (6 × 2 + 5 colons).
     */
    @Test
    public void macFieldInsertsColonsAndKeepsSeventeenCharacters() throws Exception {
        open();
        EditText mac = field(R.id.et_mac_set);
        for (char c : "aabbccddeeff0".toCharArray()) {
            mac.append(String.valueOf(c));
        }
        assertEquals("aa:bb:cc:dd:ee:ff", mac.getText().toString());
    }

    /**
     * Union over all three tasks counts the tasks holding each mac: A 3, B 2, then C, D and E at
     * 1, for five rows. Intersection of three tasks keeps macs found in at least two. Difference
     * keeps the first task's macs that no other task has, which is only C.
     */
    @Test
    public void tasksCombineByUnionIntersectionAndDifference() throws Exception {
        storeTasks();
        open();
        chooseTasks(0, 1, 2);
        assertEquals(List.of(A + "=3", B + "=2"), analyse().subList(0, 2));
        assertEquals(5, analyse().size());
        setAlgorithm(INTERSECTION);
        assertEquals(List.of(A + "=3", B + "=2"), analyse());
        setAlgorithm(DIFFERENCE);
        assertEquals(List.of(C + "=1"), analyse());
        setAlgorithm(UNION);
        field(R.id.et_mac_set).setText("BB");
        assertEquals(List.of(B + "=2"), analyse());
    }

    /**
     * With two tasks a mac must be in both, and only A is in tasks one and three. A new pick
     * replaces the old one, so position 1 leaves task two alone, and all three of its macs
     * qualify.
     */
    @Test
    public void intersectionNeedsAllOfTwoTasksAndAllButOneOfMore() throws Exception {
        storeTasks();
        open();
        setAlgorithm(INTERSECTION);
        chooseTasks(0, 2);
        assertEquals(List.of(A + "=2"), analyse());
        chooseTasks(1);
        assertEquals(3, analyse().size());
        // 带mac特征时同样按门限保留
        chooseTasks(0, 1, 2);
        // All five macs match the fragment, yet the two-of-three threshold still leaves only A and
        // B.
        field(R.id.et_mac_set).setText("00:00:0");
        assertEquals(List.of(A + "=3", B + "=2"), analyse());
    }

    /**
     * The base is task two (A, B, D). A also appears in task three, so B and D remain at count 1,
     * in no fixed order.
     */
    @Test
    public void differenceTakesTheFirstChosenTaskAsBase() throws Exception {
        storeTasks();
        open();
        setAlgorithm(DIFFERENCE);
        chooseTasks(1, 2);
        List<String> rows = analyse();
        assertEquals(2, rows.size());
        assertTrue(rows.containsAll(List.of(B + "=1", D + "=1")));
        field(R.id.et_mac_set).setText("DD");
        assertEquals(List.of(D + "=1"), analyse());
    }

    /**
     * Name matching counts rows, not tasks: "Office" hits A's three rows and B's two. The range
     * then takes A's first two rows and B's 10:30 row; B's 09:01 row lies past the end minute.
     */
    @Test
    public void ssidQueryCountsMatchingRows() throws Exception {
        storeTasks();
        open();
        field(R.id.et_name_set).setText("Office");
        assertEquals(List.of(A + "=3", B + "=2"), analyse());
        field(R.id.et_start_time).setText("2026-12-01 10:00");
        field(R.id.et_end_time).setText("2026-12-02 09:00");
        assertEquals(List.of(A + "=2", B + "=1"), analyse());
    }

    /**
     * Within tasks two and three, A has one Office row in each and B has one.
     */
    @Test
    public void ssidQueryKeepsOnlyChosenTasksAndMacFragment() throws Exception {
        storeTasks();
        open();
        chooseTasks(1, 2);
        field(R.id.et_name_set).setText("Office");
        assertEquals(List.of(A + "=2", B + "=1"), analyse());
        field(R.id.et_mac_set).setText("BB");
        assertEquals(List.of(B + "=1"), analyse());
    }

    /**
     * Start minute 10:30 begins at :00.000 and end minute 10:45 runs through :59.999. So B at
     * 10:30:00.000 and C at 10:45:59.999 count, while C at 10:29:59.999 and D at 10:46:00.000 do
     * not, and C appears once.
     */
    @Test
    public void timeRangeTakesWholeMinutes() throws Exception {
        storeTasks();
        store(new String[][]{{"任务四", C, "Home", "2026-12-01 10:29:59.999"},
                {"任务四", D, "Cafe", "2026-12-01 10:46:00.000"}});
        open();
        field(R.id.et_start_time).setText("2026-12-01 10:30");
        field(R.id.et_end_time).setText("2026-12-01 10:45");
        List<String> rows = analyse();
        assertEquals(2, rows.size());
        assertTrue(rows.containsAll(List.of(B + "=1", C + "=1")));
        field(R.id.et_mac_set).setText("CC");
        assertEquals(List.of(C + "=1"), analyse());
    }

    /**
     * With no tasks or names chosen, a fragment alone counts how many tasks hold each matching
     * mac.
     */
    @Test
    public void macFragmentAloneCountsTasksHoldingIt() throws Exception {
        storeTasks();
        open();
        field(R.id.et_mac_set).setText("00:00:0");
        List<String> rows = analyse();
        assertEquals(List.of(A + "=3", B + "=2"), rows.subList(0, 2));
        assertEquals(5, rows.size());
    }

    /**
     * A start time without an end cannot form a query; the fragment "99" matches no mac and gives
     * the no-data toast instead.
     */
    @Test
    public void incompleteOrUnmatchedConditionsAreReported() throws Exception {
        storeTasks();
        open();
        field(R.id.et_start_time).setText("2026-12-01 10:30");
        assertEquals(List.of(), analyse());
        assertEquals("所设条件无法构成查询", ShadowToast.getTextOfLatestToast());
        field(R.id.et_start_time).setText("");
        field(R.id.et_mac_set).setText("99");
        assertEquals(List.of(), analyse());
        assertEquals("没有满足条件的数据", ShadowToast.getTextOfLatestToast());
    }

    /** 导出类型对话框中选第 type 项后确定，返回文件名对话框 */
    private AlertDialog openNameDialog(int type) {
        // Clicks the save icon, picks the given position in the type list (0 for csv, 1 for xls
        // here) and confirms; the newest dialog is then the file-name prompt.
        activity.findViewById(R.id.img_saveData_1).performClick();
        idle();
        AlertDialog typeDialog = latestDialog();
        ListView types = typeDialog.getListView();
        types.performItemClick(types.getChildAt(type), type, type);
        typeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return latestDialog();
    }

    /**
     * Saving an empty result only shows a toast. The name defaults to a prefix plus 14 digits. A
     * blank name keeps the dialog open with a toast; a real name closes it and writes the header
     * plus one row for A with count 3.
     */
    @Test
    public void exportAsksForNameAndWritesCsv() throws Exception {
        storeTasks();
        open();
        assertEquals(List.of(), analyse());
        openNameDialog(0);
        assertEquals("没有数据，无法保存...", ShadowToast.getTextOfLatestToast());
        field(R.id.et_mac_set).setText("AA");
        analyse();
        AlertDialog nameDialog = openNameDialog(0);
        EditText name = (EditText) nameDialog.findViewById(R.id.et_content);
        assertTrue(name.getText().toString().matches("数据分析_\\d{14}"));
        name.setText(" ");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("文件保存失败-请输入文件名", ShadowToast.getTextOfLatestToast());
        assertTrue(nameDialog.getWindow().getDecorView().isAttachedToWindow());
        name.setText("结果");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("数据已保存到/Documents/WIFI_TZ/数据分析文件夹中", ShadowToast.getTextOfLatestToast());
        assertFalse(nameDialog.getWindow().getDecorView().isAttachedToWindow());
        List<String> lines = Files.readAllLines(new File(FileUtil.CC_ROOT_FOLDER, "数据分析/结果.csv").toPath(),
                StandardCharsets.UTF_8);
        assertEquals("序号,任务名,mac地址,名称/厂商,信道,加密类型,时间,AP/终端,纬度,经度,次数", lines.get(0));
        assertEquals(2, lines.size());
        // Unset columns such as encryption type and coordinates come out as empty fields, and the
        // row may come from any of A's tasks, hence the loose pattern.
        assertTrue(lines.get(1).matches("\\d+,任务.," + A + ",Office-5G,6,,2026-12-0.*,AP,,,3"));
    }

    /**
     * Column 2 holds the mac and column 10 the count, as in the csv header; two sheet rows mean
     * the header plus B's single result.
     */
    @Test
    public void exportWritesXlsSheet() throws Exception {
        storeTasks();
        open();
        field(R.id.et_mac_set).setText("BB");
        analyse();
        AlertDialog nameDialog = openNameDialog(1);
        ((EditText) nameDialog.findViewById(R.id.et_content)).setText("表格");
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Workbook workbook = Workbook.getWorkbook(new File(FileUtil.CC_ROOT_FOLDER, "数据分析/表格.xls"));
        Sheet sheet = workbook.getSheet(0);
        assertEquals(2, sheet.getRows());
        assertEquals("mac地址", sheet.getCell(2, 0).getContents());
        assertEquals(B, sheet.getCell(2, 1).getContents());
        assertEquals("2", sheet.getCell(10, 1).getContents());
        workbook.close();
    }
}
