/*
 * Writes string-map rows to a file under Documents/WIFI_TZ/数据分析, either as an xls sheet through
 * jxl or as csv or tab-separated text. One header map sets both column order and titles: its keys
 * pick values out of each row, and its values form the first line.
 */
package com.zalderix.wifisniffer.utils.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * 文件导出
 */
public class FileUtil {
    /**
     * 导出文件根目录 Documents/WIFI_TZ
     */
    public static final File CC_ROOT_FOLDER = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "WIFI_TZ");

    /**
     * 导出到 CC_ROOT_FOLDER/数据分析/name.type，首行为表头名称，其后每条数据按表头的key顺序一行
     *
     * @param type csv、xls或txt
     * @return 文件写入成功返回true，无法创建文件返回false
     */
    public static boolean exportExcels(String name, List<Map<String, String>> list, Map<String, String> dataHeader,
                                       String type, Context context) throws IOException, WriteException {
        File folder = new File(CC_ROOT_FOLDER, "数据分析");
        // Returns false only when the folder neither exists nor can be created.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return false;
        }
        File file = new File(folder, name + "." + type);
        // Column order is the header map's iteration order, so a fixed layout needs an ordered map
        // such as LinkedHashMap.
        String[] keys = dataHeader.keySet().toArray(new String[0]);
        if ("xls".equals(type)) {
            WritableWorkbook workbook = Workbook.createWorkbook(file);
            WritableSheet sheet = workbook.createSheet("数据分析", 0);
            for (int c = 0; c < keys.length; c++) {
                sheet.addCell(new Label(c, 0, dataHeader.get(keys[c])));
            }
            // Data rows start at sheet row 1 below the header; a row lacking a key gets an empty
            // cell.
            for (int r = 0; r < list.size(); r++) {
                for (int c = 0; c < keys.length; c++) {
                    sheet.addCell(new Label(c, r + 1, value(list.get(r), keys[c])));
                }
            }
            workbook.write();
            workbook.close();
        } else {
            // csv以逗号分隔，txt以制表符分隔
            boolean csv = "csv".equals(type);
            // The file is opened without append, so an existing file of that name is replaced;
            // text is UTF-8 without a byte order mark.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                String[] header = new String[keys.length];
                for (int c = 0; c < keys.length; c++) {
                    header[c] = dataHeader.get(keys[c]);
                }
                writeLine(writer, header, csv);
                for (Map<String, String> row : list) {
                    String[] cells = new String[keys.length];
                    for (int c = 0; c < keys.length; c++) {
                        cells[c] = value(row, keys[c]);
                    }
                    writeLine(writer, cells, csv);
                }
            }
        }
        // Reports whether the target now exists as a regular file; write failures surface as the
        // declared exceptions.
        return file.isFile();
    }

    private static String value(Map<String, String> row, String key) {
        String value = row.get(key);
        return value == null ? "" : value;
    }

    private static void writeLine(Writer writer, String[] cells, boolean csv) throws IOException {
        for (int c = 0; c < cells.length; c++) {
            String cell = cells[c];
            // csv中含逗号、引号或换行的值加引号
            if (csv && (cell.contains(",") || cell.contains("\"") || cell.contains("\n"))) {
                // Example: a"b,c becomes "a""b,c" with the inner quote doubled; txt output is
                // never quoted.
                cell = "\"" + cell.replace("\"", "\"\"") + "\"";
            }
            // The separator goes before every cell but the first, so lines carry no trailing
            // separator.
            writer.write(c == 0 ? cell : (csv ? "," : "\t") + cell);
        }
        // Every line, the last included, ends with CRLF.
        writer.write("\r\n");
    }
}
