/*
 * Opens the data-analysis and direction screens under Robolectric and saves each window's drawn
 * content as a PNG, for viewing the screens rather than checking them. NATIVE graphics mode makes
 * drawing produce real pixels.
 */
package com.zalderix.wifisniffer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalderix.wifisniffer.activity.DataAnalystActivity;
import com.zalderix.wifisniffer.activity.DirectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 启动入口（不是测试）：像启动器一样打开两个界面，把窗口内容保存为 target/screens/ 下的 PNG。
 * 运行：mvn -B test -Dtest=StartScreens
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreens {

    @Test
    public void start() throws Exception {
        save(Robolectric.buildActivity(DataAnalystActivity.class).setup().get(), "data_analysis.png");
        save(Robolectric.buildActivity(DirectionActivity.class).setup().get(), "direction.png");
    }

    private static void save(Activity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // setup() has already measured and laid out the window, so the decor view's size is final
        // here.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the project folder.
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
