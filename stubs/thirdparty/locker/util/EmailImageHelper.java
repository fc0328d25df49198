// Stand-in for the app-locker library's pattern image helper: draws a lock pattern (cell indices
// as chars '0'..'8' on a 3x3 grid) into a PNG in the app's files dir for the recovery e-mail.
package thirdparty.locker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EmailImageHelper {
    private static final int GRID = 3;

    /** Returns the path of the written PNG, or "" if it could not be written. */
    public static String createImageForEmail(Context context, char[] pattern, int sizePx) {
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        float cell = sizePx / (float) GRID;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.LTGRAY);
        for (int i = 0; i < GRID * GRID; i++) {
            canvas.drawCircle(cx(i, cell), cy(i, cell), cell / 8, paint);
        }
        paint.setColor(0xFF2196F3);
        paint.setStrokeWidth(cell / 12);
        paint.setStrokeCap(Paint.Cap.ROUND);
        int prev = -1;
        for (char c : pattern) {
            int i = c - '0';
            if (i < 0 || i >= GRID * GRID) {
                continue;
            }
            canvas.drawCircle(cx(i, cell), cy(i, cell), cell / 6, paint);
            if (prev >= 0) {
                canvas.drawLine(cx(prev, cell), cy(prev, cell), cx(i, cell), cy(i, cell), paint);
            }
            prev = i;
        }
        File file = new File(context.getFilesDir(), "lock_pattern.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return "";
        } finally {
            bitmap.recycle();
        }
    }

    private static float cx(int index, float cell) {
        return (index % GRID + 0.5f) * cell;
    }

    private static float cy(int index, float cell) {
        return (index / GRID + 0.5f) * cell;
    }
}
