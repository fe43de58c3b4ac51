/*
 * Builds Android view trees from a binary, tagged UI format read through a FileDataProvider.
 * loadStylesFile fills a static style table first; loadUiFile then turns one screen file into a
 * vertical layout with an optional title, a scroll view of widgets and a background, while
 * readUiData reads a stream that can mix styles, widgets and embedded images. Most records are a
 * run of field-id byte, type byte and value ended by an end-marker byte, and each reader switches
 * on the field id and hands unknown fields to skipType so the stream stays aligned. Widgets are
 * read recursively through readWidgets and readWidget, which delegate to readers for feeds,
 * containers, rich text, maps and quizzes and attach AppDisplay listeners for push actions. Style
 * ids are resolved against the shared table while widgets are read, so styles must be loaded
 * before the widgets that name them.
 */
package com.weldetra.magandxxdownloadsmus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.weldetra.magandxxdownloadsmus.quiz.Choice;
import com.weldetra.magandxxdownloadsmus.quiz.Question;
import com.weldetra.magandxxdownloadsmus.quiz.Quiz;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Each instance keeps the provider used to open files and the generator name of the last screen it
 * read; styles live in a static table shared by all instances.
 */
public class UiReader {

    /*
     * Name - String, name for container or widget
    Background - Color, RGB
    Background - Image, filename
    Border width - Integer
    Alignment - 0 (none), 1 (top), 2 (left), 4 (center)
    Padding - Integer
    Text - String, empty by default
    Color - Color, RGB
    Font - enum(system, serif,monospace, sans-serif, default),optional, system by default
    Font-style - enum (normal, italic, bolditalic)
    Font-size - enum (small, medium, large)
     */
    public static class Style {
        /**
         * Key in the styles table; it stays -1 unless a style record sets FIELD_ID.
         */
        public int id = -1;
        /**
         * -1 marks no background colour; colours read by readStyleBinary are ORed with 0xff000000
         * so they are fully opaque.
         */
        public int bgColor = -1;
        /**
         * Text colour; this default has zero alpha, while colours read from a style record are
         * forced opaque.
         */
        public int color = 0x000000;
        public boolean border = true;
        public int padding = 0;
        public boolean horizontalExpand = false;
        public String name = "";
        /**
         * readStyleBinary overwrites this with the stream's text, or with an empty string when a
         * style has other fields but no font size.
         */
        public String fontSize = "small";
        public int fontStyle = Typeface.NORMAL;
        public String fontName = "system";

        public Style() {
        }

        /**
         * Copies the id, colours, border, padding, expansion flag and name; font size, font style
         * and font name keep their defaults.
         */
        public Style(Style s) {
            id = s.id;
            bgColor = s.bgColor;
            color = s.color;
            border = s.border;
            padding = s.padding;
            horizontalExpand = s.horizontalExpand;
            this.name = s.name;
        }

        /**
         * Maps the size name to a text size: small gives 16, medium 18, large 20, and any other
         * value, including an empty string, gives 18. Buttons pass it to the one-argument
         * setTextSize, which takes scaled pixels.
         */
        public float getFontSize() {
            return fontSize.equals("small") ? 16 : (fontSize.equals("medium") ? 18 : (fontSize.equals("large") ? 20 : 18));
        }
    }
    /**
     * Type tags that follow each field id and tell skipType how many bytes the value takes; the
     * style, widget, image, struct and canvas tags introduce whole records instead.
     */
    private final static byte TYPE_STRING = 1;
    private final static byte TYPE_INT = 2;
    private final static byte TYPE_BOOL = 3;
    private final static byte TYPE_BYTE = 4;
    private final static byte TYPE_ARRAY = 5;
    private final static byte TYPE_STRUCT = 6;
    private final static byte TYPE_STYLE = 7;
    private final static byte TYPE_ENDMARKER = 10;
    private final static byte TYPE_WIDGET = 9;
    private final static byte TYPE_IMAGE = 99;
    private final static byte TYPE_CANVAS = 8;

    /**
     * Widget kinds readWidget dispatches on; any value other than feed, container, rich text, map
     * or quiz goes to the plain text, icon and push-button branch.
     */
    private final static byte WIDGETTYPE_BUTTON = 1;
    private final static byte WIDGETTYPE_IMAGE = 2;
    private final static byte WIDGETTYPE_LABEL = 3;
    private final static byte WIDGETTYPE_QUIZ = 4;
    private final static byte WIDGETTYPE_FEED = 5;
    private final static byte WIDGETTYPE_CONTAINER = 6;
    private final static byte WIDGETTYPE_RICHTEXT = 7;
    private final static byte WIDGETTYPE_MAP = 10;

    public final static byte FIELD_BORDERWIDTH = 5;

    public final static byte FIELD_VALIGN = 6;

    public final static byte FIELD_HALIGN = 7;

    /**
     * Alignment values from the stream; only ALIGN_CENTER changes layout in the readers, and any
     * other value leaves the default gravity.
     */
    private static final byte ALIGN_TOP = 1,  ALIGN_LEFT = 2,  ALIGN_CENTER = 4;

    public static final byte FIELD_TITLE = 2;
    public final static byte FIELD_WIDGETARRAY = 11;
    /**
     * Field ids; each reader handles its own subset and passes the rest to skipType by their type
     * tag.
     */
    private final static byte FIELD_TYPE = 12,  FIELD_TEXT = 13,  FIELD_ICON = 14,  FIELD_STYLEID = 15,  FIELD_FOCUSSTYLEID = 16,  FIELD_ONPUSH = 17,
            FIELD_COLOR = 18, FIELD_BORDER = 19, FIELD_PADDING = 20, FIELD_HORIZEXPAND = 21,FIELD_FONT = 22, FIELD_FONTSIZE = 23, FIELD_FONTSTYLE = 24, FIELD_ID = 25,
            FIELD_QUESTIONARRAY = 26, FIELD_QUESTIONTYPE = 27, FIELD_QUESTIONTEXT = 28, FIELD_CHOICEARRAY = 29, FIELD_CHOICETEXT = 30, FIELD_NUMSUBPAGES = 31, FIELD_URL = 32,
            FIELD_LAT = 35, FIELD_LONG = 36, FIELD_MARKERLAT = 37, FIELD_MARKERLONG = 38, FIELD_MAPZOOM = 39, FIELD_GENERATORNAME = 40;


    public final static byte FIELD_NAME = 1;

    public final static byte FIELD_BGCOLOR = 3,  FIELD_BGIMAGE = 4;

    /**
     * Opens every file this reader uses, and receives images embedded in a readUiData stream.
     */
    final private FileDataProvider fileDataProvider;

    /**
     * Keyed by style id; loadStylesFile replaces the whole table, readUiData adds to it, and
     * widget readers look ids up in it while parsing.
     */
    private static Hashtable<Integer, Style> styles = new Hashtable<Integer, Style>();

    /**
     * Builds one Style from field triples up to the end marker. Font fields are collected in
     * locals and copied into the style after each field, so a style with no fields keeps all
     * defaults, while a style with fields but no font entries gets empty font size and name
     * strings and keeps Typeface.NORMAL.
     */
    private static Style readStyleBinary(DataInputStream dis) throws IOException {
        Style ref = new Style();

        byte f = -1,  t;
        String font = "";
        String fontStyle = "";
        String fontSize = "";
        while (f != TYPE_ENDMARKER) {
            f = dis.readByte();
            // The end marker stands alone with no type byte after it, so the loop stops before
            // trying to read one.
            if (f == TYPE_ENDMARKER) {
                break;
            }
            t = dis.readByte();
            switch (f) {
                case FIELD_BGCOLOR:
                    // ORing in 0xff000000 makes the colour opaque whatever alpha the stream
                    // carried.
                    ref.bgColor = dis.readInt() | 0xff000000;
                    break;
                case FIELD_COLOR:
                    ref.color = dis.readInt() | 0xff000000;
                    break;
                case FIELD_BORDER:
                    ref.border = dis.readBoolean();
                    break;
                case FIELD_PADDING:
                    ref.padding = dis.readInt();
                    break;
                case FIELD_HORIZEXPAND:
                    ref.horizontalExpand = dis.readBoolean();
                    break;
                case FIELD_FONT:
                    font = dis.readUTF();
                    break;
                case FIELD_FONTSIZE:
                    fontSize = dis.readUTF(); //should align with styles.ui
                    break;
                case FIELD_FONTSTYLE:
                    fontStyle = dis.readUTF(); //should align with styles.ui
                    break;
                case FIELD_ID:
                    ref.id = dis.readInt();
                    break;
                default:
                    // The type byte read above tells skipType how much to consume for fields a
                    // style does not use.
                    skipType(t, dis);
                    break;
            }
            ref.fontSize = fontSize;
            // Only bolditalic, bold and italic change the font style; normal or any other text
            // leaves the current value.
            if (fontStyle.equals("bolditalic")) {
                ref.fontStyle = Typeface.BOLD_ITALIC;
            } else if (fontStyle.equals("bold")) {
                ref.fontStyle = Typeface.BOLD;
            } else if (fontStyle.equals("italic")) {
                ref.fontStyle = Typeface.ITALIC;
            }
            ref.fontName = font;
        }
        return ref;
    }

    /**
     * Reads styles.ui.bin: an int version that must equal 0x1000, an int style count, then that
     * many records each starting with TYPE_STYLE. The table is replaced before reading, so a
     * failure partway leaves it holding only the styles read so far.
     */
    public static void loadStylesFile(Context context, FileDataProvider fileDataProvider) throws java.io.IOException {
        InputStream is = fileDataProvider.getFileAsStream("styles.ui.bin");
        DataInputStream dis = new DataInputStream(is);
        int version = dis.readInt();
        if (version != 0x1000) {
            throw new IOException("Unsupported protocol version");
        }
        int numStyles = dis.readInt();
        styles = new Hashtable<Integer, Style>();
        for (int i = 0; i < numStyles; i++) {
            byte t = dis.readByte();
            if (t != TYPE_STYLE) {
                throw new IOException("Unexpected type, expected style");
            }
            Style ref = readStyleBinary(dis);
            // A later record with the same id replaces the earlier one, and styles without
            // FIELD_ID all share key -1.
            styles.put(ref.id, ref);
        }
        dis.close();
    }

    /**
     * Stretches the whole source into a new w by h ARGB bitmap without keeping the aspect ratio;
     * the source bitmap is left as it is.
     */
    private Bitmap scaleBitmap(Bitmap src, int w, int h) {
        Log.d("scaleBitmap", "scale bitmap, w=" + w + ",h=" + h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint paint = new Paint();
        Rect dst = new Rect(0, 0, w, h);
        c.drawBitmap(src, null, dst, paint);
        return bm;
    }

    /**
     * Keeps the aspect ratio by deriving the height from the target width: a 400x300 source scaled
     * to width 200 has ratio 1.333 and height 150. The int cast drops any fraction.
     */
    private Bitmap scaleBitmapUniform(Bitmap src, int w) {
        float ratio = (float) src.getWidth() / src.getHeight();
        int h = (int) (w / ratio);
        return scaleBitmap(src, w, h);

    }

    public UiReader(FileDataProvider fileDataProvider) {
        this.fileDataProvider = fileDataProvider;
    }
    /**
     * Generator name of the screen last read by loadUiFile; dlink push actions receive its value
     * at the moment their listener is created.
     */
    String generator = null;

    /**
     * Parses one screen file into the root view: a struct and canvas header, the canvas fields up
     * to the end marker, then a vertical layout with an optional title, a scroll view of widgets
     * and a display-sized background. The stream is closed before views are built, so everything
     * needed afterwards is held in locals.
     */
    View loadUiFile(String uiFileName, Context context, AppDisplay appDisplay) throws IOException {
        InputStream is = fileDataProvider.getFileAsStream(uiFileName);
        DataInputStream dis = new DataInputStream(is);

        ArrayList<View> widgets = new ArrayList<View>();
        String name;
        String backgroundImage = null;
        // 0xffffffff is -1 as an int, the value the background code below treats as no colour
        // given.
        int bgColor = 0xffffffff;

        int titleColor = 0;
        boolean hcenter = false,  vcenter = false;
        byte t = dis.readByte();
        byte f = dis.readByte();
        // The file must start with a struct tag followed by the canvas tag; anything else aborts
        // with an IOException before any field is read.
        if (t != TYPE_STRUCT || f != TYPE_CANVAS) {
            throw new IOException();
        }
        Bitmap imageTitle = null;
        String stringTitle = null;
        f = dis.readByte();
        name = null;
        // Reset here so a generator name from an earlier screen does not reach this screen's
        // dynamic links.
        generator = null;

        // The next field id is read at the end of each pass, so the end marker is never followed
        // by a type read.
        for (; f != TYPE_ENDMARKER; f = dis.readByte()) {
            t = dis.readByte();
            switch (f) {
                case FIELD_BGCOLOR:
                    bgColor = dis.readInt();
                    break;
                case FIELD_BGIMAGE: {
                    backgroundImage = dis.readUTF();
                }
                break;
                case FIELD_WIDGETARRAY:
                    // Widgets are built as soon as their array is reached, so dlink listeners only
                    // see the generator name if that field comes earlier in the stream.
                    widgets = readWidgets(dis, context, 0, appDisplay);
                    break;
                case FIELD_NAME:
                    name = dis.readUTF();
                    break;
                case FIELD_TITLE: {
                    //title is either text or an image file name
                    String title = dis.readUTF();
                    // Only the .png and .jpg suffixes select an image title; any other text
                    // becomes a text title.
                    if (title.endsWith(".png") || title.endsWith(".jpg")) {
                        imageTitle = loadImage(title, fileDataProvider);
                    } else {
                        stringTitle = title;
                    }
                }
                break;
                case FIELD_TEXT:
                    // A text field also sets the text title, so whichever of title or text comes
                    // later wins.
                    stringTitle = dis.readUTF();
                    break;
                case FIELD_GENERATORNAME:
                    generator = dis.readUTF();
                    break;
                case FIELD_COLOR:
                    titleColor = dis.readInt();
                    break;
                case FIELD_NUMSUBPAGES:
                    // The page count here and the border width below are read only to keep the
                    // stream aligned.
                    dis.readInt();
                    break;
                case FIELD_VALIGN: {
                    byte b = dis.readByte();
                    // Only ALIGN_CENTER turns centring on, and a later field of the same kind
                    // overrides an earlier one.
                    if (b == ALIGN_CENTER) {
                        vcenter = true;
                    } else {
                        vcenter = false;
                    }
                }
                break;
                case FIELD_HALIGN: {
                    byte b = dis.readByte();
                    if (b == ALIGN_CENTER) {
                        hcenter = true;
                    } else {
                        hcenter = false;
                    }
                }
                break;
                case FIELD_BORDERWIDTH:
                    dis.readInt();
                    break;
                default:
                    skipType(t, dis);
            }
        }
        dis.close();
        LinearLayout layout = new LinearLayout(context);
        // The screen name, which may be null, becomes the plain tag; the generator name is stored
        // under its own key.
        layout.setTag(name);

        if (generator != null) {
            layout.setTag(R.id.generatorname, generator);
        }

        layout.setOrientation(LinearLayout.VERTICAL);
        // Vertical centering is handled through the WRAP_CONTENT height given to contentLayout below.
        if (vcenter && hcenter) {
            layout.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            if (hcenter) {
                layout.setGravity(Gravity.CENTER_HORIZONTAL);
            }
        }

        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        DisplayMetrics dm = appDisplay.getDisplayMetrics();
        int titleHeight = 0;

        // A text title gets a 48 px row with 48 px text; when an image title was also given, the
        // image becomes the text view's background and the row takes the image's height.
        if (stringTitle != null) {
            TextView tw = new TextView(context);
            tw.setText(stringTitle);
            titleHeight = 48;
            if (imageTitle != null) {
                tw.setBackgroundDrawable(new BitmapDrawable(imageTitle));
                tw.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, imageTitle.getHeight()));
                titleHeight = imageTitle.getHeight();
            }
            tw.setGravity(Gravity.CENTER);
            tw.setTextSize(TypedValue.COMPLEX_UNIT_PX, 48);
            tw.setTextColor(0xff000000 | titleColor);
            layout.addView(tw);
        } else if (imageTitle != null) {
            ImageView imw = createImageView(imageTitle, context, dm, true);
            imw.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            layout.addView(imw);
            titleHeight = imageTitle.getHeight();
        }

        ScrollView sw = new ScrollView(context);

        // Weight 1 lets the scroll view take the height left under the title; with horizontal
        // centring it wraps its content width so the root's gravity can centre it.
        ViewGroup.LayoutParams swLayout = new LinearLayout.LayoutParams(hcenter ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        sw.setLayoutParams(swLayout);
        boolean isMainMenu = false;
        // Only the file named main.ui.bin is treated as the main menu: no vertical scroll bar, and
        // its content is pushed down by the padding worked out at the end.
        if (uiFileName.equals("main.ui.bin")) {
            sw.setVerticalScrollBarEnabled(false);
            isMainMenu = true;
        }

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup.LayoutParams contentParams = new LinearLayout.LayoutParams(hcenter ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.FILL_PARENT, vcenter ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.FILL_PARENT);
        contentLayout.setLayoutParams(contentParams);

        for (View v : widgets) {
            contentLayout.addView(v);
        }

        sw.addView(contentLayout);
        layout.addView(sw);

        Bitmap cp = null;
        //set background image or a solid background color
        if (backgroundImage != null) {
            // With a background image, an unset colour (-1) becomes 0, so the fill behind the
            // image is opaque black.
            if (bgColor == -1) {
                bgColor = 0;
            }
            int w = dm.widthPixels;
            int h = dm.heightPixels;
            // The background bitmap is the full display size and is filled with the opaque colour
            // before the image is drawn over it.
            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bm.eraseColor(0xff000000 | bgColor);
            Canvas c = new Canvas(bm);
            InputStream bis = fileDataProvider.getFileAsStream(backgroundImage);
            cp = BitmapFactory.decodeStream(bis);
            bis.close();

            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // An image at least as wide as the screen is scaled to screen width with its aspect
            // kept, and centred vertically if shorter than the screen. For a 480x800 screen and a
            // 960x1000 image, ratio is 2, h2 is 500 and y is 400 - 250 = 150.
            if (dm.widthPixels <= cp.getWidth()) {
                float ratio = (float) cp.getWidth() / dm.widthPixels;
                int y = 0;
                int h2 = (int) (cp.getHeight() / ratio);
                if (h > h2) {
                    y = (h >> 1) - (h2 >> 1);
                }
                // The right and bottom edges stop one pixel inside the bitmap width and y + h2.
                Rect dst = new Rect(0, y, bm.getWidth() - 1, y + h2 - 1);
                c.drawBitmap(cp, null, dst, paint);
            } else {
                // A narrower image is drawn at its own size, centred horizontally at the top: a
                // 320 px image on a 480 px screen starts at x = 240 - 160 = 80.
                int x = (dm.widthPixels >> 1) - (cp.getWidth() >> 1);
                c.drawBitmap(cp, x, 0, new Paint());
            }
            BitmapDrawable rootBackground = new BitmapDrawable(bm);
            layout.setBackgroundDrawable(rootBackground);
        } else if (bgColor != -1) {
            int w = dm.widthPixels;
            int h = dm.heightPixels;
            Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bm.eraseColor(0xff000000 | bgColor);
            BitmapDrawable rootBackground = new BitmapDrawable(bm);
            layout.setBackgroundDrawable(rootBackground);
            layout.setTag(R.id.snack, 0xff000000 | bgColor);
        }

        if (isMainMenu) {
            // measure(0, 0) passes unspecified specs, so lh is the content's natural height.
            contentLayout.measure(0, 0);
            int lh = contentLayout.getMeasuredHeight();
            // The usable height is the screen height minus 28, or the background image height if
            // that is smaller, and the content is centred in it below the title. With bh 772, lh
            // 300 and a 48 px title, padding is 386 - 150 - 48 = 188; a negative result becomes 0.
            int bh = AppDisplay.screenHeight - 28;
            if (cp != null && cp.getHeight() < bh) {
                bh = cp.getHeight(); //take into consideration bg img height
            }
            int padding = (bh >> 1) - (lh >> 1) - titleHeight;
            if (padding < 0) {
                padding = 0;
            }
            contentLayout.setPadding(0, padding, 0, 0);
        }
        return layout;
    }

    /**
     * Reads a widget array: an element-type byte that is skipped, an int count, then that many
     * widgets. Views measured while being read, such as push views whose focus style expands
     * horizontally, report a non-zero width; the widest of these sets the minimum width of every
     * widget in the array, so 200 and 260 px buttons both get at least 260.
     */
    private ArrayList<View> readWidgets(DataInputStream dis, Context context, int styleIdOffset, AppDisplay appDisplay) throws IOException {
        dis.readByte();
        int numWidgets = dis.readInt();
        ArrayList<View> widgets = new ArrayList<View>();
        int maxw = -1;
        for (int i = 0; i < numWidgets; i++) {
            View w = readWidget(dis, context, styleIdOffset, appDisplay);
            if (w.getMeasuredWidth() != 0 && w.getMeasuredWidth() > maxw) {
                maxw = w.getMeasuredWidth();
            }
            widgets.add(w);
        }
        if (maxw != -1) {
            for (View w : widgets) {
                w.setMinimumWidth(maxw);
            }
        }

        return widgets;
    }

    /**
     * Each widget entry starts with a field byte and a type byte that are not checked, then the
     * widget kind, then the first field id, which the sub-readers receive so their field loops
     * start already primed. Containers and quiz entries call back into this method for nested
     * widgets.
     */
    private View readWidget(DataInputStream dis, Context context, int styleIdOffset, AppDisplay appDisplay) throws IOException {
        byte t, f = dis.readByte();
        t = dis.readByte(); //STRUCT
        byte widgetType = dis.readByte(); //widget
        f = dis.readByte();

        View view = null;
        if (widgetType == WIDGETTYPE_FEED) {
            view = readFeed(dis, context, f, appDisplay);
        } else if (widgetType == WIDGETTYPE_CONTAINER) {
            view = readContainer(dis, context, f, styleIdOffset, appDisplay); //recursion
        } else if (widgetType == WIDGETTYPE_RICHTEXT) {
            view = readRichText(dis, context, f, styleIdOffset, appDisplay);
        } else if (widgetType == WIDGETTYPE_MAP) {
            view = readMap(dis, context, f, appDisplay);
        } else if (widgetType == WIDGETTYPE_QUIZ) {
            // A quiz becomes a vertical layout of question labels and answer views, followed by a
            // submit button whose listener holds the Quiz model.
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            Style style = null, focusStyle;
            int quizId = -1;
            Quiz quiz = new Quiz();

            for (; f != TYPE_ENDMARKER; f = dis.readByte()) {
                t = dis.readByte();

                switch (f) {
                    case FIELD_STYLEID:
                        // Stream style ids are relative, and styleIdOffset maps them to table
                        // keys. The quiz style has to come before the question array, because
                        // question and choice text colours are read from it.
                        style = styles.get(dis.readInt() + styleIdOffset);
                        break;
                    case FIELD_FOCUSSTYLEID:
                        focusStyle = styles.get(dis.readInt() + styleIdOffset);
                        break;
                    case FIELD_ID:
                        quizId = dis.readInt();
                        break;
                    case FIELD_QUESTIONARRAY: {
                        // The element-type byte of the question array is skipped.
                        dis.readByte(); //skip type				
                        int numquestions = dis.readInt();
                        for (int i = 0; i < numquestions; i++) {
                            byte qtype = dis.readByte();
                            // An entry whose first byte is 4 is read as a question; any other
                            // entry is read as a nested widget and added between the questions.
                            if (qtype == 4) {
                                Question q = readQuestion(dis, context, style);
                                quiz.addQuestion(q);
                                TextView qt = new TextView(context);
                                qt.setText(q.text);
                                qt.setTextColor(0xff000000 | style.color);
                                layout.addView(qt);
                                // A multiple choice is shown as checkboxes, a single choice as a radio group
                                // using the choice ids as view ids, and any other type as a free
                                // text field.
                                if (q.type == Question.TYPE_MULTI) {
                                    for (Choice c : q.choices) {
                                        CheckBox cb = new CheckBox(context);
                                        cb.setText(c.text);
                                        cb.setTextColor(0xff000000 | style.color);
                                        layout.addView(cb);
                                        // Each Choice keeps its view, and each Question its radio
                                        // group or edit field, so answers can be reached from the
                                        // Quiz given to the submit listener.
                                        c.checkbox = cb;
                                    }
                                } else if (q.type == Question.TYPE_SINGLE) {
                                    RadioGroup radioGroup = new RadioGroup(context);
                                    for (Choice c : q.choices) {
                                        RadioButton rb = new RadioButton(context);
                                        rb.setText(c.text);
                                        rb.setTextColor(0xff000000 | style.color);
                                        rb.setId(c.id);
                                        radioGroup.addView(rb);
                                        c.radio = rb;
                                    }
                                    layout.addView(radioGroup);
                                    q.radioGroup = radioGroup;
                                } else {
                                    EditText et = new EditText(context);
                                    layout.addView(et);
                                    q.edit = et;
                                }
                            } else {
                                View w = readWidget(dis, context, styleIdOffset, appDisplay);
                                layout.addView(w);
                            }
                        }
                    }
                    break;
                    default:
                        skipType(t, dis);
                }

            }

            Button b = new Button(context);
            b.setText(context.getResources().getString(R.string.lbl_submit));
            // The listener holds the same Quiz object, so the id set just below is in place before
            // any click.
            b.setOnClickListener(appDisplay.new SubmitQuizListener(quiz));
            layout.addView(b);

            quiz.id = quizId;
            view = layout;

        } else {
            // Other widget kinds start from default styles, which FIELD_STYLEID and
            // FIELD_FOCUSSTYLEID replace with entries from the shared table.
            Style style = new Style();//default
            Style focusStyle = new Style();//default
            String text = null;
            String icon = null;
            int align = 0;
            String pushAction = null;

            for (; f != TYPE_ENDMARKER; f = dis.readByte()) {
                t = dis.readByte();

                switch (f) {
                    case FIELD_TEXT:
                        text = dis.readUTF().trim(); //has to be trimmed
                        break;
                    case FIELD_HALIGN:
                        align = dis.readByte();
                        break;
                    case FIELD_STYLEID:
                        int sid = dis.readInt() + styleIdOffset;
                        style = styles.get(sid);
                        break;
                    case FIELD_FOCUSSTYLEID:
                        sid = dis.readInt() + styleIdOffset;
                        focusStyle = styles.get(sid);
                        break;
                    case FIELD_ICON:
                        icon = dis.readUTF();
                        break;
                    case FIELD_ONPUSH: {
                        pushAction = dis.readUTF();
                        break;
                    }
                    default:
                        skipType(t, dis);
                }

            }

            // Without a push action the widget is static: text with an icon gives a button with
            // the icon on its left, an icon alone gives an image view, text alone gives a label,
            // and neither throws.
            if (pushAction == null) {

                if (icon != null && text != null) {
                    Button b = new Button(context);
                    b.setText(text);
                    b.setTextColor(style.color);
                    b.setTextSize(style.getFontSize());
                    BitmapDrawable d = null;
                    int dw = 1;
                    int dh = 1;
                    // If the provider returns no stream the button gets an empty drawable with
                    // bounds 0,0,0,0; otherwise the bounds match the icon, so a 32x32 icon gets
                    // 0,0,31,31.
                    InputStream is = fileDataProvider.getFileAsStream(icon);
                    if (is != null) {
                        d = new BitmapDrawable(is);
                        is.close();
                        dw = d.getBitmap().getWidth();
                        dh = d.getBitmap().getHeight();
                    } else {
                        d = new BitmapDrawable();
                    }

                    d.setBounds(0, 0, dw - 1, dh - 1);
                    b.setCompoundDrawables(d, null, null, null);
                    view = b;
                } else if (icon != null) {

                    Bitmap bitmap = loadImage(icon, fileDataProvider);
                    // Only ALIGN_CENTER asks createImageView to centre the image.
                    view = createImageView(bitmap, context, appDisplay.getDisplayMetrics(), align == ALIGN_CENTER);
                } else if (text != null) {
                    TextView tw = new TextView(context);
                    tw.setText(text);
                    tw.setTextColor(style.color | 0xff000000);
                    if (align == ALIGN_CENTER) {
                        tw.setGravity(Gravity.CENTER_HORIZONTAL);
                    }
                    tw.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    view = tw;
                } else {
                    throw new RuntimeException("Widget has neither text nor icon");
                }
            } else {
                Log.d("readWidget", "push icon:" + icon);
                Log.d("readWidget", "push text:" + text);
                Log.d("readWidget", "pushaction: " + pushAction);
                // An action with neither icon nor text still gets a visible button labelled Item.
                if (icon == null && (text == null || text.length() == 0)) {
                    text = "Item";
                }
                View pushView;
                // Blank text with an icon makes the push widget a clickable image; any other text
                // makes it a button with the btn_app background and, if given, the icon on its
                // left.
                if (text == null || text.trim().length() == 0) {
                    Bitmap bitmap = loadImage(icon, fileDataProvider);
                    pushView = createImageView(bitmap, context, appDisplay.getDisplayMetrics(), align == ALIGN_CENTER);
                } else {
                    Button b = new Button(context);
                    b.setBackgroundResource(R.drawable.btn_app);
                    b.setText(text);
                    b.setTextColor(style.color);
                    b.setTextSize(style.getFontSize());
                    if (align == ALIGN_CENTER) {
                        b.setGravity(Gravity.CENTER_HORIZONTAL);
                    } else {
                        b.setGravity(Gravity.LEFT);
                    }

                    if (icon != null) {
                        InputStream is = fileDataProvider.getFileAsStream(icon);
                        BitmapDrawable d;
                        if (is == null) {
                            d = new BitmapDrawable();
                        } else {
                            d = new BitmapDrawable(is);
                            is.close();
                        }
                        int dw = 1;
                        int dh = 1;
                        // The empty drawable has no bitmap, so its bounds stay 0,0,0,0.
                        if (d.getBitmap() != null) {
                            dw = d.getBitmap().getWidth();
                            dh = d.getBitmap().getHeight();
                        }
                        d.setBounds(0, 0, dw - 1, dh - 1);
                        b.setCompoundDrawables(d, null, null, null);
                    }
                    pushView = b;
                    pushView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // Measuring here gives the view a measured width, which readWidgets uses to give
                // every widget in the same array that minimum width.
                if (focusStyle.horizontalExpand) {
                    pushView.measure(0, 0);
                }

                // Actions are matched in this order, and the prefix is cut before the listener
                // gets the rest: link:, togglevis:, video: and dlink: go to AppDisplay listeners,
                // quit to QuitClickListener, and browse: and call: start a VIEW intent. An action
                // matching none of these gets no click listener.
                if (pushAction.equals("tellafriend") || pushAction.equals("link:tellafriend")) {
                    pushView.setOnClickListener(appDisplay.new LinkClickListener("tellafriend", context));
                } else if (pushAction.startsWith("link:")) {
                    pushView.setOnClickListener(appDisplay.new LinkClickListener(pushAction.substring("link:".length()), context));
                } else if (pushAction.equals("quit")) {
                    pushView.setOnClickListener(appDisplay.new QuitClickListener());
                } else if (pushAction.startsWith("togglevis:")) {
                    pushView.setOnClickListener(appDisplay.new ToggleVisListener(pushAction.substring("togglevis:".length())));
                } else if (pushAction.startsWith("video:")) {
                    pushView.setOnClickListener(appDisplay.new VideoClickListener(pushAction.substring("video:".length())));
                } else if (pushAction.startsWith("browse:")) {
                    String uri = pushAction.substring("browse:".length());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    pushView.setOnClickListener(new BrowseListener(intent, context));
                } else if (pushAction.startsWith("call:")) {
                    String uri = pushAction.substring("call:".length());
                    // The call: value is placed after tel:, so call:12345 opens tel:12345 with
                    // ACTION_VIEW.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + uri));
                    pushView.setOnClickListener(new BrowseListener(intent, context));
                } else if (pushAction.startsWith("dlink:")) {
                    // The generator name is passed as its current value, set by loadUiFile.
                    pushView.setOnClickListener(appDisplay.new DynamicLinkClickListener(pushAction.substring("dlink:".length()), generator, context));
                }
                view = pushView;
            }

        }

        return view;

    }

    /**
     * Reads map fields into a MapData and returns an empty placeholder view tagged with the string
     * map, carrying the MapData under R.string.MAPDATA_TAG.
     */
    private View readMap(DataInputStream dis, Context context, byte f, AppDisplay appDisplay) throws IOException {
        MapData mapData = new MapData();

        for (; f != TYPE_ENDMARKER; f = dis.readByte()) {
            byte t = dis.readByte();
            switch (f) {
                case FIELD_TITLE:
                    mapData.title = dis.readUTF();
                    break;
                case FIELD_TEXT:
                    mapData.comment = dis.readUTF();
                    break;
                case FIELD_LAT:
                    // Coordinates and zoom are stored as the raw ints from the stream, with no
                    // scaling here.
                    mapData.latitude = dis.readInt();
                    break;
                case FIELD_LONG:
                    mapData.longitude = dis.readInt();
                    break;
                case FIELD_MAPZOOM:
                    mapData.zoom = dis.readInt();
                    break;
                case FIELD_ICON:
                    mapData.logoFileName = dis.readUTF();
                    break;
                case FIELD_MARKERLAT:
                    mapData.markerLat = dis.readInt();
                    break;
                case FIELD_MARKERLONG:
                    mapData.markerLong = dis.readInt();
                    break;
                default:
                    skipType(t, dis);
            }
        }

        //add mapdata as a tag
        View v = new View(context);
        v.setTag("map");
        v.setTag(R.string.MAPDATA_TAG, mapData);
        return v;
    }

    /**
     * Nested containers recurse through readWidgets. Style fields are read only to keep the stream
     * aligned, and unknown fields are skipped by their type.
     */
    private View readContainer(DataInputStream dis, Context context, byte f, int styleIdOffset, AppDisplay appDisplay) throws IOException {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (; f != TYPE_ENDMARKER; f = dis.readByte()) {
            byte t = dis.readByte();
            switch (f) {
                case FIELD_WIDGETARRAY:
                    // Children are added in stream order, and a second widget array adds its
                    // children after the first.
                    ArrayList<View> widgets = readWidgets(dis, context, styleIdOffset, appDisplay);
                    for (View w : widgets) {
                        layout.addView(w);
                    }
                    break;
                case FIELD_STYLEID:
                    dis.readInt();
                    break;
                case FIELD_NAME:
                    String name = dis.readUTF();
                    // The container's name becomes its plain tag, which View.findViewWithTag can
                    // match.
                    layout.setTag(name);
                    break;
                case FIELD_FOCUSSTYLEID:
                    dis.readInt();
                    break;
                default:
                    skipType(t, dis);
            }
        }
        return layout;
    }

    /**
     * Builds one TextView from styled sections: each section is a string with its own style id,
     * and an optional link table maps section indexes to URLs. Colour, font style and link apply
     * as spans over the whole section, and LinkMovementMethod makes the link spans respond to
     * taps.
     */
    private View readRichText(DataInputStream dis, Context context, byte f, int styleIdOffset, AppDisplay appDisplay) throws IOException {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        byte halign = ALIGN_LEFT;

        for (; f != TYPE_ENDMARKER; f = dis.readByte()) {
            byte t = dis.readByte();

            switch (f) {
                case FIELD_HALIGN: {
                    halign = dis.readByte();
                    break;
                }
                case FIELD_STYLEID: {
                    dis.readInt();
                    break;
                }
                case FIELD_FOCUSSTYLEID: {
                    dis.readInt();
                    break;
                }

                case FIELD_WIDGETARRAY: //richtext sections
                {
                    // The element-type byte of the section array is skipped.
                    dis.readByte();
                    int numSections = dis.readInt();
                    List<String> strings = new ArrayList<String>();
                    List<Style> ss = new ArrayList<Style>();
                    for (int i = 0; i < numSections; i++) {
                        String s = dis.readUTF();
                        int sid = dis.readInt() + styleIdOffset;
                        // The section style has to exist in the table, since its colour and font
                        // style are read when the spans are built.
                        Style style = styles.get(sid);
                        ss.add(style);
                        strings.add(s);
                    }

                    // Each link entry names a section index and a URL; if two entries name the
                    // same section, the later one wins in stringUrlMap.
                    int numLinks = dis.readInt();
                    List<String> urls = new ArrayList<String>();
                    Map<Integer, Integer> stringUrlMap = new HashMap<Integer, Integer>();
                    if (numLinks > 0) {
                        for (int i = 0; i < numLinks; i++) {
                            int ind = dis.readInt();
                            String linkUrl = dis.readUTF();
                            stringUrlMap.put(ind, i);
                            //some url preprocessing 
                            if (linkUrl.startsWith("browse")) {
                                linkUrl = linkUrl.substring("browse:".length());
                            }
                            if (linkUrl.startsWith("call")) {
                                linkUrl = "tel" + linkUrl.substring("call".length());
                            }
                            urls.add(linkUrl);
                        }
                    }

                    for (int i = 0; i < strings.size(); i++) {
                        SpannableString span = new SpannableString(strings.get(i));
                        if (stringUrlMap.containsKey(i)) {
                            int j = stringUrlMap.get(i);
                            String url = urls.get(j);
                            // URLs starting with link go to InternalURLSpan, which routes the tap
                            // through AppDisplay; all others become a URLSpan, which the platform
                            // opens with a VIEW intent.
                            if (url.startsWith("link")) {
                                span.setSpan(new InternalURLSpan(url, appDisplay, context), 0, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else {
                                span.setSpan(new URLSpan(url), 0, span.length(), 0);
                            }
                        }
                        // Bold or italic is added only when the section style is not NORMAL.
                        span.setSpan(new ForegroundColorSpan(ss.get(i).color), 0, span.length(), 0);

                        if (ss.get(i).fontStyle != Typeface.NORMAL) {
                            span.setSpan(new StyleSpan(ss.get(i).fontStyle), 0, span.length(), 0);
                        }
                        // Sections are joined in stream order with no separator.
                        ssb.append(span);
                    }
                    break;
                }
                default:
                    skipType(t, dis);
            }
        }

        TextView w = new TextView(context);
        if (halign == ALIGN_CENTER) {
            w.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        w.setText(ssb);
        w.setLinksClickable(true);
        w.setMovementMethod(LinkMovementMethod.getInstance());
        w.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return w;
    }

    /**
     * Forwards taps to one AppDisplay.LinkClickListener, built from the URL with its first five
     * characters, the length of link:, removed.
     */
    static class InternalURLSpan extends ClickableSpan {

        private AppDisplay.LinkClickListener linkClickListener;

        public InternalURLSpan(String url, AppDisplay appDisplay, Context context) {
            linkClickListener = appDisplay.new LinkClickListener(url.substring("link:".length()), context);
        }

        @Override
        public void onClick(View w) {
            linkClickListener.onClick(w);
        }
    }

    /**
     * Starts its intent on each click; readWidget builds it for browse: and call: actions.
     */
    public class BrowseListener implements View.OnClickListener {

        private Intent intent;
        private Context context;

        public BrowseListener(Intent intent, Context context) {
            this.intent = intent;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            context.startActivity(intent);
        }
    }

    /**
     * Reads question fields up to the end marker; choices is set only if the stream has a choice
     * array, in stream order.
     */
    private Question readQuestion(DataInputStream dis, Context context, Style style) throws IOException {
        byte f = dis.readByte(), t;

        Question question = new Question();

        List<Choice> choices = new LinkedList<Choice>();
        for (; f != TYPE_ENDMARKER; f = dis.readByte()) {
            t = dis.readByte();
            switch (f) {
                case FIELD_QUESTIONTYPE: {
                    question.type = dis.readByte();
                }
                break;
                case FIELD_QUESTIONTEXT: {
                    question.text = dis.readUTF();
                }
                break;
                case FIELD_CHOICEARRAY: {
                    // The element-type byte of the choice array is skipped.
                    dis.readByte(); //skip byte
                    int numChoices = dis.readInt();
                    for (int i = 0; i < numChoices; i++) {
                        Choice c = readChoice(dis);
                        choices.add(c);
                    }
                    question.choices = choices;
                }
                break;
                case FIELD_ID: {
                    question.id = dis.readInt();
                }
                break;
                default:
                    skipType(t, dis);
            }
        }
        return question;

    }

    /**
     * Only the URL field is kept; it stays null if the stream has none and is passed that way to
     * FeedView.
     */
    private View readFeed(DataInputStream dis, Context context, byte f, AppDisplay appDisplay) throws IOException {
        String url = null;
        for (; f != TYPE_ENDMARKER; f = dis.readByte()) {
            byte t = dis.readByte();
            switch (f) {
                case FIELD_URL: {
                    url = dis.readUTF();
                    break;
                }
                default:
                    skipType(t, dis);
            }
        }

        return new FeedView(context, url, appDisplay);

    }

    /**
     * Reads the text and id of one choice; single-choice questions use the id as the radio
     * button's view id.
     */
    private Choice readChoice(DataInputStream dis) throws IOException {
        byte f = dis.readByte(), t;
        Choice choice = new Choice();
        for (; f != TYPE_ENDMARKER; f = dis.readByte()) {
            t = dis.readByte();
            switch (f) {
                case FIELD_CHOICETEXT:
                    choice.text = dis.readUTF();
                    break;
                case FIELD_ID:
                    choice.id = dis.readInt();
                    break;
                default:
                    skipType(t, dis);
            }
        }
        return choice;
    }

    /**
     * Reads records until no bytes are available: style records join the shared table, widget
     * records are built and appended to a vertical layout, and image records go to the provider.
     * Any other record tag is consumed with nothing further read.
     */
    public View readUiData(DataInputStream dis, Context context, AppDisplay appDisplay) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        int size = styles.size();
        try {
            // Shifting ids by the table size plus 100 moves this stream's styles to new keys, and
            // widgets add the same offset when looking them up. With 12 styles loaded the offset
            // is 112, so style 3 here is stored and found as 115.
            int styleIdOffset = size + 100;
            while (dis.available() > 0) {
                byte type = dis.readByte();
                if (type == TYPE_STYLE) {
                    Style style = readStyleBinary(dis);
                    style.id += styleIdOffset;
                    styles.put(style.id, style);
                } else if (type == TYPE_WIDGET) {
                    View view = readWidget(dis, context, styleIdOffset, appDisplay);
                    layout.addView(view);
                } else if (type == TYPE_IMAGE) {
                    injectImage(dis);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return layout;

    }

    /**
     * Reads a name, a byte count and that many bytes, then passes the bytes to the provider under
     * that name. A negative count is rejected, and a stream that ends early throws EOFException
     * instead of handing over a short image.
     */
    private void injectImage(DataInputStream dis) throws IOException {
        String name = dis.readUTF();
        int size = dis.readInt();
        if (size < 0) {
            throw new IOException("Invalid image size");
        }
        // The initial capacity is capped at 8192, so a large declared size is not allocated at
        // once; the buffer grows as data arrives.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] buf = new byte[8192];
        int remaining = size;
        while (remaining > 0) {
            // read may return fewer bytes than asked, so the loop counts down until the declared
            // size has been copied.
            int n = dis.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new EOFException("Unexpected end of image data");
            }
            bos.write(buf, 0, n);
            remaining -= n;
        }
        fileDataProvider.inject(name, bos.toByteArray());
    }

    /**
     * Consumes one value of a scalar type; array, struct and any other tag cannot be skipped and
     * throw, which ends parsing of the current file or stream.
     */
    private static void skipType(byte datatype, DataInputStream dis) throws IOException {
        switch (datatype) {
            case TYPE_BOOL:
                dis.readBoolean();
                break;
            case TYPE_STRING:
                dis.readUTF();
                break;
            case TYPE_INT:
                dis.readInt();
                break;
            case TYPE_BYTE:
                dis.readByte();
                break;
            default:
                throw new IOException("skiptype");
        }

    }

    /**
     * A name of the form base_NN.ext loads base.ext scaled to NN percent of its width. For
     * example, "logo_50.png" loads logo.png at half width. A name whose text between the last '_'
     * and the last '.' is not a number is loaded as it is. A missing file returns null.
     */
    private Bitmap loadImage(String filename, FileDataProvider fileDataProvider) throws IOException {
        int scale = 100;
        int usi = filename.lastIndexOf('_');
        int doti = filename.lastIndexOf('.');
        // The suffix must be all digits, so photo_a.png is loaded under its own name, while
        // a_b_75.jpg loads a_b.jpg at 75 percent.
        if (usi != -1 && doti > usi && filename.substring(usi + 1, doti).matches("[0-9]+")) {
            scale = Integer.parseInt(filename.substring(usi + 1, doti));
            filename = filename.substring(0, usi) + filename.substring(doti);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the decoded bitmap at its pixel size whatever the screen density,
        // so the percentage applies to the file's own width.
        options.inScaled = false;
        InputStream fs = fileDataProvider.getFileAsStream(filename);
        Bitmap bm;
        if (fs == null) {
            bm = null;
        } else {
            bm = BitmapFactory.decodeStream(fs, null, options);
            fs.close();
            if (scale != 100) {
                // Integer arithmetic truncates: a 333 px image at 50 percent becomes 166 px wide.
                int nw = bm.getWidth() * scale / 100;
                bm = scaleBitmapUniform(bm, nw);
            }
        }
        return bm;
    }

    /**
     * Caps the width at the screen width and derives the height from the bitmap's aspect ratio: a
     * 960x480 bitmap on a 480 px screen gets 480x240. A null bitmap gives an empty ImageView with
     * no layout params set.
     */
    private ImageView createImageView(Bitmap bitmap, Context context, DisplayMetrics dm, boolean center) {
        ImageView imw = new ImageView(context);
        if (bitmap != null) {
            imw.setAdjustViewBounds(true);
            int w = bitmap.getWidth();
            if (w > dm.widthPixels) {
                w = dm.widthPixels;
            }
            float ratio = (float) bitmap.getWidth() / bitmap.getHeight();
            int h = (int) (w / ratio);
            int layoutParamW = w;
            // When centring an image narrower than the screen, the view fills the width and the
            // ImageView's default fit-centre scaling keeps the image in the middle.
            if (center && w < dm.widthPixels) {
                layoutParamW = ViewGroup.LayoutParams.FILL_PARENT;
            }
            imw.setLayoutParams(new ViewGroup.LayoutParams(layoutParamW, h));
            imw.setImageBitmap(bitmap);
        }
        return imw;

    }
}
