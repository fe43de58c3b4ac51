/*
 * Checks UiReader, which builds Android views from a binary page format. The tests write pages
 * byte by byte with the nested Bin helper and load them through in-memory and zip data providers.
 * Most test pages are a header, optional page fields and an array of widgets, each part closed by
 * the byte 10, so a test changes only the field it is about. The results of loadUiFile and
 * readUiData are checked through Screens.find, view children, tags and drawables. The images all
 * come from the app's asset photo.png.
 */
package com.weldetra.magandxxdownloadsmus;

import static com.weldetra.magandxxdownloadsmus.Screens.find;
import static com.weldetra.magandxxdownloadsmus.Screens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The page file rules that every page rests on, and the page sources other than the assets. */
@RunWith(RobolectricTestRunner.class)
public class UiReaderTest {

	/** Writes UiReader's binary format. */
	static final class Bin {
		/**
		 * bytes collects what out writes; DataOutputStream writes ints as four big-endian bytes,
		 * and writeUTF writes a two-byte length followed by modified UTF-8.
		 */
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		/**
		 * Keeps only the low eight bits of each value and returns this so calls chain.
		 */
		Bin b(int... values) throws IOException {
			for (int v : values) {
				out.writeByte(v);
			}
			return this;
		}

		/**
		 * A string field is its field byte, the type byte 1 and a writeUTF string: str(13, "A")
		 * gives 13, 1, 0, 1, 65.
		 */
		Bin str(int field, String value) throws IOException {
			b(field, 1).out.writeUTF(value);
			return this;
		}

		/**
		 * An int field is its field byte, the type byte 2 and four bytes: num(15, 1) gives 15, 2,
		 * 0, 0, 0, 1.
		 */
		Bin num(int field, int value) throws IOException {
			b(field, 2).out.writeInt(value);
			return this;
		}

		/**
		 * Copies other's bytes as they are at this call; later writes to other are not carried
		 * over.
		 */
		Bin add(Bin other) throws IOException {
			out.write(other.bytes.toByteArray());
			return this;
		}

		byte[] get() {
			return bytes.toByteArray();
		}
	}

	private AppDisplay activity;
	private byte[] photo;

	@Before
	public void startApp() throws IOException {
		activity = start();
		// photo holds the asset's bytes; the assertions below treat it as 200 pixels wide and 120
		// high.
		photo = activity.getAssets().open("photo.png").readAllBytes();
	}

	static Bin widget(int type, Bin fields) throws IOException {
		// Field 12 with type byte 6 and the widget's type number, then its fields, then the end
		// byte 10.
		return new Bin().b(12, 6, type).add(fields).b(10);
	}

	static Bin page(Bin fields, Bin... widgets) throws IOException {
		// Two header bytes 6 and 8 and field 1 named "page", then the page fields, then field 11
		// as an array (type byte 5) of element type 6 with an int count. The count comes from the
		// argument list, so it always matches the widgets added.
		Bin page = new Bin().b(6, 8).str(1, "page").add(fields).b(11, 5, 6);
		page.out.writeInt(widgets.length);
		for (Bin w : widgets) {
			page.add(w);
		}
		return page.b(10);
	}

	private View load(Bin page) throws IOException {
		MemDataProvider files = new MemDataProvider();
		// Both the page and pic.png sit in the same provider, so any image name a page gives is
		// looked up there.
		files.inject("page.ui.bin", page.get());
		files.inject("pic.png", photo);
		return new UiReader(files).loadUiFile("page.ui.bin", activity, activity);
	}

	private static Bin label(String text) throws IOException {
		// A type 3 widget with style 0; its text gives a test something to find after the field
		// under test.
		return widget(3, new Bin().str(13, text).num(15, 0));
	}

	@Test
	public void unknownFieldsAreSkippedByTheirTypeAndOtherTypesFail() throws IOException {
		// Fields 50 to 53 are unknown to the reader, with types 1 to 4: a string, an int, and
		// types 3 and 4 each followed by one byte; the reader must skip each by its type and still
		// reach the label.
		Bin skipped = new Bin().str(50, "x").num(51, 7).b(52, 3, 1).b(53, 4, 9);
		assertNotNull(find(load(page(skipped, label("after"))), "after"));
		try {
			// Type 5 is the array type, and the reader must throw IOException for an unknown field
			// of that type.
			load(page(new Bin().b(54, 5, 0), label("after")));
			fail("an array field cannot be skipped");
		} catch (IOException expected) {
		}
		// An unknown field inside a type 6 widget, ahead of its own widget array, must be skipped
		// too; finding the label after it shows the reader resumed at the right byte.
		Bin container = new Bin().str(50, "x").b(11, 5, 6);
		container.out.writeInt(1);
		assertNotNull(find(load(page(new Bin(), widget(6, container.add(label("inside"))), label("after"))), "after"));
	}

	@Test
	public void pageWithoutWidgetsShowsItsTitle() throws IOException {
		MemDataProvider files = new MemDataProvider();
		// A page with only the header, its name and a field 2 title, and no widget array at all,
		// still loads.
		files.inject("page.ui.bin", new Bin().b(6, 8).str(1, "page").str(2, "Only a title").b(10).get());
		assertNotNull(find(new UiReader(files).loadUiFile("page.ui.bin", activity, activity), "Only a title"));
	}

	@Test
	public void widgetWithNeitherTextNorIconFailsUnlessItHasAPushAction() throws IOException {
		// A type 1 widget with no text or icon but a push action becomes a Button labelled "Item".
		assertTrue(find(load(page(new Bin(), widget(1, new Bin().num(15, 1).str(17, "quit")))), "Item") instanceof Button);
		try {
			// Without a push action the same widget must throw a RuntimeException.
			load(page(new Bin(), widget(3, new Bin().num(15, 0))));
			fail("a widget with nothing to show");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void titleIsAnImageForPngAndJpgNamesAndTextOtherwise() throws IOException {
		ViewGroup textTitle = (ViewGroup) load(page(new Bin().str(2, "Hello"), label("x")));
		// The title is the page's first child: a TextView for ordinary text.
		assertEquals("Hello", ((TextView) textTitle.getChildAt(0)).getText().toString());
		ViewGroup imageTitle = (ViewGroup) load(page(new Bin().str(2, "pic.png"), label("x")));
		// A title ending in an image name is loaded as an image instead; pic.png keeps the photo's
		// 200-pixel width.
		assertEquals(200, ((BitmapDrawable) ((ImageView) imageTitle.getChildAt(0)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void backgroundImageOrOpaqueColourWhichIsAlsoTagged() throws IOException {
		View coloured = load(page(new Bin().num(3, 0x336699), label("x")));
		// Field 3 sets a colour that gets full alpha, 0x336699 becoming 0xff336699, and is also
		// kept as the R.id.snack tag.
		assertEquals(0xff336699, coloured.getTag(R.id.snack));
		View pictured = load(page(new Bin().str(4, "pic.png"), label("x")));
		// Field 4 names a background image instead, which leaves the tag unset.
		assertNull(pictured.getTag(R.id.snack));
		assertTrue(pictured.getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void imageNameWithPercentLoadsTheFileScaled() throws IOException {
		// pic_50.png loads pic.png at 50 percent, so the 200 by 120 photo comes out 100 by 60.
		View page = load(page(new Bin(), widget(2, new Bin().str(14, "pic_50.png"))));
		// The ImageView is the first child of the first child of the page's first child.
		ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) page).getChildAt(0)).getChildAt(0)).getChildAt(0);
		assertEquals(100, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(60, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
		View unscaled = load(page(new Bin(), widget(2, new Bin().str(14, "my_pic.png"))));
		// my_pic.png names no file in the provider and has no number after its underscore; the
		// ImageView is left with no drawable.
		assertNull(((ImageView) ((ViewGroup) ((ViewGroup) ((ViewGroup) unscaled).getChildAt(0)).getChildAt(0)).getChildAt(0)).getDrawable());
	}

	@Test
	public void measuredButtonsAreWidenedToTheWidest() throws IOException {
		// Both buttons carry style 1 and field 16 with value 2.
		View page = load(page(new Bin(), widget(1, new Bin().str(13, "A").num(15, 1).num(16, 2).str(17, "quit")),
				widget(1, new Bin().str(13, "A much longer label").num(15, 1).num(16, 2).str(17, "quit"))));
		TextView shortOne = find(page, "A");
		TextView longOne = find(page, "A much longer label");
		assertTrue(longOne.getMeasuredWidth() > 0);
		// The minimum width is set already on load, so the reader measures the buttons before it
		// returns the page.
		assertEquals(longOne.getMeasuredWidth(), shortOne.getMinimumWidth());
	}

	@Test
	public void stylesFileMustHaveItsVersion() throws IOException {
		MemDataProvider files = new MemDataProvider();
		// Field 0 holds the int 0 where the version 0x1000 is required, so loadStylesFile must
		// throw IOException.
		files.inject("styles.ui.bin", new Bin().num(0, 0).get());
		try {
			UiReader.loadStylesFile(activity, files);
			fail("a styles file without version 0x1000");
		} catch (IOException expected) {
		}
	}

	@Test
	public void readUiDataShiftsTheBatchStylesAndInjectsItsImages() throws IOException {
		// The quiz widget uses style 3 and holds one element in its field 26 array; that element's
		// field 28 text, "Why?", is what the colour check finds.
		Bin quiz = new Bin().num(15, 3).b(26, 5, 6);
		quiz.out.writeInt(1);
		quiz.b(4, 27, 4, 7).str(28, "Why?").b(10);
		// readUiData reads records: 7 opens a style, here id 3 by field 25 and colour 0x00aa00 by
		// field 18, closed by 10. 9 opens a widget. 99 carries a file as a writeUTF name, an int
		// length and its bytes.
		Bin data = new Bin().b(7).num(25, 3).num(18, 0x00aa00).b(10)
				.b(9).add(widget(1, new Bin().str(13, "Fresh").num(15, 3).str(17, "quit")))
				.b(9).add(widget(4, quiz))
				.b(99);
		data.out.writeUTF("logo.png");
		data.out.writeInt(photo.length);
		data.out.write(photo);
		MemDataProvider files = new MemDataProvider();
		View view = new UiReader(files).readUiData(new DataInputStream(new ByteArrayInputStream(data.get())), activity, activity);
		// Both the button and the quiz text take style 3's colour with full alpha, 0xff00aa00.
		assertEquals(0xff00aa00, find(view, "Fresh").getCurrentTextColor());
		assertEquals(0xff00aa00, find(view, "Why?").getCurrentTextColor());
		// The provider starts empty; the 99 record must add logo.png with all of the photo's
		// bytes.
		assertEquals(photo.length, files.getFileMap().get("logo.png").length);
	}

	@Test
	public void zipFilesServePagesFromMemoryAndFromAPrivateFile() throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("pic.png"));
		out.write(photo);
		out.putNextEntry(new ZipEntry("page.ui.bin"));
		// The page names pic.png, so loading also reads an image from the same archive.
		out.write(page(new Bin(), widget(2, new Bin().str(14, "pic.png")), label("zipped")).get());
		out.close();

		FileDataProvider inMemory = new ZipFileDataProvider(new ByteArrayInputStream(zip.toByteArray()));
		assertNotNull(find(new UiReader(inMemory).loadUiFile("page.ui.bin", activity, activity), "zipped"));
		// A name that is not in the archive gives null, not an exception.
		assertNull(inMemory.getFileAsStream("missing.ui.bin"));

		// Mode 0 is Context.MODE_PRIVATE; the same archive is then opened by its name in the app's
		// private files.
		FileOutputStream file = activity.openFileOutput("pages.zip", 0);
		file.write(zip.toByteArray());
		file.close();
		FileDataProvider fromFile = new ZipFileDataProvider("pages.zip", activity);
		View page = new UiReader(fromFile).loadUiFile("page.ui.bin", activity, activity);
		assertNotNull(find(page, "zipped"));
		// The image entry comes back whole, the same length as the photo.
		assertEquals(photo.length, fromFile.getFileAsStream("pic.png").readAllBytes().length);
		assertNull(fromFile.getFileAsStream("missing.ui.bin"));
	}
}
