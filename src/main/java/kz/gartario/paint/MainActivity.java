/*
 * Runs a drawing screen: a CanvasView, a row of action buttons, a 20-color palette with eraser and
 * free pen, and an overlay dialog whose three galleries show model pictures from bundled assets
 * under levels, from files the user saved under my_images, and from a list fetched over HTTP.
 * onCreate wires the views and builds the gallery cells. Sizes derive from the decor width, so
 * setSize applies them after the first layout and only then starts the background loaders. Loaders
 * parse strokes with ModelImageLoader and attach ModelImageData to each cell. A tapped cell parks
 * its data in the dialog's tag and sends message 0 to handlerDrawAnimated, which animates it onto
 * the canvas.
 */
package kz.gartario.paint;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainActivity extends Activity {

    /**
     * A single empty click listener makes this panel clickable, so taps that land on it are
     * handled by it and go no further.
     */
    private View imageSelectionView;

    /**
     * Dimmed overlay holding the gallery dialog. The draw button shows it; a tap on it, the close
     * button or a cell tap hides it. Its tag is the handoff slot for the chosen ModelImageData:
     * cell listeners set it, and handlerDrawAnimated reads it on message 0 and resets it to null.
     */
    private RelativeLayout imageDialogView;
    /**
     * Row holding the top action buttons. setSize changes their params in place and then asks this
     * row to lay out again.
     */
    private LinearLayout buttonLayout;
    /**
     * Список с кнопками
     */
    private ImageView clearButton;
    private ImageView drawButton;
    private ImageView saveButton;
    private ImageView reDrawButton;
    private LinearLayout penLayout;
    private CanvasView c;
    private RelativeLayout mainLayout;
    private ImageView closeButton;

    /**
     * Each of these containers receives two vertical LinearLayout columns, at child index 0 (left)
     * and 1 (right). Later code casts getChildAt(0) and getChildAt(1) and depends on that order.
     */
    private LinearLayout defaultImageTable;
    private LinearLayout internetImageTable;
    private LinearLayout myImageTable;

    /**
     * The folder buttons switch which of these scrolling galleries is visible.
     */
    private ScrollView defaultImageScrollView;
    private ScrollView internetImageScrollView;
    private ScrollView myImageScrollView;

    /**
     * Top action buttons are this many width units, where a unit is one hundredth of the decor
     * width (see getScreenWidthUnit). On a 1080-pixel-wide window that is 15 × 10.8 = 162 pixels
     * square.
     */
    private static final int topIconUnitCount = 15;

    /**
     * Height, in width units, of the eraser and free pen while not selected; palette buttons get
     * half of it. On a 1080-pixel window the pens are (int)(18 × 10.8) = 194 pixels tall and the
     * palette buttons 97.
     */
    private static final int bottomIconUnitCount = 18;

    /**
     * The image host. The system property base_host_dir points it at another host.
     */
    private static final String base_host_dir = System.getProperty("base_host_dir", "https://drawing-images.example");
    /**
     * Path under the host where both list.dat and the individual picture files are fetched. The
     * full address is the base host, then this path, then "/" and the file name.
     */
    private static final String image_host_dir = "/learn-to-draw/images/0";

    /**
     * Marker name for blank filler cells in the user gallery. Those cells get no click listener
     * and are set not deletable, and the my-images loader skips them.
     */
    private static final String EMPTY_FILE_NAME = "empty file";

    /**
     * Named tags for color views
     */
    public static final String COLOR_FREE = "freeColor";

    /**
     * Both pen tags go to canvasView.setCurrentColor in place of a hex color string, so the canvas
     * receives them through the same call as palette colors.
     */
    public static final String COLOR_ERASE = "eraserColor";

    /**
     * Filled by initColors before the layout is built. The palette loop reads indexes 0 to 19, so
     * the list must hold at least 20 entries; indexes 6 and 7 also color the gallery panel's
     * gradient.
     */
    private List<String> colors = new ArrayList<String>();

    /**
     * View containers
     */
    private TableLayout colorTableLayout;

    /**
     * View elements
     */
    private View eraserPenView;

    private View freePenView;

    /**
     * Created on the UI thread only after the remote list has been read, and started there at
     * once.
     */
    private InternetImageDataLoadThread internetImageDataLoadThread;

    /**
     * Holds the most recent my-images loader. loadMyImageList builds one that setSize starts, and
     * each loadMyImageItem replaces it with a one-cell loader that starts immediately.
     */
    private MyImageDataLoadThread myImageDataLoadThread;

    /**
     * Built in onCreate from the asset cells but started only in setSize, once the cells have real
     * sizes.
     */
    private DefaultImageDataLoadThread defaultImageDataLoadThread;

    private ImageView internetImageButton;

    private ImageView myImageButton;
    private ImageView defaultImageButton;

    private CanvasView canvasView;


    /**
     * Builds the screen in a fixed order. Settings must be initialized before the sound property
     * is read. colors must be filled before the canvas receives them and before the palette and
     * panel gradient read them. Cell and button sizes cannot be computed yet because the decor
     * view has not been laid out, so they are left to setSize, which a one-shot global layout
     * listener calls at the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Settings is a shared singleton backed by this file; the loadProperty call below depends
        // on this init having run.
        File fileSettings = new File(getFilesDir(), "settings.dat");
        Settings.INSTANCE.init(fileSettings);

        initColors();
        setContentView(R.layout.main);

        /**
         * Views
         */
        canvasView = (CanvasView)findViewById(R.id.canvasView);
        canvasView.setColors(colors);

        // A missing property (null) leaves the canvas sound setting as it was. Any stored value
        // other than SOUND_ON turns sound off.
        String soundEnabledStrVal = Settings.INSTANCE.loadProperty(Settings.SOUND_ENABLE_PROP);

        if(soundEnabledStrVal!=null) {
            if(soundEnabledStrVal.equals(Settings.SOUND_ON)) {
                canvasView.enableSound(true);
            }
            else {
                canvasView.enableSound(false);
            }
        }

        mainLayout = (RelativeLayout)findViewById(R.id.main);

        penLayout = (LinearLayout)findViewById(R.id.penLayout);

        /**
         * Buttons
         */
        clearButton = (ImageView)findViewById(R.id.imageView2);
        drawButton = (ImageView)findViewById(R.id.imageView3);
        saveButton = (ImageView)findViewById(R.id.imageView6);
        reDrawButton = (ImageView)findViewById(R.id.imageView4);

        colorTableLayout = (TableLayout) findViewById(R.id.colorTableLayout);

        imageSelectionView = findViewById(R.id.imageSelectionView);
        closeButton = (ImageView) findViewById(R.id.closeButton);
        defaultImageScrollView = (ScrollView) findViewById(R.id.defaultImageScrollView);
        internetImageScrollView = (ScrollView) findViewById(R.id.internetImageScrollView);
        myImageScrollView = (ScrollView) findViewById(R.id.myImageScrollView);

        defaultImageTable = (LinearLayout) findViewById(R.id.defaultImageTable);
        internetImageTable = (LinearLayout) findViewById(R.id.internetImageTable);
        myImageTable = (LinearLayout) findViewById(R.id.myImageTable);

        imageDialogView = (RelativeLayout)findViewById(R.id.imageDialogView);
        buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);

        defaultImageButton = (ImageView)findViewById(R.id.defaultImageButton);
        internetImageButton = (ImageView)findViewById(R.id.internetImageButton);
        myImageButton = (ImageView)findViewById(R.id.myImageButton);

        // Alpha 150 of 255 makes the gray backdrop about 59% opaque over the canvas. The overlay
        // starts hidden until the draw button shows it.
        imageDialogView.setBackgroundColor(Color.argb(150, 50, 50, 50));
        imageDialogView.setVisibility(View.GONE);

        // Tapping the backdrop closes the dialog without choosing anything.
        imageDialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageDialogView.setVisibility(View.GONE);
            }
        });

        // A null tag means no picture is waiting to be drawn.
        imageDialogView.setTag(null);

        GradientDrawable imageSelectionViewGradientDrawable = new GradientDrawable();
        imageSelectionViewGradientDrawable.setOrientation(GradientDrawable.Orientation.TL_BR);
        // The panel gradient runs from top-left to bottom-right between palette colors 6 and 7, so
        // those indexes must exist when this runs.
        imageSelectionViewGradientDrawable.setColors(new int[]{Color.parseColor(colors.get(6)),Color.parseColor(colors.get(7))});
        imageSelectionViewGradientDrawable.setCornerRadius(20.0f);
        imageSelectionView.setBackground(imageSelectionViewGradientDrawable);


        imageSelectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // A 20-pixel left margin spaces the folder buttons apart. Each scroll view below gets the
        // same light gray background, 20-pixel side and bottom margins and 10-pixel padding.
        LinearLayout.LayoutParams myImageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        myImageParams.setMargins(20, 0, 0, 0);

        myImageButton.setLayoutParams(myImageParams);
        GradientDrawable myImageScrollViewBackgroundGradientDrawable =  new GradientDrawable();
        myImageScrollViewBackgroundGradientDrawable.setOrientation(GradientDrawable.Orientation.TL_BR);
        myImageScrollViewBackgroundGradientDrawable.setColor(Color.LTGRAY);

        myImageScrollView.setBackground(myImageScrollViewBackgroundGradientDrawable);
        myImageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        myImageParams.setMargins(20,10, 20, 20);

        myImageScrollView.setLayoutParams(myImageParams);
        myImageScrollView.setPadding(10, 10, 10, 10);

        LinearLayout.LayoutParams internetImageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        internetImageParams.setMargins(20, 0, 0, 0);
        internetImageButton.setLayoutParams(internetImageParams);
        GradientDrawable internetImageScrollViewBackgroundGradientDrawable =  new GradientDrawable();
        internetImageScrollViewBackgroundGradientDrawable.setOrientation(GradientDrawable.Orientation.TL_BR);
        internetImageScrollViewBackgroundGradientDrawable.setColor(Color.LTGRAY);

        internetImageScrollView.setBackground(internetImageScrollViewBackgroundGradientDrawable);
        internetImageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        internetImageParams.setMargins(20, 10, 20, 20);

        internetImageScrollView.setLayoutParams(internetImageParams);
        internetImageScrollView.setPadding(10, 10, 10, 10);

        GradientDrawable defaultImageScrollViewBackgroundGradientDrawable =  new GradientDrawable();
        defaultImageScrollViewBackgroundGradientDrawable.setOrientation(GradientDrawable.Orientation.TL_BR);
        defaultImageScrollViewBackgroundGradientDrawable.setColor(Color.LTGRAY);

        defaultImageScrollView.setBackground(defaultImageScrollViewBackgroundGradientDrawable);
        LinearLayout.LayoutParams outParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        outParams.setMargins(20,10, 20, 20);

        defaultImageScrollView.setLayoutParams(outParams);
        defaultImageScrollView.setPadding(10, 10, 10, 10);

        // Pairs each asset cell with its file name; DefaultImageDataLoadThread later loads that
        // file and fills the cell.
        List<Pair<ModelImageView, String>> defaultImageDataLoadThreadList = new ArrayList<Pair<ModelImageView, String>>();

        String[] localFilenameList = new String[0];

        // If listing the assets fails, the empty array stays. The loop then adds no cells, and the
        // default gallery shows only two empty columns.
        try {
            localFilenameList = this.getAssets().list("levels");
        } catch (IOException e) {
        }

        LinearLayout lTable = new LinearLayout(this);
        lTable.setOrientation(LinearLayout.VERTICAL);
        lTable.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout rTable = new LinearLayout(this);
        rTable.setOrientation(LinearLayout.VERTICAL);
        rTable.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        defaultImageTable.addView(lTable);
        defaultImageTable.addView(rTable);

        // One cell per file under levels; the cell stays blank until its loader sets its data.
        for (int k = 0; k < localFilenameList.length; k++) {
            final String itmFilename = localFilenameList[k];
            final ModelImageView modelImageView = new ModelImageView(this);
            defaultImageDataLoadThreadList.add(new Pair(modelImageView, itmFilename));

            GradientDrawable gd =  new GradientDrawable();
            gd.setOrientation(GradientDrawable.Orientation.TL_BR);
            gd.setColor(Color.WHITE);
            gd.setCornerRadius(10);

            modelImageView.setBackground(gd);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(5,5,5,5);
            modelImageView.setLayoutParams(params);

            // Tapping a cell closes the dialog and parks the cell's data in the dialog tag.
            // handlerDrawAnimated then draws it on the UI thread.
            modelImageView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imageDialogView.setVisibility(View.GONE);
                            ModelImageView itmModelImageView = (ModelImageView)v;
                            ModelImageData modelImageData = itmModelImageView.getModelImageData();
                            imageDialogView.setTag(modelImageData);
                            handlerDrawAnimated.sendEmptyMessage(0);
                        }
                    }
            );
            // Even indexes fill the left column and odd ones the right: files 0, 2 and 4 go left
            // and 1 and 3 go right. With an odd count the left column has one more cell.
            if( k % 2==0)
            {
                lTable.addView(modelImageView);
            }
            else {
                rTable.addView(modelImageView);
            }

        }

        // Not started here; setSize starts it after the cells are sized.
        defaultImageDataLoadThread = new DefaultImageDataLoadThread(defaultImageDataLoadThreadList);

        // loadMyImageList builds the user gallery and an unstarted loader. loadInternetImageList
        // only adds the two empty columns that InternetImageListLoadThread fills later.
        loadMyImageList();
        loadInternetImageList();

        // Initial state: the default gallery shows and the user gallery is hidden. The internet
        // gallery keeps the visibility set in the layout.
        defaultImageScrollView.setVisibility(View.VISIBLE);
        myImageScrollView.setVisibility(View.GONE);

        // Each folder button swaps its own icon to the selected variant and resets the other two.
        // It then shows only its own gallery.
        defaultImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultImageButton.setImageResource(R.drawable.default_image_folder_selected);
                myImageButton.setImageResource(R.drawable.my_image_folder);
                internetImageButton.setImageResource(R.drawable.internet_image_folder);

                myImageScrollView.setVisibility(View.GONE);
                internetImageScrollView.setVisibility(View.GONE);
                defaultImageScrollView.setVisibility(View.VISIBLE);
            }
        });

        internetImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultImageButton.setImageResource(R.drawable.default_image_folder);
                myImageButton.setImageResource(R.drawable.my_image_folder);
                internetImageButton.setImageResource(R.drawable.internet_image_folder_selected);

                defaultImageScrollView.setVisibility(View.GONE);
                internetImageScrollView.setVisibility(View.VISIBLE);
                myImageScrollView.setVisibility(View.GONE);
            }
        });

        myImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultImageButton.setImageResource(R.drawable.default_image_folder);
                internetImageButton.setImageResource(R.drawable.internet_image_folder);
                myImageButton.setImageResource(R.drawable.my_image_folder_selected);

                defaultImageScrollView.setVisibility(View.GONE);
                internetImageScrollView.setVisibility(View.GONE);
                myImageScrollView.setVisibility(View.VISIBLE);
            }
        });


        /**
         * Button click listeners
         */
        drawButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                imageDialogView.setVisibility(View.VISIBLE);
            }
        });

        // Saving asks for confirmation first. On yes, saveImage writes the file and returns its
        // name (the eight-digit id plus .dat), and loadMyImageItem turns that name into a new cell
        // at the top of the user gallery.
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                //Yes button clicked
                                String imageId = saveImage();
                                loadMyImageItem(imageId);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };
                String message = getResources().getString(R.string.save_image_msg);
                String label_yes = getResources().getString(R.string.button_yes);
                String label_no = getResources().getString(R.string.button_no);

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(message)
                        .setPositiveButton(label_yes, dialogClickListener)
                        .setNegativeButton(label_no, dialogClickListener).show();

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageDialogView.setVisibility(View.GONE);
            }
        });

        reDrawButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                canvasView.redrawSceneAnimated();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                canvasView.clearScreenAnimated();
            }
        });

        /**
         * Eraser view
         */
        eraserPenView = (ImageView)findViewById(R.id.eraseView);
        // The eraser is tagged with COLOR_ERASE. onErasePenClick sends that tag to the canvas and
        // enlarges this view to mark it chosen.
        eraserPenView.setPadding(2,0,0,0);
        eraserPenView.setTag(COLOR_ERASE);
        eraserPenView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onErasePenClick(v);
            }
        });

        /**
         * Free modeView
         */
        freePenView = (ImageView)findViewById(R.id.freePenView);
        // Same scheme as the eraser, with the COLOR_FREE tag; setSize sets this view's width and
        // height.
        freePenView.setPadding(0,0,2,0);
        freePenView.setTag(COLOR_FREE);
        freePenView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onFreePenPenClick(v);
            }
        });

        /**
         * Color palette: two lines of ten color buttons
         */
        int it = 0;

        // The counter it runs from 0 to 19 across both rows, so row 0 takes colors 0 to 9 and row
        // 1 takes 10 to 19. Each button's tag is its hex string, which onColorPenClick and
        // clearAllPenViews parse back to rebuild the button's drawable.
        for (int i = 0; i < 2; i++) {
            LinearLayout colorLineLayout = new LinearLayout(this);
            colorLineLayout.setOrientation(LinearLayout.HORIZONTAL);
            colorLineLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int k = 0; k < 10; k++, it++) {
                final Button penColorItemView = new Button(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, 0);
                penColorItemView.setLayoutParams(params);

                GradientDrawable penColorItemViewGradientDrawable =  new GradientDrawable();
                penColorItemViewGradientDrawable.setOrientation(GradientDrawable.Orientation.TL_BR);
                // Each button owns its GradientDrawable; selection later changes this same
                // instance in place.
                penColorItemViewGradientDrawable.setColor(Color.parseColor(colors.get(it)));
                penColorItemViewGradientDrawable.setStroke(1, Color.LTGRAY);
                penColorItemView.setBackground(penColorItemViewGradientDrawable);
                penColorItemView.setTag(colors.get(it));
                penColorItemView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onColorPenClick(penColorItemView);
                    }
                });
                colorLineLayout.addView(penColorItemView);
            }
            colorTableLayout.addView(colorLineLayout);
        }

        /**
         * Setup View Layout size on render
         */
        final View decorView = getWindow().getDecorView();
        // Sizes derive from the decor width, which is 0 until the first layout. The listener
        // removes itself before calling setSize, so setSize runs once. A second run would call
        // start() again on loader threads that are already started, and Thread rejects that with
        // IllegalThreadStateException.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setSize();
            }
        });
    }
    /**
     * Builds a string of fileCodeLength random decimal digits, one nextInt(10) at a time, keeping
     * leading zeros. Length 8 gives ids from 00000000 to 99999999, and saveImage uses the result
     * as the file name stem.
     */
    private synchronized String generateString(int fileCodeLength) {
        Random random = new Random();

        String fileCode = "";
        for(int i=0;i<fileCodeLength; i++) {
            fileCode = fileCode.concat(String.valueOf(random.nextInt(10)));
        }
        return fileCode;
    }
    /**
     * Directory for user-saved pictures inside the app's private files dir. loadMyImageList
     * creates it, and saving, deleting and loading all resolve names against it.
     */
    private File getMyFileDir() {
        return new File(getFilesDir(), "my_images/");
    }

    /**
     * Writes the canvas strokes one value per line: first the path count, then for each path its
     * point count, its color as #RRGGBB, a fixed 0 line, and x and y for every point.
     * MyImageDataLoadThread reads these files back through ModelImageLoader.loadDataFromFile, so
     * this layout must stay in step with that reader. The bitmap is also added to the system
     * gallery, and the .dat file name is returned.
     */
    private String saveImage() {
        String imageId = generateString(8);
        String fileName = imageId + ".dat";
        BufferedWriter bw = null;
        try {
            File file = new File(getMyFileDir(), fileName);
            // An existing file with the same name is reused, and FileOutputStream then truncates
            // it.
            if(!file.exists()) {
                file.createNewFile();
            }
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
            int windowWidth = canvasView.getWidth();
            int windowHeight = canvasView.getHeight();
            // Scales the canvas width to 100, and y uses the same factor to keep the aspect ratio.
            // For a 1080 × 1920 canvas the factor is 100 / 1080 ≈ 0.0926.
            float scaleImageCoeff_x = 100.0f/windowWidth;//Масштаб для сохранения изображения
            float scaleImageCoeff_y = scaleImageCoeff_x;

            List<Path> paths =canvasView.getPaths();
            bw.write(String.valueOf(paths.size()));
            bw.newLine();

            for (int k = 0; k < paths.size(); k++) {
                Path itmPath = paths.get(k);

                bw.write(String.valueOf(itmPath.getPoints().size()));
                bw.newLine();

                // The mask drops the alpha and %06X zero-pads, so a paint color 0xFF00A6F6 becomes
                // #00A6F6.
                bw.write("#"+String.format("%06X", (0xFFFFFF & itmPath.getPaint().getColor())));//пишем цвет
                bw.newLine();

                bw.write("0");
                bw.newLine();

                for (PointF pointF : itmPath.getPoints()) {
                    // With the 1080 × 1920 canvas, point (540, 480) is written as x = 540 × 0.0926
                    // = 50.0 and y = (1920 − 480) × 0.0926 ≈ 133.3. Subtracting from the height
                    // flips y so that it grows upward.
                    bw.write(String.valueOf(pointF.x*scaleImageCoeff_x));
                    bw.newLine();
                    bw.write(String.valueOf((windowHeight-pointF.y)*scaleImageCoeff_y));
                    bw.newLine();
                }
            }

        } catch(IOException e) {
            // the file name is returned even if writing failed
        }
        finally {
            if(bw!=null) {
                try {
                    bw.close();
                } catch (IOException e) {
                }
            }
        }
        // Runs after the writer is closed, whether or not writing succeeded; saveImageToGallery
        // ignores its own failures.
        saveImageToGallery(canvasView.getmBitmap(), imageId);
        return fileName;
    }

    /**
     * Inserts the bitmap through MediaStore with imageId.jpg as the title and a fixed description.
     * Any exception is dropped, so the stroke file already written is unaffected.
     */
    private void saveImageToGallery(Bitmap mBitmap, String imageId) {
        String name = imageId+".jpg";
        try {
            MediaStore.Images.Media.insertImage(getContentResolver(), mBitmap, name , "Learn To Draw Image");
        } catch (Exception e) {
        }
    }
    /**
     * Загрузить изборжение
     * @param filename
     */
    private void loadMyImageItem(final String filename) {
        // Adds one cell for a freshly saved file at the top of a user-gallery column and loads it
        // right away with its own one-item MyImageDataLoadThread. The cell size follows setSize's
        // rule for user cells. For a 1080 × 2160 decor the width is (int)(30 × 10.8) = 324 and the
        // height is 324 × 2160 / 1080 = 648 plus 324 / 4 = 81, giving 729.
        final ModelImageCloseableView modelImageView = new ModelImageCloseableView(MainActivity.this);

        GradientDrawable gd =  new GradientDrawable();
        gd.setOrientation(GradientDrawable.Orientation.TL_BR);
        gd.setColor(Color.WHITE);
        gd.setCornerRadius(10);

        modelImageView.setBackground(gd);

        int width = getWindow().getDecorView().getWidth();
        int height = getWindow().getDecorView().getHeight();

        int galleryImageWidth = (int) (30 * getScreenWidthUnit());
        int galleryImageHeight = (int) (30 * getScreenWidthUnit() * ((float) height / width));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 5, 5, 5);

        params.height = galleryImageHeight + galleryImageWidth / 4;
        params.width = galleryImageWidth;

        modelImageView.setLayoutParams(params);

        // Uses the two columns that loadMyImageList put into myImageTable.
        final LinearLayout lTable = (LinearLayout) myImageTable.getChildAt(0);
        final LinearLayout rTable = (LinearLayout) myImageTable.getChildAt(1);

        modelImageView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imageDialogView.setVisibility(View.GONE);
                        ModelImageCloseableView itmModelImageView = (ModelImageCloseableView) v;
                        ModelImageData modelImageData = itmModelImageView.getModelImageData();
                        imageDialogView.setTag(modelImageData);
                        handlerDrawAnimated.sendEmptyMessage(0);
                    }
                }
        );

        // Deleting asks for confirmation first. It then removes the cell from whichever column
        // holds it (removeView on the other column finds nothing) and deletes the file with the
        // name this method was given.
        modelImageView.getDeleteImageView().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ModelImageData modelImageData = modelImageView.getModelImageData();
                                        lTable.removeView(modelImageView);
                                        rTable.removeView(modelImageView);
                                        File myImageFile = new File(getMyFileDir(), filename);
                                        if(myImageFile.exists()) {
                                            myImageFile.delete();

                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //No button clicked
                                        break;
                                }
                            }
                        };
                        String message = getResources().getString(R.string.delete_image_msg);
                        String label_yes = getResources().getString(R.string.button_yes);
                        String label_no = getResources().getString(R.string.button_no);

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage(message)
                                .setPositiveButton(label_yes, dialogClickListener)
                                .setNegativeButton(label_no, dialogClickListener).show();
                    }
                }
        );

        // With equal column lengths the new cell goes to the left column, otherwise to the right.
        // It is inserted at index 0 so the newest shows first: left 3 and right 3 puts it left,
        // left 4 and right 3 puts it right.
        if(lTable.getChildCount()==rTable.getChildCount()) {
            lTable.addView(modelImageView, 0);
        }
        else {
            rTable.addView(modelImageView, 0);
        }
        // Started at once because the window is already laid out; it replaces the field's previous
        // reference.
        List<Pair<ModelImageCloseableView, String>> myImageDataLoadThreadList = new ArrayList<>();
        myImageDataLoadThreadList.add(new Pair(modelImageView, filename));
        myImageDataLoadThread = new MyImageDataLoadThread(myImageDataLoadThreadList);
        myImageDataLoadThread.start();
        myImageTable.invalidate();
    }
    /**
     * Подготовить две колонки для изображений из интернета
     */
    private void loadInternetImageList() {
        // Column 0 is the left column and column 1 the right; the internet list thread adds cells
        // to both by index.
        LinearLayout lTable = new LinearLayout(this);
        lTable.setOrientation(LinearLayout.VERTICAL);
        lTable.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout rTable = new LinearLayout(this);
        rTable.setOrientation(LinearLayout.VERTICAL);
        rTable.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        internetImageTable.addView(lTable);
        internetImageTable.addView(rTable);
    }
    /**
     * Rebuilds the user gallery from my_images, newest file first, followed by four blank filler
     * cells. Three saved files give seven cells: indexes 0, 2, 4 and 6 on the left, 1, 3 and 5 on
     * the right. Its loader is stored but left for setSize to start.
     */
    private void loadMyImageList() {
        File dirImages = getMyFileDir();
        // If the directory is missing and cannot be made, the method returns before adding any
        // columns.
        if(!dirImages.exists()) {
            boolean success = dirImages.mkdir();
            if(!success) {
                return;//Если не удалось создать папку с пользовательскими данными, ошибка!
            }
        }

        File[] myImagesInCache = dirImages.listFiles();
        if(myImagesInCache==null) {
            return;//фатальный провал, ошибка, папка для своих изображений не существует
        }
        // Comparing object2 against object1 sorts by lastModified in descending order, so the most
        // recently written file comes first.
        Arrays.sort(myImagesInCache, new Comparator<File>() {
            public int compare(File object1, File object2) {
                return (Long.valueOf(object2.lastModified()).compareTo(Long.valueOf(object1.lastModified())));
            }
        });

        List<String> myImageList = new ArrayList<String>();
        for (File idx:myImagesInCache) {
            myImageList.add(idx.getName());
        }
        // The four fillers keep the gallery from looking empty when nothing has been saved.
        myImageList.add(EMPTY_FILE_NAME);
        myImageList.add(EMPTY_FILE_NAME);
        myImageList.add(EMPTY_FILE_NAME);
        myImageList.add(EMPTY_FILE_NAME);


        // Clears any earlier columns so the table ends up holding only the two made below.
        myImageTable.removeAllViews();

        LinearLayout lTable = new LinearLayout(this);
        lTable.setOrientation(LinearLayout.VERTICAL);
        lTable.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout rTable = new LinearLayout(this);
        rTable.setOrientation(LinearLayout.VERTICAL);
        rTable.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        myImageTable.addView(lTable);
        myImageTable.addView(rTable);

        List<Pair<ModelImageCloseableView, String>> myImageDataLoadThreadList = new ArrayList<Pair<ModelImageCloseableView, String>>();
        for (int k = 0; k < myImageList.size(); k++) {
            final String itmFilename = myImageList.get(k);
            final ModelImageCloseableView modelImageView = new ModelImageCloseableView(MainActivity.this);
            // Filler cells cannot be deleted.
            if(itmFilename.equals(EMPTY_FILE_NAME)) {
                modelImageView.setDeletable(false);
            }
            myImageDataLoadThreadList.add(new Pair(modelImageView, itmFilename));

            GradientDrawable gd =  new GradientDrawable();
            gd.setOrientation(GradientDrawable.Orientation.TL_BR);
            gd.setColor(Color.WHITE);
            gd.setCornerRadius(10);

            modelImageView.setBackground(gd);

            // Called from onCreate, the decor is not laid out yet, so its width and height are 0.
            // The unit is then 0 and 0 / 0 is NaN, and both sizes cast to 0; setSize later
            // replaces them with real values.
            int width = getWindow().getDecorView().getWidth();
            int height = getWindow().getDecorView().getHeight();

            int galleryImageWidth = (int) (30 * getScreenWidthUnit());
            int galleryImageHeight = (int) (30 * getScreenWidthUnit() * ((float) height / width));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(5, 5, 5, 5);

            params.height = galleryImageHeight;
            params.width = galleryImageWidth;

            modelImageView.setLayoutParams(params);

            // Fillers get no tap listener, so tapping one draws nothing.
            if(!itmFilename.equals(EMPTY_FILE_NAME)) {
                modelImageView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imageDialogView.setVisibility(View.GONE);
                                ModelImageCloseableView itmModelImageView = (ModelImageCloseableView) v;
                                ModelImageData modelImageData = itmModelImageView.getModelImageData();
                                imageDialogView.setTag(modelImageData);
                                handlerDrawAnimated.sendEmptyMessage(0);
                            }
                        }
                );
            }

            // The delete confirmation matches loadMyImageItem's: it removes the cell from its
            // column and deletes the file named itmFilename.
            modelImageView.getDeleteImageView().setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which){
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ModelImageData modelImageData = modelImageView.getModelImageData();
                                            lTable.removeView(modelImageView);
                                            rTable.removeView(modelImageView);
                                            File myImageFile = new File(getMyFileDir(), itmFilename);
                                            if(myImageFile.exists()) {
                                                myImageFile.delete();

                                            }
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            //No button clicked
                                            break;
                                    }
                                }
                            };
                            String message = getResources().getString(R.string.delete_image_msg);
                            String label_yes = getResources().getString(R.string.button_yes);
                            String label_no = getResources().getString(R.string.button_no);

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage(message)
                                    .setPositiveButton(label_yes, dialogClickListener)
                                    .setNegativeButton(label_no, dialogClickListener).show();
                        }
                    }
            );


            if( k % 2==0)
            {
                lTable.addView(modelImageView);
            }
            else {
                rTable.addView(modelImageView);
            }
        }
        myImageTable.invalidate();
        // Stored unstarted; setSize starts it after sizing these cells.
        myImageDataLoadThread = new MyImageDataLoadThread(myImageDataLoadThreadList);
    }
    /**
     * Initialize list of available colors
     */
    private void initColors() {
        // Twenty hex strings in palette order: the first ten form row one and the last ten row
        // two. Index 0 becomes the starting pen in setSize, and indexes 6 and 7 color the gallery
        // panel.
        colors.add("#F6402C");
        colors.add("#EB1460");
        colors.add("#9C1AB1");
        colors.add("#6633B9");
        colors.add("#3D4DB7");
        colors.add("#1093F5");
        colors.add("#00A6F6");
        colors.add("#00BBD5");

        colors.add("#009687");
        colors.add("#46AF4A");
        colors.add("#88C440");
        colors.add("#CCDD1E");
        colors.add("#FFEC16");
        colors.add("#FFC100");
        colors.add("#FF9800");
        colors.add("#FF5505");

        colors.add("#7A5547");
        colors.add("#9D9D9D");
        colors.add("#5E7C8B");
        colors.add("#3e3e3e");
    }

    /**
     * Handle free pen selection
     * @param v - clicked Button
     */
    public void onFreePenPenClick(View v) {
        //get color from tag
        String tag = (String) v.getTag();

        // The tag here is COLOR_FREE, which the canvas receives in place of a hex color.
        canvasView.setCurrentColor(tag);

        // set activity view feedback
        clearErasePenView();
        // The eraser and every palette button are reset before this pen is enlarged, so only one
        // pen looks selected.
        clearAllPenViews();

        ImageView iv = (ImageView) v;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv.getLayoutParams();
        // A selected pen is drawn 22 units high. Deselected pens go back to bottomIconUnitCount
        // units.
        layoutParams.height = (int) (22*getScreenWidthUnit());
        // Setting the params again makes the view lay out with the new height. On a 1080-pixel
        // window the pen grows from 194 to (int)(22 × 10.8) = 237 pixels.
        iv.setLayoutParams(layoutParams);
    }

    /**
     * Handle erase selection
     * @param v - clicked Button
     */
    public void onErasePenClick(View v) {
        // set mode to erase freehand
        String tag = (String) v.getTag();

        // Sends COLOR_ERASE to the canvas, then resets the palette buttons and the free pen so
        // only the eraser is enlarged.
        canvasView.setCurrentColor(tag);

        clearAllPenViews();
        clearFreePenView();

        ImageView iv = (ImageView) v;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv.getLayoutParams();
        // Same 22-unit selected height as the free pen.
        layoutParams.height = (int) (22*getScreenWidthUnit());
        iv.setLayoutParams(layoutParams);
    }

    /**
     * Handle color pen selection
     * @param v - clicked Button
     */
    public void onColorPenClick(View v) {
        //get color from tag
        String tag = (String) v.getTag();

        // The tag is the button's own hex string, such as "#F6402C".
        canvasView.setCurrentColor(tag);

        // set activity view feedback
        clearErasePenView();
        // All pens are reset first, this button included; the code below then highlights only the
        // clicked button.
        clearFreePenView();
        clearAllPenViews();

        Button b = (Button) v;

        GradientDrawable gd = (GradientDrawable) b.getBackground();

        int penColor = Color.parseColor((String) b.getTag());

        // Seven stops with black in the middle (index 3) turn the flat fill into a radial pattern.
        // The pen color sits at the center and the edge, with a dark ring halfway out.
        gd.setColors(new int[]{penColor, penColor, penColor, Color.BLACK, penColor, penColor, penColor});
        // The radius is half the button width set in setSize, for example 89 / 2 = 44 pixels. The
        // width must already be set, which is why setSize calls this only after sizing the
        // palette.
        gd.setGradientRadius(v.getLayoutParams().width / 2);
        gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);

        b.setBackground(gd);
    }

    /**
     * Remove color erase highlight
     */
    private void clearErasePenView() {
        // Back to the unselected height of bottomIconUnitCount units, 194 pixels on a 1080-pixel
        // window.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) eraserPenView.getLayoutParams();
        layoutParams.height = (int) (bottomIconUnitCount*getScreenWidthUnit());
        eraserPenView.setLayoutParams(layoutParams);
    }

    /**
     * Remove color free highlight
     */
    private void clearFreePenView() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) freePenView.getLayoutParams();
        layoutParams.height = (int) (bottomIconUnitCount*getScreenWidthUnit());
        freePenView.setLayoutParams(layoutParams);
    }

    /**
     * Remove highlight from selected color
     */
    private void clearAllPenViews() {
        // Walks the two palette rows and resets every button's drawable to two equal stops of its
        // own color. The gradient type set by onColorPenClick stays radial, but equal stops draw a
        // flat fill.
        for (int i = 0; i < 2; i++) {
            LinearLayout colorLineLayout = (LinearLayout) colorTableLayout.getChildAt(i);
            for (int k = 0, l = colorLineLayout.getChildCount(); k < l; k++) {
                final Button penColorItemView = (Button) colorLineLayout.getChildAt(k);
                GradientDrawable penColorItemViewGradientDrawable =  (GradientDrawable) penColorItemView.getBackground();
                int penColor = Color.parseColor((String) penColorItemView.getTag());
                penColorItemViewGradientDrawable.setColors(new int[]{penColor,penColor});
                penColorItemView.setBackground(penColorItemViewGradientDrawable);
            }
        }
    }

    /**
     * Переключение подсветки цвета рисования на выбранный
     * @param tag
     */
    private void selectPen(String tag) {
        View decorView = getWindow().getDecorView();
        int width = decorView.getWidth();
        int height = decorView.getHeight();
        int size = (topIconUnitCount*width)/100;
        for (int i = 0, l = penLayout.getChildCount(); i < l; i++) {
            View child = penLayout.getChildAt(i);

            ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
            layoutParams.height = size;

            if((child.getTag() != null)) {
                if(child.getTag().equals(tag)) {
                    layoutParams.height = (int)(size*1.2);
                }
            }
            child.setLayoutParams(layoutParams);
            child.invalidate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the system bars through ViewUtils on every resume, not only at creation.
        ViewUtils.hideSystemUI(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * Method setting size based on layout size render  feature
     */
    private void setSize() {

        // Runs once after the first layout. It applies every width-based size, then starts the
        // asset, internet-list and my-images loaders, and finally selects the first palette color.
        // The examples below use a 1080 × 2160 decor, where one width unit is 10.8 pixels.
        View decorView = getWindow().getDecorView();

        int width = decorView.getWidth();

        int height = decorView.getHeight();

        // 15 units gives 162 pixels; the redraw button is twice as wide, at 324.
        int size = (int)((topIconUnitCount*getScreenWidthUnit()));

        clearButton.getLayoutParams().width = size;
        clearButton.getLayoutParams().height = size;

        drawButton.getLayoutParams().width = size;
        drawButton.getLayoutParams().height = size;

        reDrawButton.getLayoutParams().width = size * 2;
        reDrawButton.getLayoutParams().height = size;

        saveButton.getLayoutParams().width = size;
        saveButton.getLayoutParams().height = size;
        // The params were changed in place, so the row needs a layout pass to take them.
        buttonLayout.requestLayout();

        // The eraser and free pen share the 194-pixel height. Their widths are that height divided
        // by 1.8 and by 2.5: (int)(194 / 1.8) = 107 and (int)(194 / 2.5) = 77.
        int sizeErasePenHeight =  (int)(bottomIconUnitCount * getScreenWidthUnit());

        int sizePenHeight =  (int)(bottomIconUnitCount * getScreenWidthUnit());

        int sizeErasePenWidth =  (int)(sizePenHeight/1.8);

        eraserPenView.getLayoutParams().height = sizeErasePenHeight;
        eraserPenView.getLayoutParams().width = sizeErasePenWidth;

        int sizeFreePenWidth =  (int)(sizePenHeight/2.5);

        freePenView.getLayoutParams().height = sizePenHeight;
        freePenView.getLayoutParams().width = sizeFreePenWidth;

        // The gallery panel is 70% of the decor height, 1512 pixels on a 2160-pixel-tall window.
        imageSelectionView.getLayoutParams().height = (int)(70 * getScreenHeightUnit());

        // Folder buttons are 13 units square, 140 pixels.
        defaultImageButton.getLayoutParams().height= (int)(13 * getScreenWidthUnit());
        defaultImageButton.getLayoutParams().width= (int)(13 * getScreenWidthUnit());


        myImageButton.getLayoutParams().height= (int)(13 * getScreenWidthUnit());
        myImageButton.getLayoutParams().width= (int)(13 * getScreenWidthUnit());

        internetImageButton.getLayoutParams().height= (int)(13 * getScreenWidthUnit());
        internetImageButton.getLayoutParams().width= (int)(13 * getScreenWidthUnit());

        // The close button is 10 units square, 108 pixels.
        closeButton.getLayoutParams().height = (int)(10*getScreenWidthUnit());
        closeButton.getLayoutParams().width = (int)(10*getScreenWidthUnit());

        Button firstColorItemView = null;

        for (int i = 0; i < 2; i++) {
            LinearLayout colorLine = (LinearLayout) colorTableLayout.getChildAt(i);
            for (int k = 0, l = colorLine.getChildCount(); k < l; k++) {
                final Button colorView = (Button) colorLine.getChildAt(k);
                // Remembers the first button of the first row, the one holding colors[0], to
                // select at the end.
                if(firstColorItemView==null) {
                    firstColorItemView = colorView;
                }
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) colorView.getLayoutParams();
                // Palette buttons are half the pen height, 97 pixels.
                layoutParams.height = (int)(sizePenHeight/2f);
                // The row width left after the eraser and free pen is split evenly across the
                // row's buttons. The division is done on ints, so Math.round receives an already
                // truncated value: (1080 − 107 − 77) / 10 = 896 / 10 = 89.
                layoutParams.width = Math.round((width - sizeErasePenWidth- sizeFreePenWidth)/ colorLine.getChildCount());
                colorView.setLayoutParams(layoutParams);

                GradientDrawable gradientDrawable = (GradientDrawable)colorView.getBackground();

                // A corner radius of 3 units, about 32 pixels.
                gradientDrawable.setCornerRadius(getScreenWidthUnit()*3f);
                colorView.setBackground(gradientDrawable);
            }
        }

        // Gallery cells are 30 units wide and as tall as that width scaled by the window's aspect:
        // 324 wide and 324 × 2160 / 1080 = 648 tall.
        int galleryImageWidth = (int) (30 * getScreenWidthUnit());

        int galleryImageHeight = (int) (30 * getScreenWidthUnit() * ((float) height / width));

        for (int i = 0; i < 2; i++) {
            LinearLayout imageColumn = (LinearLayout) defaultImageTable.getChildAt(i);
            for (int k = 0, l = imageColumn.getChildCount(); k < l; k++) {
                final View imageView = imageColumn.getChildAt(k);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                layoutParams.height = galleryImageHeight;
                layoutParams.width = galleryImageWidth;

                imageView.setLayoutParams(layoutParams);
            }
        }
        // Loaders start only now, after the cells are sized. The internet list thread reads these
        // same sizes and then builds its own cells.
        defaultImageDataLoadThread.start();
        final InternetImageListLoadThread internetImageListLoadThread = new InternetImageListLoadThread(this);
        internetImageListLoadThread.start();

        for (int i = 0; i < 2; i++) {
            LinearLayout imageColumn = (LinearLayout) myImageTable.getChildAt(i);
            for (int k = 0, l = imageColumn.getChildCount(); k < l; k++) {
                final ModelImageCloseableView imageView = (ModelImageCloseableView) imageColumn.getChildAt(k);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                // User cells get an extra quarter of the width in height, 648 + 81 = 729, the same
                // rule loadMyImageItem uses.
                layoutParams.height = galleryImageHeight + Math.abs((int)(galleryImageWidth/4f));
                layoutParams.width = galleryImageWidth;

                imageView.setLayoutParams(layoutParams);
            }
        }
        // Starts the loader that loadMyImageList stored.
        myImageDataLoadThread.start();

        // Selecting the first color gives the canvas an initial pen and highlights that button.
        // This must follow the palette sizing, because the highlight radius reads the button
        // width.
        onColorPenClick(firstColorItemView);
    }

    /**
     * One hundredth of the decor width as a float, the unit behind every size here: 10.8 for a
     * 1080-pixel width, and 0 until the first layout.
     */
    private float getScreenWidthUnit() {
        return getWindow().getDecorView().getWidth()/100.0f;
    }

    private float getScreenHeightUnit() {
        return getWindow().getDecorView().getHeight()/100.0f;
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Background loader for the bundled cells. For each pair it opens levels/<name> from the
     * assets and parses it with ModelImageLoader.loadDataFromFile. It wraps the paths with the
     * name in ModelImageData, hands that to the cell, and calls postInvalidate, which requests a
     * redraw from a non-UI thread.
     */
    private class DefaultImageDataLoadThread extends Thread {
        private List<Pair<ModelImageView, String>> defaultImageDataLoadThreadList;

        public DefaultImageDataLoadThread(List<Pair<ModelImageView, String>> defaultImageDataLoadThreadList) {
            this.defaultImageDataLoadThreadList = defaultImageDataLoadThreadList;
        }

        @Override
        public void run() {
            for(Pair<ModelImageView, String> itm:defaultImageDataLoadThreadList) {
                List<Path> paths = new ArrayList<Path>();
                final String filename = itm.second;

                // On an IOException, paths stays an empty list, so the cell still receives data,
                // just with no strokes.
                try {
                    InputStream inputStream = getAssets().open("levels/"+filename);

                    paths = ModelImageLoader.loadDataFromFile(inputStream);

                } catch (IOException e) {
                }
                Log.i("Loading picture", "from file "+filename);
                ModelImageData modelImageData = new ModelImageData(itm.second, paths);
                itm.first.setModelImageData(modelImageData);
                itm.first.prepareToDraw();
                itm.first.postInvalidate();
            }
        }
    }
    /**
     * Background loader for remote cells, in list order. Each file is read from the base host, the
     * image path, "/" and the name, then parsed with loadDataFromInternet. Any exception for a
     * cell, whether from the network or the parser, sends message 2 carrying that cell, so
     * handlerDrawAnimated hides it on the UI thread rather than this thread touching the view.
     */
    private class InternetImageDataLoadThread extends Thread {
        private List<Pair<ModelImageView, String>> internetImageDataLoadThreadList;

        public InternetImageDataLoadThread(List<Pair<ModelImageView, String>> internetImageDataLoadThreadList) {
            this.internetImageDataLoadThreadList = internetImageDataLoadThreadList;
        }

        @Override
        public void run() {
            for(Pair<ModelImageView, String> itm:internetImageDataLoadThreadList) {
                List<Path> paths = new ArrayList<Path>();
                try {
                    String filename = itm.second;

                    if(filename.equals(EMPTY_FILE_NAME)) {
                        continue;
                    }

                    final URL imageLink = new URL(base_host_dir+image_host_dir + "/"+filename);//обращение на сервер
                    InputStream inputStream = imageLink.openStream();

                    paths = ModelImageLoader.loadDataFromInternet(inputStream);
                    ModelImageData modelImageData = new ModelImageData(itm.second, paths);

                    Log.i("Loading picture", "from internet "+filename);
                    itm.first.setModelImageData(modelImageData);
                    itm.first.prepareToDraw();
                    itm.first.postInvalidate();
                } catch (Exception e) {
                    /**
                     * Скрыть иконку, если картинка не загрузилась
                     */
                    Message message = new Message();
                    // what = 2 selects the hide branch of handlerDrawAnimated, and obj is the cell
                    // to hide.
                    message.what = 2;
                    message.obj = itm.first;
                    handlerDrawAnimated.sendMessage(message);
                }
            }

        }
    }
    /**
     * Background loader for user cells. Filler names are skipped, so those cells stay blank. Every
     * other file under my_images is parsed with loadDataFromFile and attached to its cell. An
     * IOException skips just that cell, which then gets no data from this thread.
     */
    private class MyImageDataLoadThread extends Thread {
        private List<Pair<ModelImageCloseableView, String>> myImageDataLoadThreadList;

        public MyImageDataLoadThread(List<Pair<ModelImageCloseableView, String>> myImageDataLoadThreadList) {
            this.myImageDataLoadThreadList = myImageDataLoadThreadList;
        }

        @Override
        public void run() {
            File myImageCacheDir = getMyFileDir();
            for(Pair<ModelImageCloseableView, String> itm:myImageDataLoadThreadList) {
                List<Path> paths = new ArrayList<Path>();
                try {
                    String filename = itm.second;

                    if(filename.equals(EMPTY_FILE_NAME)) {
                        continue;
                    }

                    File file = new File(myImageCacheDir, filename);

                    InputStream inputStream = new FileInputStream(file);

                    paths = ModelImageLoader.loadDataFromFile(inputStream);

                    Log.i("Loading picture", "from file "+filename);
                    ModelImageData modelImageData = new ModelImageData(itm.second, paths);

                    itm.first.setModelImageData(modelImageData);
                    itm.first.prepareToDraw();
                    itm.first.postInvalidate();
                } catch (IOException e) {
                }
            }

        }
    }


    /**
     * Fetches the remote picture list and builds the internet gallery, switching to the UI thread
     * for every view change.
     */
    private class InternetImageListLoadThread extends Thread {
        private Context context;

        public InternetImageListLoadThread(Context context) {
            this.context = context;
        }

        /**
         * Импортировать список изображений по ссылке
         * Считываем изображения из списочной таблицы
         * Затем начинаем загрузку с последнего на Первый
         * После того как список обработан, кидаем список для потока "InternetImageDataLoadThread"
         * который в свою очередь загружает изображения
         */
        @Override
        public void run() {
            // Started from setSize, so the decor already has its real size here, and the cell
            // sizes match those setSize gives the other galleries.
            View decorView = getWindow().getDecorView();

            int width = decorView.getWidth();

            int height = decorView.getHeight();

            final int galleryImageWidth = (int) (30 * getScreenWidthUnit());

            final int galleryImageHeight = (int) (30 * getScreenWidthUnit() * ((float) height / width));
            final LinearLayout lTable = (LinearLayout) internetImageTable.getChildAt(0);
            final LinearLayout rTable = (LinearLayout) internetImageTable.getChildAt(1);

            /**
             * Создать 4 заглушки - картинки
             */
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Four blank cells, alternating left and right, are added first. Later cells
                    // are inserted above them at index 0, so these blanks stay at the bottom of
                    // each column and never get data or a tap listener.
                    for (int k = 0; k < 4; k++) {
                        final ModelImageView waitingModelImageView = new ModelImageView(context);

                        GradientDrawable gd = new GradientDrawable();
                        gd.setOrientation(GradientDrawable.Orientation.TL_BR);
                        gd.setColor(Color.WHITE);
                        gd.setCornerRadius(10);

                        waitingModelImageView.setBackground(gd);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        params.height = galleryImageHeight;
                        params.width = galleryImageWidth;

                        params.setMargins(5, 5, 5, 5);

                        waitingModelImageView.setLayoutParams(params);

                        if (k % 2 == 0) {
                            lTable.addView(waitingModelImageView);
                        } else {
                            rTable.addView(waitingModelImageView);
                        }
                    }
                    internetImageTable.invalidate();
                }
            });

            List<String> filenameList = new ArrayList<String>();
            URL imageLink;

            try {
                // list.dat is read line by line, and only lines ending in .dat are kept, trimmed.
                // The endsWith test runs on the untrimmed line, so a line with trailing spaces is
                // dropped.
                imageLink = new URL(base_host_dir + image_host_dir + "/list.dat");

                InputStream inputStream = imageLink.openStream();

                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                String itmLine;
                List<String> tmpFilenameList = new ArrayList<String>();
                try {
                    while ((itmLine = reader.readLine()) != null) {
                        if (itmLine.endsWith(".dat")) {
                            tmpFilenameList.add(itmLine.trim());
                        }
                    }
                } catch (IOException e) {
                    //Если файл не читается, то и не нужно его обрабатывать...
                } finally {
                    reader.close();
                }

                // If more than 20 names arrive, random ones are removed until 20 remain: from 35
                // names, 15 random removals.
                Random r = new Random();
                while (tmpFilenameList.size() > 20) {//фильтровать рандомно
                    tmpFilenameList.remove(Math.abs(r.nextInt(tmpFilenameList.size())));
                }
                // Any failure before this point leaves filenameList empty. The UI step then adds
                // no cells, and the data loader starts with an empty list.
                filenameList.addAll(tmpFilenameList);

            } catch (Exception e) {//Если файл не загрузился, то не нужно его обрабатывать
                //нет интернета или сервер не доступен...
            }

            // Filled on the UI thread below and then iterated by InternetImageDataLoadThread,
            // which is started only after the filling loop ends.
            final List<Pair<ModelImageView, String>> internetImageDataLoadThreadList = new CopyOnWriteArrayList<Pair<ModelImageView, String>>();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Each name is inserted at index 0 of the load list and at the top of its
                    // column, which reverses the order. For names f0 to f4, f4 loads first. The
                    // left column reads f4, f2, f0 from the top and the right reads f3, f1, each
                    // above its two blank cells.
                    for (int k = 0; k < filenameList.size(); k++) {
                        final String itmFilename = filenameList.get(k);

                        final ModelImageView modelImageView = new ModelImageView(context);

                        internetImageDataLoadThreadList.add(0, new Pair(modelImageView, itmFilename));

                        GradientDrawable gd = new GradientDrawable();
                        gd.setOrientation(GradientDrawable.Orientation.TL_BR);
                        gd.setColor(Color.WHITE);
                        gd.setCornerRadius(10);

                        modelImageView.setBackground(gd);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        params.height = galleryImageHeight;
                        params.width = galleryImageWidth;

                        params.setMargins(5, 5, 5, 5);
                        modelImageView.setLayoutParams(params);

                        modelImageView.setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        imageDialogView.setVisibility(View.GONE);
                                        ModelImageView itmModelImageView = (ModelImageView) v;
                                        ModelImageData modelImageData = itmModelImageView.getModelImageData();
                                        imageDialogView.setTag(modelImageData);
                                        handlerDrawAnimated.sendEmptyMessage(0);
                                    }
                                }
                        );

                        if (k % 2 == 0) {
                            lTable.addView(modelImageView, 0);
                        } else {
                            rTable.addView(modelImageView, 0);
                        }
                    }
                    internetImageTable.invalidate();
                    //Запускаем загрузку картинок
                    internetImageDataLoadThread = new InternetImageDataLoadThread(internetImageDataLoadThreadList);
                    internetImageDataLoadThread.start();
                }
            });
        }
    }


    /**
     * Created with the no-argument Handler constructor while the activity is constructed, so it is
     * bound to that thread's looper, the main thread, and its messages run there. Message 0 draws
     * the data parked in imageDialogView's tag with drawModelAnimated and clears the tag. Message
     * 1 does nothing, and message 2 hides the view carried in obj.
     */
    Handler handlerDrawAnimated = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    ModelImageData mid = (ModelImageData) imageDialogView.getTag();
                    canvasView.drawModelAnimated(mid);
                    // Clearing the tag leaves the dialog with no pending picture until the next
                    // tap.
                    imageDialogView.setTag(null);
                    break;
                case 1:
                    break;
                case 2:
                    View v = (View) msg.obj;
                    v.setVisibility(View.GONE);
                    break;
            }
        }
    };
}
