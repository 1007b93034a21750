/*
 * Lets tests read the pixels a wallpaper engine drew. Every canvas it hands out paints straight
 * into one bitmap, and show attaches it to an engine and runs the surface callbacks in order.
 */
package evdabex.android.bibleverses.livewallpaperfree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import java.lang.reflect.Field;

/**
 * The wallpaper system's part: a surface that draws into a Bitmap, handed to an engine so that its
 * own getSurfaceHolder() returns it.
 */
class BitmapSurfaceHolder extends BaseSurfaceHolder {
    final Bitmap bitmap;

    BitmapSurfaceHolder(int w, int h) {
        // ARGB_8888 keeps exact colours, so tests can compare getPixel with constants.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        setSurfaceFrameSize(w, h);
    }

    /** Creates the engine's surface, sized w x h, and makes the engine visible. */
    static BitmapSurfaceHolder show(WallpaperService.Engine engine, int w, int h) throws Exception {
        BitmapSurfaceHolder holder = new BitmapSurfaceHolder(w, h);
        Field f = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
        f.setAccessible(true);
        f.set(engine, holder);
        // The engine is created and sized before it becomes visible, so it has a surface of known
        // size by the time it draws.
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
        engine.onVisibilityChanged(true);
        return holder;
    }

    @Override public void onUpdateSurface() {}
    @Override public void onRelayoutContainer() {}
    @Override public boolean onAllowLockCanvas() { return true; }
    @Override public boolean isCreating() { return false; }
    @Override public void setKeepScreenOn(boolean on) {}
    @Override public Canvas lockCanvas() { return new Canvas(bitmap); }
    @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(bitmap); }
    @Override public Canvas lockHardwareCanvas() { return new Canvas(bitmap); }
    /**
     * There is nothing to post, because the drawing already landed in the bitmap.
     */
    @Override public void unlockCanvasAndPost(Canvas c) {}
}
