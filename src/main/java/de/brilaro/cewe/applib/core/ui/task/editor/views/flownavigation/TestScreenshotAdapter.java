package de.brilaro.cewe.applib.core.ui.task.editor.views.flownavigation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import de.brilaro.cewe.applib.core.ui.task.editor.views.AdapterGroupScreenshots;

import java.util.ArrayList;

public class TestScreenshotAdapter implements AdapterGroupScreenshots {
    ArrayList<Integer> colorList = new ArrayList<>();

    TestScreenshotAdapter() {
        colorList.add(Color.RED);
        colorList.add(Color.BLACK);
        colorList.add(Color.BLUE);
        colorList.add(Color.GREEN);

    }

    @Override
    public Bitmap getScreenshot(int groupIndex, int width, int height, Bitmap defaultBitmap) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The group index wraps by the list size, so group 5 gets index 1 (black) while the list
        // is unswapped.
        canvas.drawColor(colorList.get(groupIndex % colorList.size()));
        return result;
    }

    public void switchDots(int dotIndex1, int dotIndex2) {
        // Both indices wrap modulo the list size too; buffer keeps the first color while the
        // second color is copied over it.
        int buffer = colorList.get((dotIndex1) % colorList.size());

        colorList.set((dotIndex1) % colorList.size(), colorList.get((dotIndex2) % colorList.size()));
        colorList.set((dotIndex2) % colorList.size(), buffer);
    }
}
