/*
 * Shows a mall floor map by loading an SVG document into a WebView and drawing store names over
 * it. The SVG is parsed with Jsoup, which adds a script, click handlers, sign images and centring
 * CSS, and collects each room's bounding box as a StoreLabel. The result is loaded as HTML. Page
 * script calls back through the JavaScript bridge: onInit shifts the labels by the page offsets
 * and applies the selection zoom and scroll, and clicks reach the listener. Each zoom change,
 * whether double-tap animation, pinch or load, ends in calculateLabel, which rebuilds the text
 * layouts that onDraw paints.
 */
package com.sollalia.shobshopapp.mallmap;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollalia.shobshopapp.connection.API;
import com.sollalia.shobshopapp.data.FloatPoint;
import com.sollalia.shobshopapp.data.SignsManager;
import com.sollalia.shobshopapp.utils.IOUtils;
import com.sollalia.shobshopapp.utils.Logg;
import com.sollalia.shobshopapp.utils.Utils;
import com.sollalia.shobshopapp.utils.ValueParserUtil;
import com.sollalia.shobshopapp.utils.helper.ParserHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * WebView subclass that owns the whole load, parse, zoom and label cycle. Its fields are shared
 * between the UI thread, the network callback and the JavaScript bridge thread.
 */
public class SvgMapView extends WebView {

    private boolean isScaleFirst = true;
    private boolean isInitFirst = true;
    /**
     * Current zoom factor. The double-tap animator and onScaleChanged write it, and onDraw reads
     * it while isAnimateZoom is set.
     */
    private float mScale = 1f;
    private float mTransX = 0;
    private float mTransY = 0;
    private int mMarginTop = 0;
    private int mMarginLeft = 0;
    /**
     * Screen position of the last double tap. onDraw uses it as the pivot during the animation,
     * and it is reset to 0 when the animation ends.
     */
    private float tapX = 0;
    private float tapY = 0;
    /**
     * Starts as WRAP_CONTENT, and addJavaScriptToSvg overwrites it with the SVG's pixel width and
     * height.
     */
    private int width = WebView.LayoutParams.WRAP_CONTENT;
    private int height = WebView.LayoutParams.WRAP_CONTENT;

    /**
     * Scroll and scale saved at the start of each load, so that a reload without a selection can
     * return the user to the same view.
     */
    private int lastScrollX = 0;
    private int lastScrollY = 0;
    private float lastScale = 1f;

    private OnMapClickListener mMapClickListener;
    /**
     * Maps a room element id to its MapObject. It is only read while an SVG is processed, so names
     * appear only if it is set before loadMap.
     */
    private HashMap<String, MapObject> mStore;

    /**
     * One entry per clickable room with an id, rebuilt on every load. Coordinates are in SVG units
     * until onInit adds the page margins.
     */
    private ArrayList<StoreLabel> mStoreLabel;
    private Paint mStoreNamePaint;
    /**
     * Size parsed from the svg width and height attributes. calculateScale divides by mSvgWidth,
     * so it must be set by a load first.
     */
    private float mSvgWidth = 0, mSvgHeight = 0;
    /**
     * True only while the double-tap ValueAnimator runs. onDraw then scales the canvas itself and
     * skips the labels.
     */
    private boolean isAnimateZoom = false;
    /**
     * Set by addSign when the selected id is a sign. onInit then adds the margins to the sign's
     * focus point and clears the flag.
     */
    private boolean isFocusSign = false;

    public SvgMapView(Context context) {
        super(context);
        initConfig();
    }

    public SvgMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initConfig();
    }

    public SvgMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initConfig();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SvgMapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initConfig();
    }

    /**
     * Stores the reference as given. Labels read names from it during the next call to
     * addJavaScriptToSvg.
     */
    public void setStore(HashMap<String, MapObject> store) {
        mStore = store;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mMapClickListener = listener;
    }

    /**
     * Receives the id of the clicked room or sign. For sign images, the bridge strips the "img-"
     * prefix before calling it.
     */
    public interface OnMapClickListener {
        void onMapClick(String id);
    }

    private OnLoadSvgFailListener mLoadSvgFailListener;

    public void setOnLoadSvgFailListener(OnLoadSvgFailListener listener) {
        this.mLoadSvgFailListener = listener;
    }

    public interface OnScaleChangedListener {
        void onScaleChanged(WebView view, float oldScale, float newScale);
    }

    /**
     * Called with the exception message on a network failure, or with "Response failed" on a
     * non-success HTTP status.
     */
    public interface OnLoadSvgFailListener {
        void onLoadSvgFail(String error);
    }

    /**
     * Called from every constructor. It sets up the label paint, the WebView settings, the
     * JavaScript bridge, and a touch pipeline in which the GestureDetector only acts on double
     * taps.
     */
    public void initConfig() {

        mStoreNamePaint = new Paint();
        mStoreNamePaint.setColor(Color.BLACK);
        // Loads the label font from app assets, and the text size is set to 16dp converted to
        // pixels.
        Typeface tf = Typeface.createFromAsset(getResources().getAssets(),
                "fonts/Kanit-Light.ttf");
        mStoreNamePaint.setTypeface(tf);
        mStoreNamePaint.setTextSize(Utils.dpToPx(getContext(), 16));
        mStoreNamePaint.setTextAlign(Paint.Align.CENTER);
        mStoreNamePaint.setAntiAlias(true);

        setWebViewClient(new SvgMapViewClient());
        setWebChromeClient(new SvgMapWebChromeClient());
        getSettings().setJavaScriptEnabled(true);
        // Exposes WebAppInterface to page script under this name; onMapClick and onInit arrive
        // through it.
        addJavascriptInterface(new WebAppInterface(), "SollaLia");
        getSettings().setSupportZoom(true);
        // The argument is a percentage, so 200 starts at twice the default scale. Later loads
        // replace it through onInit.
        setInitialScale(200);
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // On a double tap while zoomed out, it animates towards 7 times the fit-width scale around
        // the tapped point. If already zoomed past fit-width, it lets the WebView handle the tap
        // and only resyncs the scale and labels.
        GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {

                tapX = event.getX();
                tapY = event.getY();

                // Converts the tap into content coordinates. For example, scrollX 400, tapX 200
                // and scale 2 give contentX = 600 / 2 = 300.
                final float contentX = (getScrollX() + tapX) / getScale();
                final float contentY = (getScrollY() + tapY) / getScale();

                mTransX = contentX;
                mTransY = contentY;

                Logg.e("contentX = " + contentX, "contentY = " + contentY);

                // With a 1080px wide view and a 540 wide SVG, fit scale is 2, so the target is 2 *
                // 70 / 10 = 14.
                final float targetScale = calculateScale(70);
                Handler handler;

                // calculateScale(10) is the exact fit-width scale. Being above it means the user
                // has already zoomed in.
                if (calculateScale(10) < getScale()) {
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs 300ms later so that the WebView's own double-tap zoom has
                            // settled. The reached scale is then fixed as the initial scale and
                            // labels are laid out for it.
                            setInitialScale((int) (getScale() * 100));
                            calculateLabel(getScale());
                        }
                    }, 300);

                    // Returning false makes the touch listener fall through and return false as
                    // well, so the WebView still receives the event.
                    return false;
                }


                Logg.e("getScale() = " + getScale(), "targetScale = " + targetScale);

                isAnimateZoom = true;

                // Animates from the current scale to the target. Each step only updates mScale and
                // the labels; the visible zoom comes from the canvas scaling in onDraw.
                ValueAnimator animator = ValueAnimator.ofFloat(getScale(), targetScale);
                animator.setDuration(300);
                animator.setInterpolator(new AccelerateInterpolator());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // ratio goes from current/target up to 1, so mTransX and mTransY approach
                        // the tapped content point.
                        mScale = (float) animation.getAnimatedValue();
                        Logg.e("animate scale = " + mScale);
                        float ratio = mScale / targetScale;
                        mTransX = contentX * ratio;
                        mTransY = contentY * ratio;
                        calculateLabel(mScale);
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        Logg.e("End mScale = " + mScale);
                        tapX = 0;
                        tapY = 0;
                        setInitialScale((int) (mScale * 100));
                        // Puts the tapped content point at the view centre. With contentX 300,
                        // mScale 4 and width 1000, scrollX = 1200 - 500 = 700.
                        scrollTo((int) ((contentX * mScale) - getWidth() / 2), (int) ((contentY * mScale) - getHeight() / 2));
                        calculateLabel(mScale);
                        isAnimateZoom = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                animator.start();

                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return false;
            }
        };

        // The single-tap, scroll and fling callbacks all return false. The detector exists only to
        // carry the double-tap listener.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent event) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });

        gestureDetector.setOnDoubleTapListener(doubleTapListener);

        // Records the scale at finger-down. On finger-up after a pinch it pins the new scale and
        // re-lays the labels; it always returns false so the WebView keeps handling scroll and
        // pinch.
        setOnTouchListener(new OnTouchListener() {
            float scaleAtDown = getScale();

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // A consumed double tap ends here, so its touch never reaches the WebView's own
                // handling.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    scaleAtDown = getScale();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Compares exact floats, so any change from a pinch counts. A tap without zoom
                    // skips the costly label rebuild.
                    if (scaleAtDown != getScale()) {
                        setInitialScale((int) (getScale() * 100));
                        calculateLabel(getScale());
                    }
                }
                return false;
            }
        });

    }

    private GestureDetector gestureDetector;

    /**
     * Maps a tenths factor to a WebView scale: fit-width scale times scale / 10.
     * calculateScale(10) fits the SVG width to the view.
     */
    private float calculateScale(float scale) {
        float defScale = getWidth() / mSvgWidth;
        return defScale * (scale / 10);
    }

    /**
     * Prepares the parsed SVG for display and rebuilds mStoreLabel from the room shapes. It also
     * sets selectionScript and the sign focus for selectedSvgId, and returns the final HTML
     * string.
     */
    private String addJavaScriptToSvg(Document doc) {

        int viewBoxY = 0;

        try {
            // Appends the map.js asset text inside the svg element, so the handlers named in the
            // onclick and onload attributes live in the same page.
            doc.getElementsByTag("svg").first().append(IOUtils.toString(getResources().getAssets().open("map.js")));
            // Makes onInit() run when the SVG loads; it is what starts the bridge call back into
            // this view.
            doc.getElementsByTag("svg").attr("onload", "onInit()").attr("align", "center");


            // A trailing "px" is stripped before parsing, so "800px" and "800" give the same
            // value.
            mSvgWidth = ValueParserUtil.parseFloat(doc.getElementsByTag("svg").attr("width").replace("px", ""));
            mSvgHeight = ValueParserUtil.parseFloat(doc.getElementsByTag("svg").attr("height").replace("px", ""));

            // The Jsoup HTML parser lower-cases attribute names. The attribute is therefore read
            // as "viewbox" and written back as "viewBox", which SVG needs in that case.
            String viewbox = doc.getElementsByTag("svg").attr("viewbox");
            int viewHeight = getHeight();

            int heightCheck = Math.abs(viewHeight - (int) mSvgHeight) / 2;
            int widthCheck = Math.abs(getWidth() - (int) mSvgWidth) / 2;

            if (!TextUtils.isEmpty(viewbox)) {
                doc.getElementsByTag("svg").removeAttr("viewbox");
                doc.getElementsByTag("svg").attr("viewBox", viewbox);

                // Takes the min-y of "min-x min-y width height". For "0 120 800 600", viewBoxY is
                // 120, and a room whose top is at 300 gets label y 180.
                String[] spViewBox = viewbox.split(" ");
                if (spViewBox == null || spViewBox.length < 2) {
                    viewBoxY = 0;
                } else {
                    viewBoxY = (int) ValueParserUtil.parseFloat(spViewBox[1]);
                }

            } else {
                String vBox = doc.getElementsByTag("svg").attr("viewBox");
                String[] spViewBox = vBox.split(" ");
                if (spViewBox == null || spViewBox.length < 2) {
                    viewBoxY = 0;
                } else {
                    viewBoxY = (int) ValueParserUtil.parseFloat(spViewBox[1]);
                }
            }

            // Stored as a percentage: 6 times fit-width. With fit scale 2, initScale is 1200,
            // which onInit uses to zoom in on a selected item.
            float defScale = getWidth() / mSvgWidth;
            initScale = defScale * 100 * 6;

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Replaced here as well as in loadMapWithSvgId, so a cached reload also starts with no
        // labels.
        mStoreLabel = new ArrayList<StoreLabel>();


        Elements roomElements;
        // The rooms group is looked up under three ids in order. If none match, no labels or room
        // click handlers are created.
        Element roomsEl = doc.getElementById("rooms");


        if (roomsEl == null) {
            roomsEl = doc.getElementById("Rooms");
        }

        if (roomsEl == null) {
            roomsEl = doc.getElementById("rooms_1_");
        }

        // Prepares the page call that highlights a selected room. The sign check below runs later
        // and overwrites it if the same id is also a sign.
        if (!TextUtils.isEmpty(selectedSvgId)) {
            if (roomsEl != null) {
                if (roomsEl.getElementById(selectedSvgId) != null) {
                    selectionScript = "javascript:selectedStore('" + selectedSvgId + "');";
                }
            }
        }
        if (roomsEl != null) {
            roomElements = roomsEl.getElementsByTag("path");

            for (int itemNode = 0; itemNode < roomElements.size(); itemNode++) {

                Element node = roomElements.get(itemNode);

                // A path without an id takes its parent's id, unless the parent is the rooms
                // group, and the parent loses its id. The click handler and the label then sit on
                // the shape itself.
                if (TextUtils.isEmpty(node.id())) {
                    String parentNodeId = node.parent().id();
                    if (!TextUtils.isEmpty(parentNodeId) && !parentNodeId.equalsIgnoreCase("rooms")) {
                        node.attr("id", parentNodeId);
                        node.parent().attr("id", "");
                    }
                }

                if (!TextUtils.isEmpty(node.id())) {

                    // Only elements with an id become clickable and get a label, so unnamed
                    // decoration stays inert.
                    node.attr("onclick", "mapClick(evt)");

                    // parse d Attr
                    String d = node.attr("d");
                    // get points from d attr
                    ArrayList<FloatPoint> points = doPath(d);

                    // get name by id
                    String name = "";
                    if (mStore != null) {
                        if (mStore.get(node.id()) != null) {
                            name = mStore.get(node.id()).getName();
                        }
                    }
                    StoreLabel storeLabel = new StoreLabel(node.id());
                    storeLabel.name = name;

                    // The bounding box of the path's points gives the label area, with the text
                    // later centred in it.
                    float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = Float.MIN_VALUE, maxY = Float.MIN_VALUE;

                    for (int k = 0; k < points.size(); k++) {
                        FloatPoint point = points.get(k);
                        // Points with a zero or negative coordinate are left out of the box.
                        if (point.x <= 0f || point.y <= 0) {
                            continue;
                        }
                        minX = Math.min(minX, point.x);
                        minY = Math.min(minY, point.y);
                        maxX = Math.max(maxX, point.x);
                        maxY = Math.max(maxY, point.y);
                    }

                    storeLabel.x = minX;
                    // Subtracts the viewBox min-y so that label y is measured from the top of the
                    // visible SVG area.
                    storeLabel.y = minY - viewBoxY;
                    storeLabel.width = maxX - minX;
                    storeLabel.height = maxY - minY;

                    mStoreLabel.add(storeLabel);
                }
            }

            // Polygon points are read as space-separated "x,y" pairs. For "10,20 30,40 10,40" the
            // box is x 10..30 and y 20..40.
            roomElements = roomsEl.getElementsByTag("polygon");
            for (int item = 0; item < roomElements.size(); item++) {

                Element node = roomElements.get(item);

                if (!TextUtils.isEmpty(node.id())) {

                    node.attr("onclick", "mapClick(evt)");

                    String name = "";
                    if (mStore != null) {
                        if (mStore.get(node.id()) != null) {
                            name = mStore.get(node.id()).getName();
                        }
                    }
                    StoreLabel storeLabel = new StoreLabel(node.id());
                    storeLabel.name = name;

                    String points = node.attr("points");
                    String[] pointsArray = points.split(" ");

                    float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = Float.MIN_VALUE, maxY = Float.MIN_VALUE;

                    for (int i = 0; i < pointsArray.length; i++) {

                        if (TextUtils.isEmpty(pointsArray[i])) {
                            continue;
                        }

                        // Entries that do not split into exactly two parts are skipped, such as
                        // pairs written with a space instead of a comma.
                        String[] coordinate = pointsArray[i].split(",");
                        if (coordinate.length != 2) {
                            continue;
                        }
                        float[] coordinates = new float[coordinate.length];
                        coordinates[0] = ValueParserUtil.parseFloat(coordinate[0]);
                        coordinates[1] = ValueParserUtil.parseFloat(coordinate[1]);

                        minX = Math.min(minX, coordinates[0]);
                        minY = Math.min(minY, coordinates[1]);
                        maxX = Math.max(maxX, coordinates[0]);
                        maxY = Math.max(maxY, coordinates[1]);
                    }

                    storeLabel.x = minX;
                    storeLabel.y = minY - viewBoxY;
                    storeLabel.width = maxX - minX;
                    storeLabel.height = maxY - minY;

                    mStoreLabel.add(storeLabel);

                }
            }

            // Rectangles need no point parsing: x, y, width and height are read from their
            // attributes directly.
            roomElements = roomsEl.getElementsByTag("rect");
            for (int item = 0; item < roomElements.size(); item++) {

                Element node = roomElements.get(item);

                if (!TextUtils.isEmpty(node.id())) {

                    node.attr("onclick", "mapClick(evt)");
                    String name = "";
                    if (mStore != null) {
                        if (mStore.get(node.id()) != null) {
                            name = mStore.get(node.id()).getName();
                        }
                    }
                    StoreLabel storeLabel = new StoreLabel(node.id());
                    storeLabel.name = name;

                    float height = ValueParserUtil.parseFloat(node.attr("height"));
                    float width = ValueParserUtil.parseFloat(node.attr("width"));
                    float rx = ValueParserUtil.parseFloat(node.attr("x"));
                    float ry = ValueParserUtil.parseFloat(node.attr("y"));

                    storeLabel.x = rx;
                    storeLabel.y = ry - viewBoxY;
                    storeLabel.height = height;
                    storeLabel.width = width;
                    mStoreLabel.add(storeLabel);
                }
            }

            // Polylines are handled exactly like polygons, through the same points format and box
            // logic.
            roomElements = roomsEl.getElementsByTag("polyline");
            for (int item = 0; item < roomElements.size(); item++) {

                Element node = roomElements.get(item);

                if (!TextUtils.isEmpty(node.id())) {

                    node.attr("onclick", "mapClick(evt)");

                    String name = "";
                    if (mStore != null) {
                        if (mStore.get(node.id()) != null) {
                            name = mStore.get(node.id()).getName();
                        }
                    }
                    StoreLabel storeLabel = new StoreLabel(node.id());
                    storeLabel.name = name;

                    String points = node.attr("points");
                    String[] pointsArray = points.split(" ");

                    float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = Float.MIN_VALUE, maxY = Float.MIN_VALUE;

                    for (int i = 0; i < pointsArray.length; i++) {

                        if (TextUtils.isEmpty(pointsArray[i])) {
                            continue;
                        }

                        String[] coordinate = pointsArray[i].split(",");
                        if (coordinate.length != 2) {
                            continue;
                        }
                        float[] coordinates = new float[coordinate.length];
                        coordinates[0] = ValueParserUtil.parseFloat(coordinate[0]);
                        coordinates[1] = ValueParserUtil.parseFloat(coordinate[1]);

                        minX = Math.min(minX, coordinates[0]);
                        minY = Math.min(minY, coordinates[1]);
                        maxX = Math.max(maxX, coordinates[0]);
                        maxY = Math.max(maxY, coordinates[1]);
                    }

                    storeLabel.x = minX;
                    storeLabel.y = minY - viewBoxY;
                    storeLabel.width = maxX - minX;
                    storeLabel.height = maxY - minY;

                    mStoreLabel.add(storeLabel);

                }
            }
        }

        /*
        * Sign
        * */

        Element signsEl = doc.getElementById("signs");

        // Signs are looked up as "signs" or "Signs". Without either, no sign images are added and
        // no sign is focused.
        if (signsEl == null) {
            signsEl = doc.getElementById("Signs");
        }

        // Replaces any room selection script when the selected id is found among the signs.
        if (!TextUtils.isEmpty(selectedSvgId)) {
            if (signsEl != null && signsEl.getElementById(selectedSvgId) != null) {
                selectionScript = "javascript:selectedSign('" + selectedSvgId + "');";
            }
        }

        if (signsEl != null) {
            addSign(signsEl);
        }

        // Absolute positioning with a -50% translate centres the svg in the page.
        doc.getElementsByTag("head").first().append("<style>svg { top:50%;\n" +
                "  left: 50%;\n" +
                "  transform: translate3d(-50%,-50%, 0);\n" +
                "  position: absolute;margin:auto; display:block;}</style>");

        String html = doc.toString();
        Element svg = doc.getElementsByTag("svg").first();
        // Overwrites the width and height fields with the SVG's own size. Only the logging below
        // reads them.
        width = (int) ValueParserUtil.parseDouble(svg.attr("width").replace("px", ""));
        height = (int) ValueParserUtil.parseDouble(svg.attr("height").replace("px", ""));

        // Applied to the whole serialized string, so every lower-case occurrence becomes
        // "viewBox".
        html = html.replace("viewbox", "viewBox");

        Logg.e("web w=" + width + ", h =" + height + ", s=" + "");
        return html;
    }

    /**
     * For each descendant of the signs group that has an id and an icon in SignsManager, appends
     * an image with id "img-" plus that id over the original shape and hides the shape. It also
     * records the focus point when the sign is selected.
     */
    private void addSign(Element element) {

        ArrayList<Element> wrapElements = new ArrayList<>();

        if (element.childNodeSize() == 0) {
            return;
        }

        Elements signElements = element.getAllElements();

        // getAllElements includes the group itself at index 0, so the loop starts at 1. The list
        // is computed before any images are appended, so new images are never visited.
        for (int itemSigns = 1; itemSigns < signElements.size(); itemSigns++) {

            // getAllElements again lists the element first, so first().id() is this descendant's
            // own id.
            Elements itemSign = signElements.get(itemSigns).getAllElements();
            String signNodeID = itemSign.first().id();

            if (TextUtils.isEmpty(signNodeID))
                continue;

            // A sign with children places its icon at the geometry of each child, using that
            // child's x, y, width and height.
            if (itemSign.size() > 1) {

                for (int itemChildSigns = 1; itemChildSigns < itemSign.size(); itemChildSigns++) {
                    Element itemChildSign = itemSign.get(itemChildSigns);
                    // The focus point comes from the raw x and y attributes. onInit later adds the
                    // page margins because isFocusSign is set.
                    if (signNodeID.equals(selectedSvgId)) {
                        isFocusSign = true;
                        focusX = ValueParserUtil.parseFloat(itemChildSign.attr("x"));
                        focusY = ValueParserUtil.parseFloat(itemChildSign.attr("y"));
                    }

                    // Only ids that SignsManager reports as having an icon are replaced. Other
                    // signs keep their original drawing.
                    if (SignsManager.getInstance().hasSign(signNodeID)) {

                        element.appendElement("image")
                                .attr("id", "img-" + signNodeID)
                                .attr("onclick", "signMapClick(evt)")
                                .attr("width", itemChildSign.attr("width"))
                                .attr("height", itemChildSign.attr("height"))
                                .attr("x", itemChildSign.attr("x"))
                                .attr("y", itemChildSign.attr("y"))
                                .attr("xlink:href", SignsManager.getInstance().getSignPath(signNodeID));

                        // Hides the original shape with opacity instead of removing it, so it
                        // stays in the document under the icon.
                        itemChildSign.attr("opacity", "0.0");
                    }
                }
            } else {

                // A leaf sign uses its own attributes, since itemSign holds just this element.
                if (signNodeID.equals(selectedSvgId)) {
                    isFocusSign = true;
                    focusX = ValueParserUtil.parseFloat(itemSign.attr("x"));
                    focusY = ValueParserUtil.parseFloat(itemSign.attr("y"));
                }

                if (SignsManager.getInstance().hasSign(signNodeID)) {
                    element.appendElement("image")
                            .attr("id", "img-" + signNodeID)
                            .attr("onclick", "signMapClick(evt)")
                            .attr("width", itemSign.attr("width"))
                            .attr("height", itemSign.attr("height"))
                            .attr("x", itemSign.attr("x"))
                            .attr("y", itemSign.attr("y"))
                            .attr("xlink:href", SignsManager.getInstance().getSignPath(signNodeID));

                    itemSign.attr("opacity", "0.0");
                }
            }
        }

        for (int itemWrap = 0; itemWrap < wrapElements.size(); itemWrap++) {
            element.appendElement(wrapElements.get(itemWrap).toString());
        }

    }

    /**
     * Selection state for one load. selectionScript is only filled when selectedSvgId is found in
     * the document, and onInit's delayed step clears both after scrolling to it.
     */
    private String selectionScript = "";
    private String selectedSvgId = "";
    private float focusX = 0;
    private float focusY = 0;
    /**
     * Raw SVG text keyed by URL. A repeat load skips the network but still runs all processing
     * with the current selection and store names.
     */
    private HashMap<String, String> svgCache = new HashMap<String, String>();

    /**
     * Only stores the id. It takes effect on the next load, because selection is resolved while
     * the SVG is processed.
     */
    public void selectedStore(String selectedSvgId) {
        this.selectedSvgId = selectedSvgId;
    }

    /**
     * Loads the map at url and, if selectedSvgId is non-empty and found, zooms to and highlights
     * that room or sign once the page has initialised.
     */
    public void loadMapWithSvgId(final String url, String selectedSvgId) {
        this.selectedSvgId = selectedSvgId;
        // Captured before the page is replaced, so onInit and onProgressChanged can restore the
        // view when nothing is selected.
        lastScrollX = getScrollX();
        lastScrollY = getScrollY();
        lastScale = getScale();

        mStoreLabel = new ArrayList<StoreLabel>();
        isScaleFirst = false;
        clearCache(true);
        clearHistory();
        // Blanks the current page first, so the old map is not shown while the new one is fetched.
        loadData("", "", "");
        // Cached SVG is processed and loaded straight away on the calling thread.
        if (svgCache.get(url) != null) {
            String svgCode = svgCache.get(url);
            Document doc = Jsoup.parse(svgCode);
            final String html = addJavaScriptToSvg(doc);
            // The base URL is SignsManager's destination directory, so relative image references
            // in the page resolve against it.
            loadDataWithBaseURL("file://" + SignsManager.getInstance().getDestinationPath(), html, "text/html", "utf-8", null);
        } else {
            // The okhttp Callback runs away from the UI thread, which is why the loaded result is
            // posted back to the view below.
            API.newInstance(getContext()).get(getContext(), url, null, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (mLoadSvgFailListener != null) {
                        mLoadSvgFailListener.onLoadSvgFail(e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // On a non-success status the body is closed and the failure listener runs
                    // before the exception is thrown, so nothing is parsed or cached.
                    if (!response.isSuccessful()) {
                        response.body().close();
                        if (mLoadSvgFailListener != null) {
                            mLoadSvgFailListener.onLoadSvgFail("Response failed");
                        }
                        throw new IOException("Response failed");
                    }
                    String svgCode = response.body().string();
                    Document doc = Jsoup.parse(svgCode);
                    final String html = addJavaScriptToSvg(doc);
                    // The raw text is cached after it has been processed successfully.
                    svgCache.put(url, svgCode);
                    Logg.e("MapCode", html);
                    // WebView methods must run on the view's own thread, so the load is posted.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            loadDataWithBaseURL("file://" + SignsManager.getInstance().getDestinationPath(), html, "text/html", "utf-8", null);
                        }
                    });
                }
            });
        }
    }

    /**
     * Loads with no selection, so onInit restores the previous scale and scroll.
     */
    public void loadMap(String url) {
        Logg.e("Map", url);
        loadMapWithSvgId(url, "");
    }

    /**
     * During the double-tap animation, scales the whole page around a moving pivot and draws no
     * labels. Otherwise, draws the page and then each label that fits, centred in its room box at
     * the current scale.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        if (isAnimateZoom) {

            // The pivot shifts from the tap towards the view centre as scale grows. With width
            // 1000, tapX 200 and mScale 2, newTranslateX is 150, so the pivot x is 350.
            float newTranslateX = ((getWidth() / 2) - tapX) / mScale;
            float newTranslateY = ((getHeight() / 2) - tapY) / mScale;

            canvas.save();
            Logg.e("getScrollX() = " + newTranslateX, "getScrollY() = " + newTranslateY);
            canvas.scale(mScale, mScale, tapX + newTranslateX, tapY + newTranslateY);
            super.onDraw(canvas);
            canvas.restore();

        } else {

            super.onDraw(canvas);
            // Only labels that calculateLabel marked visible have a layout to draw, and hidden
            // ones are skipped.
            if (mStoreLabel != null) {
                for (int i = 0; i < mStoreLabel.size(); i++) {
                    StoreLabel label = mStoreLabel.get(i);
                    if (!label.isDisplay) {
                        continue;
                    }
                    canvas.save();
                    int scaledWidth = (int) (label.width * getScale());
                    int scaledHeight = (int) (label.height * getScale());
                    // Moves to the centre of the scaled room box, then raises by half the text
                    // height so that the text block is vertically centred.
                    canvas.translate(scaledWidth / 2 + (label.x * getScale())
                            , scaledHeight / 2 + (label.y * getScale()) - label.display.getHeight() / 2);
                    label.display.draw(canvas);
                    canvas.restore();
                }
            }

        }
    }

    /**
     * Lays out every label's name for scale and shows it only when the wrapped text fits inside
     * the scaled room box, then redraws.
     */
    private void calculateLabel(float scale) {
        if (mStoreLabel == null || mStoreLabel.size() == 0) {
            return;
        }
        for (int i = 0; i < mStoreLabel.size(); i++) {
            StoreLabel label = mStoreLabel.get(i);
            // Leaves 4dp of padding. A room 50 units wide at scale 2 with 4dp equal to 8px gets a
            // 92px wide layout.
            final int layoutWidth = (int) (label.width * scale) - Utils.dpToPx(getContext(), 4);
            final int targetHeight = (int) (label.height * scale);

            // A box narrower than the padding gets no layout at all, which also avoids building a
            // StaticLayout with a negative width.
            if (layoutWidth < 0) {
                label.isDisplay = false;
                continue;
            }

            TextPaint textPaint = new TextPaint(mStoreNamePaint);
            // Wraps the name to the box width, with a 0.8 line spacing multiplier to keep lines
            // tight.
            StaticLayout nameLayout = new StaticLayout(label.name, textPaint, layoutWidth, Layout.Alignment.ALIGN_NORMAL, 0.8f, 0, false);

            // If the wrapped text is taller than the scaled box height, the label is hidden, so
            // small rooms stay unlabelled until zoomed in.
            if (nameLayout.getHeight() <= targetHeight) {
                label.isDisplay = true;
                label.scaleX = label.x * scale + nameLayout.getWidth() / 2;
                label.scaleY = label.y * scale + targetHeight / 2 - nameLayout.getHeight() / 2;
                label.display = nameLayout;
            } else {
                label.isDisplay = false;
            }
        }
        invalidate();
    }

    /**
     * Keeps the map hidden while a page loads and tracks the WebView's own zoom in mScale.
     */
    class SvgMapViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logg.e("onPageStarted", url);
            // onInit's delayed step makes the view visible again, once scale and scroll are set.
            setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Adds an 18% body margin around the map after the page finishes loading.
            loadUrl("javascript:document.body.style.margin=\"18%\"; void 0");
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
            // Keeps mScale in step with pinch and programmatic zoom. The double-tap animator also
            // writes it.
            mScale = newScale;
        }
    }

    /**
     * Restores the saved scroll on full progress and sends page console output to the log.
     */
    class SvgMapWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress can reach 100 before onInit runs, so this scroll may be replaced by
            // onInit's own positioning.
            if (newProgress >= 100) {
                scrollTo(lastScrollX, lastScrollY);
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Logg.e("SVGWEB", consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Reads SVG path data and returns the end point of each segment in absolute coordinates. cx,cy
     * track the current point and sx,sy the subpath start; curve control points and arc parameters
     * are dropped. For example, "m5,5 l10,0 z" gives (5,5), (15,5), (5,5).
     */
    private static ArrayList<FloatPoint> doPath(String s) {
        int n = s.length();
        ParserHelper ph = new ParserHelper(s, 0);
        ph.skipWhitespace();
        ArrayList<FloatPoint> p = new ArrayList<FloatPoint>();
        float cx = 0f;
        float cy = 0f;
        float sx = 0f;
        float sy = 0f;
        // Remembers the last explicit command, so numbers that follow without a letter repeat it.
        char prevCmd = 0;
        while (ph.pos < n) {
            char cmd = s.charAt(ph.pos);
            switch (cmd) {
                case '-':
                case '+':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // a number without a command repeats the previous one (moveto continues as lineto)
                    if (prevCmd == 'm' || prevCmd == 'M') {
                        // Subtracting 1 turns 'M' into 'L' and 'm' into 'l', so "M10 20 30 40"
                        // yields (10,20) and then a line to (30,40).
                        cmd = (char) (prevCmd - 1);
                        break;
                    } else if (("lhvcsqta").indexOf(Character.toLowerCase(prevCmd)) >= 0) {
                        cmd = prevCmd;
                        break;
                    }
                // Reached on purpose by fall-through when a number has no command to repeat. The
                // character is then consumed as if it were a command.
                default:
                    ph.advance();
                    prevCmd = cmd;
            }

            switch (cmd) {
                case 'M':
                case 'm':
                    float x = ph.nextFloat();
                    float y = ph.nextFloat();
                    if (cmd == 'm') {
                        sx += x;
                        sy += y;
                        cx += x;
                        cy += y;
                        p.add(new FloatPoint(cx, cy));
                    } else {
                        cx = x;
                        cy = y;
                        sx = cx;
                        sy = cy;
                        p.add(new FloatPoint(cx, cy));
                    }
                    break;
                case 'L':
                case 'l':
                // Shorthand quadratic 'T' is read like a line, since only its end point matters
                // for the bounding box.
                case 'T':
                case 't':
                    float ddx = ph.nextFloat();
                    float ddy = ph.nextFloat();
                    if (cmd == 'l') {
                        cx += ddx;
                        cy += ddy;
                        p.add(new FloatPoint(cx, cy));
                    } else {
                        cx = ddx;
                        cy = ddy;
                        p.add(new FloatPoint(cx, cy));
                    }
                    break;
                case 'H':
                case 'h':
                    float xx = ph.nextFloat();
                    if (cmd == 'h') {
                        cx += xx;
                        p.add(new FloatPoint(cx, cy));
                    } else {
                        cx = xx;
                        p.add(new FloatPoint(cx, cy));
                    }
                    break;
                case 'V':
                case 'v':
                    float yy = ph.nextFloat();
                    if (cmd == 'v') {
                        cy += yy;
                        p.add(new FloatPoint(cx, cy));
                    } else {
                        cy = yy;
                        p.add(new FloatPoint(cx, cy));
                    }
                    break;
                case 'C':
                case 'c':
                    // control points are read but only the end point is kept
                    float x1 = ph.nextFloat();
                    float y1 = ph.nextFloat();
                    float x2 = ph.nextFloat();
                    float y2 = ph.nextFloat();
                    float endx = ph.nextFloat();
                    float endy = ph.nextFloat();
                    if (cmd == 'c') {
                        endx += cx;
                        endy += cy;
                    }
                    p.add(new FloatPoint(endx, endy));
                    cx = endx;
                    cy = endy;
                    break;
                // S and Q both take two coordinate pairs, and the second pair is their end point.
                // Lower case adds the current point to it.
                case 'S':
                case 's':
                case 'Q':
                case 'q':
                    x1 = ph.nextFloat();
                    y1 = ph.nextFloat();
                    x2 = ph.nextFloat();
                    y2 = ph.nextFloat();
                    if (Character.isLowerCase(cmd)) {
                        x2 += cx;
                        y2 += cy;
                    }
                    p.add(new FloatPoint(x2, y2));
                    cx = x2;
                    cy = y2;
                    break;
                case 'A':
                case 'a':
                    // Skips the two radii, the rotation and the two flags, and keeps only the
                    // arc's end point.
                    ph.nextFloat();
                    ph.nextFloat();
                    ph.nextFloat();
                    ph.nextFlag();
                    ph.nextFlag();
                    x1 = ph.nextFloat();
                    y1 = ph.nextFloat();
                    if (cmd == 'a') {
                        x1 += cx;
                        y1 += cy;
                    }
                    p.add(new FloatPoint(x1, y1));
                    cx = x1;
                    cy = y1;
                    break;
                case 'Z':
                case 'z':
                    // Closing a subpath returns the current point to the subpath start and records
                    // it again.
                    p.add(new FloatPoint(sx, sy));
                    cx = sx;
                    cy = sy;
                    break;
                default:
                    // An unknown command character is skipped, so parsing moves on instead of
                    // looping on it.
                    ph.advance();
            }
            ph.skipWhitespace();
        }

        return p;
    }

    /**
     * One room label. x,y,width,height is its box in SVG units, display holds the layout built by
     * calculateLabel, and isDisplay says whether that layout fits.
     */
    class StoreLabel {
        boolean isDisplay = false;
        String id;
        String name;
        float x;
        float y;
        float width;
        float height;
        /**
         * Filled by calculateLabel with positions at the last scale, but onDraw computes its own
         * position from x, y and the current scale.
         */
        float scaleX;
        float scaleY;
        StaticLayout display;

        public StoreLabel(String id) {
            this.id = id;
            name = "";
            x = 0;
            y = 0;
            width = 0;
            height = 0;
        }
    }

    /**
     * Methods called by page script. They run on the WebView's bridge thread, not the UI thread,
     * which is why onInit posts its WebView work.
     */
    private class WebAppInterface {

        WebAppInterface() {

        }

        @JavascriptInterface
        public void toast(String message) {
            Logg.e("toast", message);
        }

        /**
         * Called when a room or sign image is clicked. Removing "img-" maps an appended sign image
         * back to the sign's id.
         */
        @JavascriptInterface
        public void onMapClick(String id) {
            if (mMapClickListener != null) {
                id = id.replace("img-", "");
                mMapClickListener.onMapClick(id);
            }
        }

        /**
         * Receives the SVG's left and top offset within the page, moves every label and the sign
         * focus by it, and then zooms and scrolls to the selection or restores the earlier view.
         */
        @JavascriptInterface
        public void onInit(String marginLeft, String marginTop) {
            Logg.e("SVGWEB", "onInit:" + selectionScript);
            mMarginLeft = (int) ValueParserUtil.parseDouble(marginLeft);
            mMarginTop = (int) ValueParserUtil.parseDouble(marginTop);
            // Labels are shifted by the same page offset on every call to onInit.
            for (StoreLabel label : mStoreLabel) {
                label.x += mMarginLeft;
                label.y += mMarginTop;

                if (!TextUtils.isEmpty(selectedSvgId)) {
                    if (label.id.equals(selectedSvgId)) {
                        focusX = label.x + label.width / 2;
                        focusY = label.y + label.height / 2;
                    }
                }

            }

            // The sign focus came from raw attributes in addSign, so it needs the same margin
            // shift that the labels get in the loop above.
            if (isFocusSign) {
                focusX = focusX + mMarginLeft;
                focusY = focusY + mMarginTop;

                isFocusSign = false;
            }

            // With a selection, runs the highlight script and zooms to initScale. Without one,
            // keeps the previous scale. Either way the labels are rebuilt for that scale.
            post(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(selectionScript)) {
                        loadUrl(selectionScript);
                        setInitialScale((int) initScale);
                        calculateLabel(initScale / 100);
                    } else {
                        setInitialScale((int) (lastScale * 100));
                        calculateLabel(lastScale);

                    }
                }
            });

            // Waits 500ms so that the scale set above has taken effect before scrolling, then
            // shows the view that onPageStarted hid.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(selectedSvgId)) {
                        selectionScript = "";
                        selectedSvgId = "";

                        // Centres the focus point at initScale. With focusX 200 and initScale
                        // 1200, showX is 2400, and the scroll x is 2400 minus half the view width.
                        int showX = (int) (focusX * initScale / 100);
                        int showY = (int) (focusY * initScale / 100);

                        scrollTo(showX - getWidth() / 2, showY - getHeight() / 2);
                    } else {
                        // On the first load without a selection, setInitialScale(0) returns to the
                        // WebView's default scale and labels use scale 1. Later reloads restore
                        // the saved scroll.
                        if (isInitFirst) {
                            setInitialScale(0);
                            calculateLabel(1f);
                        } else {
                            scrollTo(lastScrollX, lastScrollY);
                        }
                    }
                    isInitFirst = false;
                    setVisibility(View.VISIBLE);
                }
            }, 500);

        }
    }

    /**
     * Selection zoom as a percentage. addJavaScriptToSvg sets it to 600 times the fit-width scale,
     * and it is divided by 100 wherever a plain scale is needed.
     */
    private float initScale = 1.0f;

}
