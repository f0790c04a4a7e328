/*
 * Provides a finger-drawing surface. Touches are recorded as colored point paths and drawn as
 * smoothed cubic curves onto an off-screen RGB_565 bitmap, which a background rendering thread
 * copies to the surface about every 50 ms. Surface callbacks create the bitmap and start or stop
 * the renderer and, when enabled, a sound thread that plays while the finger moves. Paths can be
 * replaced by a model scaled to the bitmap and replayed with pauses. The drawing flag makes
 * touches and further animations return early while a clear or replay runs.
 */
package kz.gartario.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class CanvasView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

    /**
     * A CopyOnWriteArrayList lets paths be iterated while strokes are added; drawModelAnimated
     * replaces the whole list with the scaled model paths.
     */
    private List<Path> paths = new CopyOnWriteArrayList<>();
    private Paint linePaint;
    /**
     * Any path whose color equals this one is drawn with the erase radius, so erasing means
     * painting in the background color.
     */
    private int bgColor = Color.WHITE;

    private Canvas  mCanvas;
    private Bitmap  mBitmap = null;
    private Paint   mPaint;
    private Paint   clearPaint;
    /**
     * Last point accepted into the current stroke, used for the movement threshold in ACTION_MOVE.
     */
    private float   oldX, oldY;
    private RenderingThread drawingThread;

    private int     defaultPenRadius = 15;
    private int     erasePenRadius = 30;
    /**
     * Set while clearScreenAnimated or redraw runs; onTouch, both animations and drawModelAnimated
     * return early while it is true.
     */
    private volatile boolean drawing = false;
    /**
     * True between surfaceCreated and surfaceDestroyed; the renderer locks the surface only while
     * it holds, and enableSound uses it to start or finish the sound thread at once.
     */
    private boolean isCreated = false;

    private Path currentPath;
    /**
     * When true, the next finished stroke first empties paths, so drawing after a clear starts a
     * new path list.
     */
    private boolean clearCanvas = true;
    private boolean soundEnable = false;
    private String currentColor;
    private List<String> colors;
    private Random rnd = new Random();

    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CanvasView(Context context) {
        super(context);
        init();
    }

    public void enableSound(boolean sound){
        // Over a live surface the sound thread starts or finishes here, as surfaceCreated and
        // surfaceDestroyed would do.
        if (isCreated && sound != soundEnable) {
            if (sound) {
                soundPlayThread = new SoundPlayThread(getContext());
                soundPlayThread.start();
            } else {
                soundPlayThread.finish();
            }
        }
        // The flag is kept even without a surface, so surfaceCreated can start the sound thread
        // later.
        this.soundEnable = sound;
    }

    public void setCurrentColor(String currentColor) {
        this.currentColor = currentColor;
    }

    public void setColors(List<String> colors) {
        this.colors = colors;
    }

    /**
     * Called by every constructor: registers this view for surface callbacks and touches and
     * prepares the round-capped stroke paint, the dithered bitmap paint and the fill paint used
     * for clearing.
     */
    protected void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);

        getHolder().addCallback(this);
        setOnTouchListener(this);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);

        mPaint = new Paint(Paint.DITHER_FLAG);

        clearPaint = new Paint();
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setColor(bgColor);
        clearCanvas = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // The bitmap is rebuilt at the surface size on each surfaceCreated, so earlier pixels are
        // lost; clearScene and redrawScene below repaint the stored paths onto it.
        mBitmap = Bitmap.createBitmap (holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height(), Bitmap.Config.RGB_565);
        mCanvas = new Canvas (mBitmap);

        // Set before the renderer starts, since its loop copies the bitmap only while this is
        // true.
        isCreated = true;

        if (soundEnable) {
            soundPlayThread = new SoundPlayThread(getContext());
            soundPlayThread.start();
        }
        startDrawingThread();
        clearScene();
        redrawScene();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The pen is 2% of the surface width and the eraser three times that; width 1080 gives 21
        // and 63. surfaceCreated redraws before this runs, so that redraw uses the previous radii,
        // 15 and 30 the first time.
        defaultPenRadius = (int)(width * 2/100f);
        erasePenRadius = defaultPenRadius * 3;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The renderer is stopped and joined before isCreated is cleared, so it no longer locks
        // the destroyed surface.
        stopDrawingThread();
        isCreated = false;

        if (soundEnable) {
            soundPlayThread.finish();
        }
    }

    public boolean isCreated() {
        return isCreated;
    }

    /**
     * Any earlier renderer is stopped and joined first, so only one thread posts to the surface.
     */
    public void startDrawingThread() {
        if (drawingThread != null) {
            drawingThread.stopThread();
            try { drawingThread.join(); } catch (InterruptedException e) {}
        }
        drawingThread = new RenderingThread(getHolder());
        drawingThread.start();
    }

    public void stopDrawingThread() {
        if (drawingThread != null) {
            drawingThread.stopThread();
            try { drawingThread.join(); } catch (InterruptedException e) {}
            drawingThread = null;
        }
    }

    /**
     * Copies the whole off-screen bitmap to the surface, then sleeps 50 ms, until stopThread is
     * called.
     */
    private class RenderingThread extends Thread {

        private SurfaceHolder mSurfaceHolder;
        private volatile boolean mRunning = true;

        public RenderingThread(SurfaceHolder surfaceHolder) {
            mSurfaceHolder = surfaceHolder;
        }

        @Override
        public void run() {
            while (mRunning && !Thread.interrupted()) {
                Canvas c = null;
                try {
                    if (CanvasView.this.isCreated()) {
                        // lockCanvas can return null when the surface is not ready; the finally
                        // block posts only a canvas that was locked, even if drawing throws.
                        c = mSurfaceHolder.lockCanvas(null);
                        synchronized (mSurfaceHolder) {
                            if (c != null) c.drawBitmap (mBitmap, 0, 0, mPaint);
                        }
                    }
                } finally {
                    if (c != null) mSurfaceHolder.unlockCanvasAndPost(c);
                }
                try {
                    Thread.sleep(50);
                } catch(InterruptedException ex) {
                    // Sleep clears the interrupt status when it throws, so the loop ends through
                    // mRunning, which stopThread sets right after interrupting; at most one more
                    // frame is drawn.
                    continue;
                }
            }
        }
        void stopThread() { interrupt(); mRunning = false; }
    }

    /**
     * Fades the bitmap toward the background by painting it five times at alpha 200 with 100 ms
     * pauses; the caller is blocked for about half a second and the renderer shows each step.
     */
    public void clearScreenAnimated() {
        if (drawing) return;
        drawing = true;

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(bgColor);
        p.setAlpha (200);

        for (int i = 0; i < 5; i++) {
            mCanvas.drawPaint(p);
            try { Thread.sleep(100); } catch (InterruptedException e) {}
        }

        drawing = false;
        clearCanvas = true;
    }

    public void clearScene() {
        mCanvas.drawPaint(clearPaint);
    }

    /**
     * Repaints stored paths with pauses through redraw; clearCanvas becomes true only for an empty
     * list, so new strokes are appended to a replayed drawing.
     */
    public void redrawSceneAnimated() {
        if (drawing) return;
        clearScene();

        if (paths.size() > 0) {
            clearCanvas = false;
        } else {
            clearCanvas = true;
        }
        redraw();
    }

    /**
     * Reads mBitmap, which surfaceCreated creates, so the surface must exist; the model points are
     * scaled to the bitmap size and replace paths before the replay.
     */
    public void drawModelAnimated (ModelImageData model) {
        if (model == null) return;
        if (drawing) return;
        float w = mBitmap.getWidth();
        float h = mBitmap.getHeight();
        paths = ModelImageLoader.scale(model.getData(), w, h);
        clearScene();
        redrawSceneAnimated();
    }

    /**
     * Replays every path at once: multi-point paths go through the bezier buffer and single-point
     * paths become a dot. Color and width are set before each point so erasing paths get the wider
     * radius.
     */
    private void redrawScene() {
        for (Path p : paths) {
            int count = p.getPoints().size();
            if (count > 1) { // more than one point in path

                int ctr = 0;
                PointF p0 = p.getPoints().get(ctr); ctr++;
                curveInitPoint(p0.x, p0.y);

                while (ctr < count) {// draw from 2nd point on
                    PointF p1 = p.getPoints().get(ctr); ctr++;
                    int c = p.getPaint().getColor();
                    linePaint.setColor(c);
                    if (c == bgColor) {
                        linePaint.setStrokeWidth(erasePenRadius);
                    } else {
                        linePaint.setStrokeWidth(defaultPenRadius);
                    }
                    curveAddPoint(p1.x, p1.y);
                }
            } else {
                int c = p.getPaint().getColor();
                linePaint.setColor(c);
                if (c == bgColor) {
                    linePaint.setStrokeWidth(erasePenRadius);
                } else {
                    linePaint.setStrokeWidth(defaultPenRadius);
                }
                PointF p0 = p.getPoints().get(0);
                drawPoint(p0.x, p0.y); // just draw a dot
            }
        }
    }

    /**
     * Running bezier window shared by touch drawing and both replays; ctr counts points stored
     * after pts[0].
     */
    PointF pts[] = new PointF[5]; // bezier control points
    int ctr = 0;

    /**
     * Draws one cubic from pts[0] to pts[3] with pts[1] and pts[2] as controls, using linePaint's
     * current color and width.
     */
    private void drawCubicCurve() {
        // concrete DRAWING here
        android.graphics.Path path = new android.graphics.Path();
        path.moveTo(pts[0].x,pts[0].y);
        path.cubicTo(pts[1].x,pts[1].y,
                pts[2].x,pts[2].y,
                pts[3].x,pts[3].y);
        mCanvas.drawPath(path, linePaint);
    }

    private void drawPoint(float x, float y) {
        // A one-pixel line with the round cap shows as a dot the size of the stroke width.
        mCanvas.drawLine(x, y, x + 1, y, linePaint);
    }

    /*****************
     F R E E H A N D
     *****************/

    int freePenColorIndex = 0;

    /**
     * currentColor must be MainActivity.COLOR_ERASE, COLOR_FREE or a string that Color.parseColor
     * accepts.
     */
    private Path.Paint getNextPathPaint () {
        Path.Paint newPaint;
        if (currentColor.equals(MainActivity.COLOR_ERASE)) {
            newPaint = new Path.Paint(bgColor, erasePenRadius);
        } else if (currentColor.equals(MainActivity.COLOR_FREE)) {
            // Free mode moves to the next color on each stroke and wraps before the last four
            // entries: with 10 colors the order is 1, 2, 3, 4, 5, 0, 1. With five or fewer colors
            // it always uses index 0.
            freePenColorIndex++;
            if (freePenColorIndex >= colors.size() - 4) {
                freePenColorIndex = 0;
            }
            newPaint = new Path.Paint(Color.parseColor(colors.get(freePenColorIndex)), defaultPenRadius);
        } else {
            newPaint = new Path.Paint(Color.parseColor(currentColor), defaultPenRadius);
        }
        return newPaint;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // While an animation runs the event is ignored and reported as unhandled.
        if (drawing) return false;

        float x = motionEvent.getX();
        float y = motionEvent.getY();

        int action = motionEvent.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The paint is chosen once per stroke, and linePaint is set before the first dot
                // is drawn.
                Path.Paint np = getNextPathPaint();
                int c = np.getColor();
                linePaint.setColor(c);
                if (c == bgColor) {
                    linePaint.setStrokeWidth(erasePenRadius);
                } else {
                    linePaint.setStrokeWidth(defaultPenRadius);
                }

                // The stroke is added to paths only on ACTION_UP; until then it is drawn straight
                // onto the bitmap.
                currentPath = new Path(np);
                currentPath.addPoint(new PointF(x, y));

                drawPoint(x, y);
                curveInitPoint(x, y);

                oldX = x;
                oldY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves of 2 pixels or less are dropped, keeping near-duplicate points out of the
                // path and stopping the sound while the finger rests.
                if (Math.sqrt((oldX-x)*(oldX-x) + (oldY-y)*(oldY-y)) > 2) {
                    currentPath.addPoint(new PointF(x, y));
                    curveAddPoint(x, y); // add virtual curve point

                    oldX = x;
                    oldY = y;
                    if (soundEnable) {
                        soundPlayThread.startPlaySound();
                    }
                } else {
                    if (soundEnable) {
                        soundPlayThread.stopPlaySound();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // The first stroke after a clear replaces the old path list, matching the cleared
                // bitmap.
                if (clearCanvas) {
                    paths.clear();
                }
                if (soundEnable) {
                    soundPlayThread.stopPlaySound();
                }
                paths.add(currentPath);
                clearCanvas = false;
                break;
        }

        return true;
    }

    /**
     * Starts a new bezier window at this point; the next curveAddPoint fills pts[1].
     */
    private void curveInitPoint(float x, float y) {
        ctr = 0;
        pts[0] = new PointF (x, y);
    }

    /**
     * On every fourth added point, pts[3] becomes the midpoint of pts[2] and pts[4] and a cubic is
     * drawn to it; then pts[3] and pts[4] become the new pts[0] and pts[1], so segments join
     * smoothly. Points A, B, C, D, E draw A to mid(C, E) with B and C as controls.
     */
    private void curveAddPoint(float x, float y) {
        ctr++; pts[ctr] = new PointF (x, y);
        if (ctr == 4) {
            pts[3] = new PointF ((pts[2].x + pts[4].x)/2.0f,
                    (pts[2].y + pts[4].y)/2.0f);
            drawCubicCurve();
            pts[0] = pts[3];
            pts[1] = pts[4];
            ctr = 1;
        }
    }

    public Bitmap getmBitmap() {
        return mBitmap;
    }

    /**
     * Returns the field itself, which drawModelAnimated may later replace with a new list.
     */
    public List<Path> getPaths() {
        return paths;
    }

    /**
     * Pass one sums segment lengths. Pass two replays them, pausing 50 ms each time the running
     * length reaches pauseStep, which gives about 100 pauses whatever the drawing's size.
     */
    private void redraw() {
        // drawing stays set for the whole replay, and the sleeps block the calling thread.
        drawing = true;
        double totalLength = 0, accLength = 0;
        for (Path p : paths) {
            int count = p.getPoints().size();
            if (count > 1) {

                int ctr = 0;
                PointF p0 = p.getPoints().get(ctr); ctr++;
                while (ctr < count) {// draw from 2nd point on
                    PointF p1 = p.getPoints().get(ctr); ctr++;
                    totalLength += Math.sqrt ((p0.x-p1.x)*(p0.x-p1.x) + (p0.y-p1.y)*(p0.y-p1.y));
                    p0=p1;
                }
            }
        }

        // A total of 2000 px gives a pauseStep of 20, so a pause comes after about every 20 px of
        // path.
        double pauseStep = totalLength / 100;

        for (Path p : paths) {
            int count = p.getPoints().size();
            if (count > 1) {

                int ctr = 0;
                PointF p0 = p.getPoints().get(ctr); ctr++;
                curveInitPoint(p0.x, p0.y);

                while (ctr < count) {// draw from 2nd point on
                    PointF p1 = p.getPoints().get(ctr); ctr++;
                    accLength += Math.sqrt ((p0.x-p1.x)*(p0.x-p1.x) + (p0.y-p1.y)*(p0.y-p1.y));
                    if (accLength >= pauseStep) { // wait a little before paint another line
                        try { Thread.sleep(50); } catch (InterruptedException e) {}
                        // The excess over pauseStep is dropped, so one long segment causes only
                        // one pause.
                        accLength = 0;
                    }
                    int c = p.getPaint().getColor();
                    linePaint.setColor(c);
                    if (c == bgColor) {
                        linePaint.setStrokeWidth(erasePenRadius);
                    } else {
                        linePaint.setStrokeWidth(defaultPenRadius);
                    }
                    curveAddPoint(p1.x, p1.y);
                    p0=p1;
                }
            } else {
                int c = p.getPaint().getColor();
                linePaint.setColor(c);
                if (c == bgColor) {
                    linePaint.setStrokeWidth(erasePenRadius);
                } else {
                    linePaint.setStrokeWidth(defaultPenRadius);
                }
                PointF p0 = p.getPoints().get(0);
                drawPoint(p0.x, p0.y); // just draw a dot
            }
        }
        drawing = false;
    }

    /**
     * Created in surfaceCreated or enableSound; every use here is guarded by soundEnable.
     */
    SoundPlayThread soundPlayThread;
}
