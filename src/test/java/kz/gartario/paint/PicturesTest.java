/*
 * Robolectric tests of the pictures dialog on the drawing screen and of ModelImageLoader. Three
 * tabs list bundled, internet and saved pictures as thumbnails in two-column tables, and tapping
 * one closes the dialog and draws it scaled on the canvas. Internet pictures come from a python
 * http.server that serve starts on a temporary folder, at the port base_host_dir names, with
 * list.dat and the picture files under IMAGES. Saved pictures are .dat files in files/my_images
 * plus a JPEG in MediaStore. Each test calls open first. The After method takes the surface away
 * and stops any host.
 */
package kz.gartario.paint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {
	/**
	 * Folder under the host root that holds list.dat and the picture files.
	 */
	private static final String IMAGES = "learn-to-draw/images/0";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Saved pictures appear here, and savedPicture seeds it before open.
	 */
	private final File myImages = new File(app.getFilesDir(), "my_images");
	private Activity main;
	private CanvasView canvas;
	/**
	 * Stays null unless the test called serve.
	 */
	private Process host;

	@After
	public void stop() throws Exception {
		if (canvas != null) {
			Device.takeSurface(canvas);
		}
		if (host != null) {
			// Waiting for the server to exit frees the port, which stays the same for the whole
			// run, before the next test serves on it.
			host.destroy();
			host.waitFor();
		}
	}

	@Test
	public void picturesButtonOpensDialogAndCloseOrOutsideTapClosesIt() throws Exception {
		open();
		View dialog = main.findViewById(R.id.imageDialogView);
		assertEquals(View.GONE, dialog.getVisibility());

		main.findViewById(R.id.imageView3).performClick();
		assertEquals(View.VISIBLE, dialog.getVisibility());
		// A tap on the selection panel keeps the dialog open. The close button, or a tap on the
		// dialog's backdrop, hides it.
		main.findViewById(R.id.imageSelectionView).performClick();
		assertEquals(View.VISIBLE, dialog.getVisibility());
		main.findViewById(R.id.closeButton).performClick();
		assertEquals(View.GONE, dialog.getVisibility());

		main.findViewById(R.id.imageView3).performClick();
		dialog.performClick();
		assertEquals(View.GONE, dialog.getVisibility());
	}

	@Test
	public void eachTabShowsItsListAndSelectsItsIcon() throws Exception {
		open();
		int[] buttons = {R.id.defaultImageButton, R.id.internetImageButton, R.id.myImageButton};
		int[] lists = {R.id.defaultImageScrollView, R.id.internetImageScrollView, R.id.myImageScrollView};
		int[][] icons = {
				{R.drawable.default_image_folder, R.drawable.internet_image_folder, R.drawable.my_image_folder},
				{R.drawable.default_image_folder_selected, R.drawable.internet_image_folder_selected,
						R.drawable.my_image_folder_selected}};
		// Tabs are visited in the order 1, 2, 0, so every switch leaves a different tab. Only the
		// chosen tab's list shows, and only its button uses its _selected icon.
		for (int tab : new int[] {1, 2, 0}) {
			main.findViewById(buttons[tab]).performClick();
			for (int i = 0; i < 3; i++) {
				assertEquals(i == tab ? View.VISIBLE : View.GONE, main.findViewById(lists[i]).getVisibility());
				ImageView button = main.findViewById(buttons[i]);
				assertEquals(icons[i == tab ? 1 : 0][i], shadowOf(button.getDrawable()).getCreatedFromResId());
			}
		}
	}

	@Test
	public void everyBundledPictureGetsADrawnThumbnailAndATapDrawsItOnTheCanvas() throws Exception {
		open();
		List<View> thumbnails = thumbnails(R.id.defaultImageTable);
		// There is one thumbnail per file in the bundled levels folder, and they are drawn
		// asynchronously, hence waitFor.
		assertEquals(app.getAssets().list("levels").length, thumbnails.size());
		Device.waitFor(() -> thumbnails.stream().allMatch(PicturesTest::drawn));

		pick(thumbnails.get(1));
	}

	@Test
	public void internetPicturesAreFetchedAndDrawnAndOneTheHostLacksIsHidden() throws Exception {
		// list.dat names four pictures but the host gets only three files, so missing.dat fails to
		// load.
		File root = serve("tree.dat\nflower.dat\nboat.dat\nmissing.dat\n");
		for (String name : new String[] {"tree.dat", "flower.dat", "boat.dat"}) {
			Files.copy(new File("stubs/host/" + IMAGES + "/" + name).toPath(), new File(root, IMAGES + "/" + name).toPath());
		}
		open();

		List<View> thumbnails = new ArrayList<>();
		Device.waitFor(() -> {
			thumbnails.clear();
			thumbnails.addAll(thumbnails(R.id.internetImageTable));
			// The table holds one place per listed name plus four empty places, 8 in all. The
			// missing picture's place is hidden with no model, and the other three are visible and
			// drawn.
			return thumbnails.size() == 8 && thumbnails.stream().filter(v -> v.getVisibility() == View.VISIBLE)
					.filter(PicturesTest::drawn).count() == 3;
		});
		View missing = thumbnails.stream().filter(v -> v.getVisibility() == View.GONE).findFirst().get();
		assertNull(((ModelImageView) missing).getModelImageData());

		pick(thumbnails.stream().filter(PicturesTest::drawn).findFirst().get());
	}

	@Test
	public void withTheHostDownOnlyTheFourEmptyPlacesStay() throws Exception {
		open();
		// No server is started, so no listed pictures arrive. The sleep and the extra idle check
		// that nothing is added once the four empty places are there.
		Device.waitFor(() -> thumbnails(R.id.internetImageTable).size() == 4);
		Thread.sleep(500);
		Device.idle();
		assertEquals(4, thumbnails(R.id.internetImageTable).size());
	}

	@Test
	public void aListOfMoreThanTwentyNamesKeepsTwenty() throws Exception {
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < 25; i++) {
			list.append("picture").append(i).append(".dat\n");
		}
		serve(list.toString());
		open();

		Device.waitFor(() -> thumbnails(R.id.internetImageTable).size() > 4);
		// Only 20 of the 25 names are kept, plus the four empty places, giving 24.
		assertEquals(24, thumbnails(R.id.internetImageTable).size());
	}

	@Test
	public void saveWritesThePictureFileTheGalleryJpegAndTheTopThumbnail() throws Exception {
		open();
		Device.stroke(canvas, 100, 300, 600, 500);
		List<PointF> drawn = canvas.getPaths().get(0).getPoints();

		// imageView6 asks whether to save, and the positive answer writes the picture.
		main.findViewById(R.id.imageView6).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);

		File[] saved = myImages.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("[0-9]{8}\\.dat"));
		// Reading the file back and scaling it to the canvas must reproduce each drawn point
		// within 0.01 and the stroke's colour.
		List<Path> read = ModelImageLoader.scale(
				ModelImageLoader.loadDataFromFile(new FileInputStream(saved[0])), canvas.getWidth(), canvas.getHeight());
		assertEquals(drawn.size(), read.get(0).getPoints().size());
		for (int i = 0; i < drawn.size(); i++) {
			assertEquals(drawn.get(i).x, read.get(0).getPoints().get(i).x, 0.01);
			assertEquals(drawn.get(i).y, read.get(0).getPoints().get(i).y, 0.01);
		}
		assertEquals(canvas.getPaths().get(0).getPaint().getColor(), read.get(0).getPaint().getColor());
		// The gallery copy shares the file's name with .jpg and starts with the JPEG
		// start-of-image bytes FF D8.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, galleryImage(saved[0].getName().replace(".dat", ".jpg")));
		// The new picture becomes the left column's top thumbnail, and its model loads
		// asynchronously.
		ModelImageCloseableView top = (ModelImageCloseableView) thumbnails(R.id.myImageTable).get(0);
		Device.waitFor(() -> top.getModelImageData() != null);
		assertEquals(saved[0].getName(), top.getModelImageData().getId());

		pick(top);
	}

	@Test
	public void saveAnsweredNoWritesNothing() throws Exception {
		open();
		Device.stroke(canvas, 100, 300, 600, 500);

		main.findViewById(R.id.imageView6).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);

		assertEquals(0, myImages.listFiles().length);
		// No file is written and nothing is inserted into the content resolver.
		assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
	}

	@Test
	public void nextStartListsSavedPicturesNewestFirstThenFourEmptyPlaces() throws Exception {
		// Modification times order the saved pictures. Newest first means the newer file sits atop
		// the left column and the older atop the right.
		File older = savedPicture("11111111.dat", "levels/house.dat", 1_000_000L);
		File newer = savedPicture("22222222.dat", "levels/sun.dat", 2_000_000L);
		open();

		LinearLayout table = main.findViewById(R.id.myImageTable);
		ModelImageCloseableView first = (ModelImageCloseableView) ((ViewGroup) table.getChildAt(0)).getChildAt(0);
		ModelImageCloseableView second = (ModelImageCloseableView) ((ViewGroup) table.getChildAt(1)).getChildAt(0);
		Device.waitFor(() -> first.getModelImageData() != null && second.getModelImageData() != null);
		assertEquals(newer.getName(), first.getModelImageData().getId());
		assertEquals(older.getName(), second.getModelImageData().getId());
		assertTrue(drawn(first) && drawn(second));
		List<View> thumbnails = thumbnails(R.id.myImageTable);
		// The two pictures plus four empty places, and the empty places have no model and no
		// visible delete button.
		assertEquals(6, thumbnails.size());
		assertEquals(4, thumbnails.stream().map(ModelImageCloseableView.class::cast).filter(place ->
				place.getModelImageData() == null && place.getDeleteImageView().getVisibility() == View.GONE).count());
	}

	@Test
	public void deleteAnsweredNoKeepsThePictureAndYesRemovesThumbnailAndFile() throws Exception {
		File saved = savedPicture("12345678.dat", "levels/fish.dat", 1_000_000L);
		open();
		ModelImageCloseableView thumbnail = (ModelImageCloseableView) thumbnails(R.id.myImageTable).get(0);

		thumbnail.getDeleteImageView().performClick();
		// After No the file stays, with one thumbnail plus four empty places. After Yes the file
		// is deleted and its thumbnail leaves the table.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(saved.exists());
		assertEquals(5, thumbnails(R.id.myImageTable).size());

		thumbnail.getDeleteImageView().performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(saved.exists());
		assertEquals(4, thumbnails(R.id.myImageTable).size());
		assertNull(thumbnail.getParent());
	}

	@Test
	public void loaderReadsTheFormatAndFailsOnShortData() {
		// Lines are the number of paths, then the path's point count, its colour, the line after
		// the colour, and x, y pairs. Here the three points are (10,20), (30.5,40) and (50,60).
		String data = "1\n3\n#00A6F6\n0\n10\n20\n30.5\n40\n50\n60\n";
		List<Path> paths = ModelImageLoader.loadDataFromFile(new ByteArrayInputStream(data.getBytes()));

		assertEquals(1, paths.size());
		assertEquals(Color.parseColor("#00A6F6"), paths.get(0).getPaint().getColor());
		assertEquals(new PointF(30.5f, 40), paths.get(0).getPoints().get(1));
		try {
			// Three points are declared but only one number follows, so reading fails with
			// IndexOutOfBoundsException.
			ModelImageLoader.loadDataFromFile(new ByteArrayInputStream("1\n3\n#00A6F6\n0\n10\n".getBytes()));
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void scaleTakesPercentOfWidthAndFlipsY() {
		Path path = new Path(new Path.Paint(Color.RED, 0));
		path.addPoint(new PointF(50, 10));

		// Both coordinates are percents of the width, and y is flipped from the height. (50, 10)
		// on 200 by 300 gives x = 50 × 2 = 100 and y = 300 − 10 × 2 = 280.
		PointF scaled = ModelImageLoader.scale(Arrays.asList(path), 200, 300).get(0).getPoints().get(0);

		assertEquals(new PointF(100, 280), scaled);
	}

	/** Starts the app and opens the drawing screen with its surface. */
	private void open() throws Exception {
		main = Device.tapToStart(Device.launch(), R.id.startImageView);
		canvas = main.findViewById(R.id.canvasView);
		Device.giveSurface(canvas);
	}

	/** Serves a folder whose list.dat holds the given names. */
	private File serve(String list) throws Exception {
		File root = folder.getRoot();
		new File(root, IMAGES).mkdirs();
		// The file is written before the server starts, so the first fetch already finds it.
		Files.write(new File(root, IMAGES + "/list.dat").toPath(), list.getBytes());
		host = Device.imageHost(root);
		return root;
	}

	private File savedPicture(String name, String asset, long modified) throws Exception {
		myImages.mkdirs();
		File file = new File(myImages, name);
		try (InputStream in = app.getAssets().open(asset)) {
			Files.copy(in, file.toPath());
		}
		// Sets the time the "newest first" order of the My tab is checked against.
		file.setLastModified(modified);
		return file;
	}

	/** Taps the thumbnail: the dialog closes and the canvas draws the picture, scaled. */
	private void pick(View thumbnail) {
		// The model is read before the tap, so the expected paths come from the data the thumbnail
		// showed.
		ModelImageData model = thumbnail instanceof ModelImageView
				? ((ModelImageView) thumbnail).getModelImageData()
				: ((ModelImageCloseableView) thumbnail).getModelImageData();
		// The dialog is opened first, and the looper is idled after the tap so the queued work
		// runs before the checks.
		main.findViewById(R.id.imageView3).performClick();

		thumbnail.performClick();
		Device.idle();

		assertEquals(View.GONE, main.findViewById(R.id.imageDialogView).getVisibility());
		List<Path> expected = ModelImageLoader.scale(model.getData(), canvas.getWidth(), canvas.getHeight());
		assertEquals(expected.size(), canvas.getPaths().size());
		PointF point = expected.get(0).getPoints().get(1);
		assertEquals(point, canvas.getPaths().get(0).getPoints().get(1));
		// The pixel under the picture's second point must be painted, not left at the white
		// background.
		assertTrue(Color.WHITE != canvas.getmBitmap().getPixel((int) point.x, (int) point.y));
	}

	/** The first two bytes of the gallery's image of that name, or null when it has none. */
	private byte[] galleryImage(String name) throws Exception {
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// Finds the gallery row by display name, then reads its first two bytes through its
		// content URI.
		try (Cursor row = app.getContentResolver().query(images, new String[] {MediaStore.MediaColumns._ID},
				MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[] {name}, null)) {
			if (!row.moveToFirst()) {
				return null;
			}
			try (InputStream in = app.getContentResolver().openInputStream(ContentUris.withAppendedId(images, row.getLong(0)))) {
				return in.readNBytes(2);
			}
		}
	}

	private static void answer(int button) {
		// Answers the most recently shown alert dialog and lets the looper run what the answer
		// started.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		dialog.getButton(button).performClick();
		Device.idle();
	}

	/** The thumbnails of a table's two columns, the left column first. */
	private List<View> thumbnails(int tableId) {
		ViewGroup table = main.findViewById(tableId);
		List<View> result = new ArrayList<>();
		for (int c = 0; c < table.getChildCount(); c++) {
			// Each child of the table is a column, and all of the left column's thumbnails come
			// before the right column's.
			ViewGroup column = (ViewGroup) table.getChildAt(c);
			for (int i = 0; i < column.getChildCount(); i++) {
				result.add(column.getChildAt(i));
			}
		}
		return result;
	}

	/** Whether the thumbnail's picture shows strokes in colour. */
	private static boolean drawn(View thumbnail) {
		// A closeable thumbnail holds its picture as child 1. The picture's layout params must
		// give fixed positive sizes, since they size the bitmap. Any pixel that is neither
		// transparent nor white counts as a coloured stroke.
		View picture = thumbnail instanceof ModelImageCloseableView ? ((ViewGroup) thumbnail).getChildAt(1) : thumbnail;
		Bitmap bitmap = Bitmap.createBitmap(picture.getLayoutParams().width, picture.getLayoutParams().height,
				Bitmap.Config.ARGB_8888);
		picture.draw(new Canvas(bitmap));
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return Arrays.stream(pixels).anyMatch(p -> p != 0 && p != Color.WHITE);
	}
}
