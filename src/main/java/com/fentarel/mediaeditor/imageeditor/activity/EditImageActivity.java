/*
 * Edits one image passed in by path. It offers cropping with fixed or free ratios, 90-degree and
 * fine rotation, preset filters, and light, saturation and tone adjustment, then saves or shares
 * the result. The preview bitmap feeds both the GPU view that renders filters and the crop view,
 * while the full-size original is kept apart in sourceBitmap. Each mode opens the shared bottom
 * panel and sets a mode flag. applyChanges then bakes the crop, rotation or filter into
 * editedBitmap, shows it in both views and resets the rotation state. saveImage writes a JPEG to
 * external storage and broadcasts completion, while shareImage hands a file path to the share
 * menu.
 */
package com.fentarel.mediaeditor.imageeditor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.fentarel.mediaeditor.BaseActivity;
import com.fentarel.mediaeditor.imageeditor.adapter.CropAdapter;
import com.fentarel.mediaeditor.imageeditor.adapter.FilterAdapter;
import com.fentarel.mediaeditor.imageeditor.utils.BitmapLoader;
import com.fentarel.android.ob.common.StoragePaths;
import com.fentarel.mediaeditor.imageeditor.filter.FilterFactory;
import com.fentarel.mediaeditor.imageeditor.filter.FilterItem;
import com.fentarel.mediaeditor.imageeditor.filter.FilterManager;
import com.fentarel.mediaeditor.imageeditor.view.MiddleToSideSeekBar;
import com.fentarel.mediaeditor.imageeditor.view.PicRotateRulerView;
import com.fentarel.mediaeditor.videoeditor.media.EditorPaths;
import com.fentarel.mediaeditor.videoeditor.media.GalleryShareManager;
import com.fentarel.fentarel.mediaeditor.R;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImage;

public class EditImageActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private ImageButton cutButton;
    private ImageButton addFilterButton;
    private ImageButton trimButton;
    private ImageButton shareButton;
    private ImageButton saveCurrentButton;
    private TextView saveFinalButton;
    public GPUImageView gpuImageView;
    private HListView filterListView;
    private TextView lightPercent, saturationPercent, tonePercent;
    private MiddleToSideSeekBar lightSeekBar, saturationSeekBar, toneSeekBar;
    private RelativeLayout editMenuLayout;
    private LinearLayout lightGroupLayout;

    /**
     * Light, saturation and tone values are kept across filter changes and always passed together
     * to updateFilter. initState starts them at 0 for light and 1 for saturation and tone, the
     * same values onFilterSelected and resetFilter use for the unadjusted image. Tone reaches
     * FilterFactory.adjust as its hue argument.
     */
    private float toneValue;
    private float saturationValue;
    private float lightValue;
    private String imagePath;
    /**
     * True in both filter mode and adjust mode, so applyChanges bakes the rendered GPU output in
     * either case; only the filter branch of applyChanges sets it back to false.
     */
    private boolean isFilterMode;

    /**
     * Result of the last applyChanges. It is null until then, which makes saveImage fall back to
     * capturing the GPU view.
     */
    private Bitmap editedBitmap;
    /**
     * Full-size bitmap from BitmapLoader.loadOriginal, null until its callback runs. It is passed
     * to the filter list adapter and written out for sharing, and applyChanges replaces it with
     * the edit scaled to its size.
     */
    private Bitmap sourceBitmap;

    /**
     * Tip label that shows the name of the filter on screen during the touch comparison and fades
     * out after release.
     */
    private TextView lightPercentVisible;

    /**
     * Coarse rotation in degrees, changed in 90-degree steps by the rotate buttons and applied to
     * the whole crop view.
     */
    private int percentageTemp = 0;
    /**
     * Fine angle from the ruler, applied only to the image inside the crop view; getTotalRotation
     * adds the two angles.
     */
    private int percentageRotate = 0;

    private GridView cropGridView;
    private List<FilterItem> filterItems;

    private boolean isCropMode;
    private GPUImageFilter currentFilter;

    /**
     * Position in filterItems of the filter chosen in the list. Position 0 is the first item,
     * which this class uses as the plain look, and the touch comparison only runs above 0.
     */
    private int selectedFilterIndex;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread. It times the fade of the compare tip.
     */
    private Handler mHandler = new Handler();
    /**
     * Only the alpha drops to zero and the view stays visible, so onFilterSelected sets the alpha
     * back to 1 before showing the tip again.
     */
    private Runnable hideCompareTipRunnable = new Runnable() {
        @Override
        public void run() {
            lightPercentVisible.animate().alpha(0f).start();
        }
    };

    private ImageView counterClockwise, clockwise;
    /**
     * Set by applyChanges and cleared after a successful save. It decides whether leaving asks for
     * confirmation and whether sharing writes a fresh copy instead of using the source path.
     */
    private boolean hasEdited = false;
    private CropImageView cropView;
    private LinearLayout cropViewGroup;

    /**
     * Size of the GPU view, recorded after its first layout and 0 until then. It sets the original
     * crop ratio and the free ratio.
     */
    private int cropWidth;
    private int cropHeight;
    private PicRotateRulerView rotateRulerView;

    @Override
    protected void setLayout() {
        setContentView(R.layout.activity_edit_image);

    }

    /**
     * Views are looked up before initState because the load callbacks write into gpuImageView and
     * cropView.
     */
    @Override
    protected void init() {
        initViews();
        initState();
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initExtras() {

    }

    /**
     * Both bitmaps belong to this activity, so their pixel memory is released here. The null
     * checks cover an original that never loaded and an image that was never edited.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (editedBitmap != null) {
            editedBitmap.recycle();
            editedBitmap = null;
        }
        if (sourceBitmap != null) {
            sourceBitmap.recycle();
            sourceBitmap = null;
        }
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.ibtn_edit_back);
        gpuImageView = (GPUImageView) findViewById(R.id.iv_editing_image);
        cutButton = (ImageButton) findViewById(R.id.ibtn_cut_image);
        addFilterButton = (ImageButton) findViewById(R.id.ibtn_add_filter);
        trimButton = (ImageButton) findViewById(R.id.ibtn_trim);
        saveCurrentButton = (ImageButton) findViewById(R.id.ibtn_save_current_pic);
        lightPercentVisible = (TextView) findViewById(R.id.tv_compare_tip);
        shareButton = (ImageButton) findViewById(R.id.ibnt_share_edited_image);
        saveFinalButton = (TextView) findViewById(R.id.tv_save_final_image);
        editMenuLayout = (RelativeLayout) findViewById(R.id.rl_edit_menu_layout);
        filterListView = (HListView) findViewById(R.id.recycler_filter_item);
        lightGroupLayout = (LinearLayout) findViewById(R.id.ll_change_light_group);
        // Saving stays disabled and greyed out until applyChanges has produced an edit.
        saveFinalButton.setEnabled(false);
        saveFinalButton.setTextColor(getResources().getColor(R.color.app_tips_color));
        initMenuViews();
        initCropViews();
    }

    private void initMenuViews() {
        lightSeekBar = (MiddleToSideSeekBar) findViewById(R.id.seek_bar_light);
        saturationSeekBar = (MiddleToSideSeekBar) findViewById(R.id.seek_bar_saturation);
        toneSeekBar = (MiddleToSideSeekBar) findViewById(R.id.seek_bar_tone);
        lightPercent = (TextView) findViewById(R.id.tv_light_value);
        saturationPercent = (TextView) findViewById(R.id.tv_saturation_value);
        tonePercent = (TextView) findViewById(R.id.tv_tone_value);

    }

    private void initCropViews() {
        cropView = (CropImageView) findViewById(R.id.iv_crop_view);
        cropGridView = (GridView) findViewById(R.id.grid_crop_view);
        cropViewGroup = (LinearLayout) findViewById(R.id.ll_crop_view);
        clockwise = (ImageView) findViewById(R.id.iv_clockwise_btn);
        counterClockwise = (ImageView) findViewById(R.id.iv_counter_btn);
        rotateRulerView = (PicRotateRulerView) findViewById(R.id.rotate_view);
    }

    /**
     * Without an intent nothing is loaded. The neutral values are set first, and loadFilters must
     * run before resetFilter, which reads item 0 of filterItems.
     */
    private void initState() {
        if (getIntent() == null)
            return;
        saturationValue = 1f;
        lightValue = 0f;
        toneValue = 1f;
        loadImages();
        loadFilters();
        resetFilter();
    }

    private void loadImages() {
        imagePath = getIntent().getStringExtra("image_source_path");
        // The preview goes to both views, so filtering and cropping start from the same pixels.
        // The original is held separately for sharing and for the filter list.
        BitmapLoader.loadPreview(imagePath, new BitmapLoader.LoadCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                gpuImageView.setImage(bitmap);
                cropView.setImageBitmap(bitmap);
            }
        });
        BitmapLoader.loadOriginal(imagePath, new BitmapLoader.LoadCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                sourceBitmap = bitmap;
            }
        });
    }

    private void loadFilters() {
        // The order of this list sets the positions used by the filter row, the touch comparison
        // and the resets, where position 0 is the plain look.
        filterItems = FilterManager.getInstance().getFilterItems(getApplicationContext());
    }

    /**
     * Used only by the compare touch. Position 0 is shown with neutral values (brightness 0,
     * saturation 1, tone 1), so a press shows the unadjusted image. Any other position keeps the
     * user's light, saturation and tone. The tip is then made fully opaque and shows the item's
     * name.
     */
    private void onFilterSelected(int index) {
        FilterItem item = filterItems.get(index);
        currentFilter = FilterFactory.create(this, item.getFilterType(), 0f);
        if (index == 0) {
            updateFilter(currentFilter, 0f, 1f, 1f);
        } else {
            updateFilter(currentFilter, lightValue, saturationValue, toneValue);
        }

        lightPercentVisible.setAlpha(1f);
        lightPercentVisible.setBackgroundResource(R.drawable.ic_black_gradient);
        lightPercentVisible.setVisibility(View.VISIBLE);
        lightPercentVisible.setText(item.getName());
    }

    /**
     * Puts the view back to filter item 0 with neutral adjustments. It runs at start and after a
     * filter edit is baked in, so the baked result is not filtered a second time.
     */
    private void resetFilter() {
        currentFilter = FilterFactory.create(this, filterItems.get(0).getFilterType(), 0f);
        updateFilter(currentFilter, 0f, 1f, 1f);
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        cutButton.setOnClickListener(this);
        addFilterButton.setOnClickListener(this);
        trimButton.setOnClickListener(this);

        shareButton.setOnClickListener(this);
        saveFinalButton.setOnClickListener(this);
        saveCurrentButton.setOnClickListener(this);

        findViewById(R.id.ibnt_close_current_operate).setOnClickListener(this);
        // The numbers 7, 8 and 9 select which value each bar drives in bindSeekBar: light,
        // saturation and tone.
        bindSeekBar(lightSeekBar, lightPercent, 7);
        bindSeekBar(saturationSeekBar, saturationPercent, 8);
        bindSeekBar(toneSeekBar, tonePercent, 9);

        // The first layout gives the GPU view's size for the crop ratios. The listener removes
        // itself, so later resizes, such as the one in applyChanges, leave cropWidth and
        // cropHeight unchanged.
        gpuImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                gpuImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                cropWidth = gpuImageView.getWidth();
                cropHeight = gpuImageView.getHeight();
            }
        });
        // Press and hold to compare. While a filter above item 0 is chosen, pressing shows item 0
        // and releasing restores the choice, and the tip fades 500 ms later. Any pending fade is
        // cancelled first so an earlier release cannot hide the tip during a new press. Returning
        // true claims every touch on the view, even when no filter is chosen.
        gpuImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (selectedFilterIndex > 0) {
                    mHandler.removeCallbacks(hideCompareTipRunnable);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            onFilterSelected(0);
                            break;
                        case MotionEvent.ACTION_UP:
                            onFilterSelected(selectedFilterIndex);
                            mHandler.postDelayed(hideCompareTipRunnable, 500);
                            break;
                    }
                }
                return true;
            }
        });

        // Fine rotation turns only the inner image, then scales it up so the largest rectangle
        // with the same ratio inside it covers the view. For a 400 by 300 view at 30 degrees with
        // no 90-degree turns, computeRotatedRect gives 250 by 187, area 46750, so scale =
        // sqrt(120000 / 46750), about 1.60.
        rotateRulerView.setProgressListener(new PicRotateRulerView.ProgressListener() {
            @Override
            public void onAngleChanged(int progress) {
                percentageRotate = progress;
                cropView.findViewById(R.id.ImageView_image).setRotation(percentageRotate);

                float currentRotation = getTotalRotation();
                Rect rect = computeRotatedRect(currentRotation, cropView.getWidth(), cropView.getHeight());
                int area = (rect.right - rect.left) * (rect.bottom - rect.top);

                // An empty rectangle would make the division meaningless, so the scale is then
                // left as it was.
                if(area != 0) {
                    float scale
                            = (float) Math.sqrt((double) cropView.getWidth() * cropView.getHeight()
                            / area);
                    cropView.findViewById(R.id.ImageView_image).setScaleX(scale);
                    cropView.findViewById(R.id.ImageView_image).setScaleY(scale);
                }

            }
        });
        // Each tap turns the whole crop view, frame included, by a further 90 degrees. The count
        // is not wrapped here; getTotalRotation reduces it modulo 360.
        clockwise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                percentageTemp = percentageTemp + 90;
                cropView.setRotation(percentageTemp);
            }
        });
        counterClockwise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                percentageTemp = percentageTemp - 90;
                cropView.setRotation(percentageTemp);
            }
        });
    }

    /**
     * Routes the toolbar and panel buttons. The close button reuses exitCropMode, which also drops
     * an unapplied filter or adjustment preview.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.ibtn_edit_back) {
            onBackClicked();
        } else if (viewId == R.id.ibtn_cut_image) {
            enterCropMode();
        } else if (viewId == R.id.ibtn_add_filter) {
            enterFilterMode();
        } else if (viewId == R.id.ibtn_trim) {
            enterAdjustMode();
        } else if (viewId == R.id.ibnt_share_edited_image) {
            shareImage();
        } else if (viewId == R.id.tv_save_final_image) {
            saveImage();
        } else if (viewId == R.id.ibnt_close_current_operate) {
            exitCropMode();
        } else if (viewId == R.id.ibtn_save_current_pic) {
            applyChanges();
        }
    }

    /**
     * Closes the panel without baking anything. In crop mode it swaps back to the GPU view.
     * Otherwise it sets filter item 0 without adjustments, so the unapplied filter or light,
     * saturation and tone preview disappears from the view.
     */
    private void exitCropMode() {
        if (isCropMode) {
            cropView.setVisibility(View.GONE);
            gpuImageView.setVisibility(View.VISIBLE);
            isCropMode = false;
        } else {
            GPUImageFilter filter = FilterFactory.create(this, filterItems.get(0).getFilterType(), 0f);
            gpuImageView.setFilter(filter);
        }

        hideWithAnimation(editMenuLayout);
    }

    /**
     * Bakes the current mode's work into editedBitmap and shows it in both views. The total
     * rotation is read first because the state behind it is reset at the end. The crop branch
     * crops before it rotates, the filter branch reads the rendered filtered bitmap, and with no
     * mode open only a pending rotation is applied.
     */
    private void applyChanges() {
        float rotateAngle = getTotalRotation();
        if (isCropMode) {
            // exitCropMode switches the views back first; cropView is only hidden, so the crop is
            // read from it afterwards.
            exitCropMode();
            gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
            editedBitmap = cropView.getCroppedImage();

            if (rotateAngle != 0) {
                editedBitmap = rotateBitmap(editedBitmap, rotateAngle);
            }

            gpuImageView.setImage(editedBitmap);
            cropView.setImageBitmap(editedBitmap);

            //Reset gpuImageView height and width
            ViewGroup.LayoutParams params = gpuImageView.getLayoutParams();
            // The view takes the screen width and the edit's aspect ratio, capped at the screen
            // height. On a 1080 by 1920 screen an 800 by 600 edit gives 1080 by 810. A 600 by 1200
            // edit would need 2160 and is held to 1920, and CENTER_INSIDE fits the image within
            // that.
            double originRatio = (double) editedBitmap.getWidth() / editedBitmap.getHeight();

            Point screenSize = getScreenSize();
            params.width = screenSize.x;
            params.height = (int) (params.width / originRatio);

            if (params.height > screenSize.y) {
                params.height = screenSize.y;
            }

            gpuImageView.setLayoutParams(params);

        } else if (isFilterMode) {
            editedBitmap = gpuImageView.getGPUImage().getBitmapWithFilterApplied();
            gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
            // The filter's effect is now in the pixels of editedBitmap, so the view's filter is
            // reset to avoid applying it twice. Setting selectedFilterIndex to 0 turns off the
            // touch comparison.
            resetFilter();
            selectedFilterIndex = 0;

            if (rotateAngle != 0) {
                editedBitmap = rotateBitmap(editedBitmap, rotateAngle);
            }

            gpuImageView.setImage(editedBitmap);
            cropView.setImageBitmap(editedBitmap);

            isFilterMode = false;
        } else {
            if (rotateAngle != 0) {
                editedBitmap = rotateBitmap(editedBitmap, rotateAngle);
                gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
                gpuImageView.setImage(editedBitmap);
            }
        }

        hideWithAnimation(editMenuLayout);
        saveFinalButton.setEnabled(true);
        saveFinalButton.setTextColor(getResources().getColor(R.color.white));

        hasEdited = true;
        // This is skipped until sourceBitmap has loaded. The full-size source is replaced by the
        // edit, scaled back to the source dimensions, so sharing and thumbnails use the edited
        // picture at the original size. The dimensions are read before recycle.
        if (editedBitmap != null && sourceBitmap != null) {
            int sourceWidth = sourceBitmap.getWidth();
            int sourceHeight = sourceBitmap.getHeight();
            sourceBitmap.recycle();

            sourceBitmap = Bitmap.createScaledBitmap(editedBitmap, sourceWidth, sourceHeight, false);
        }

        // The rotation is now in the bitmap, so the coarse and fine angles, both view rotations
        // and the fine-rotation scale go back to neutral; otherwise the next apply would rotate
        // the image again.
        percentageTemp = 0;
        percentageRotate = 0;
        cropView.setRotation(0);
        View cropImage = cropView.findViewById(R.id.ImageView_image);
        cropImage.setRotation(0);
        cropImage.setScaleX(1f);
        cropImage.setScaleY(1f);
    }

    // Real size of the default display, including system decorations such as the navigation bar.
    private Point getScreenSize() {
        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        Point realSize = new Point();
        display.getRealSize(realSize);
        return realSize;
    }

    /**
     * Returns the source itself for an angle of 0 and null for a null source; every other result
     * is a new bitmap.
     */
    private Bitmap rotateBitmap(Bitmap source, float angle) {

        if (angle == 0) {
            return source;
        }

        if (source == null) {
            return null;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        // Right angles rotate the whole bitmap with nothing cut away. This includes negative ones,
        // since -90 % 90 is zero.
        if (angle % 90 == 0 || angle % 180 == 0) {
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } else {
            // Other angles rotate with filtering and then crop to computeRotatedRect's inner
            // rectangle so no empty corners are left. For a 400 by 300 bitmap at 30 degrees that
            // is 250 by 187 pixels starting at (123, 136).
            Rect rect = computeRotatedRect(angle, source.getWidth(), source.getHeight());
            Bitmap retBmp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            return Bitmap.createBitmap(retBmp, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
        }

    }

    /**
     * Finds a centred rectangle with the source's aspect ratio inside the bounding box of a width
     * by height rectangle turned by angle, and returns it in the box's coordinates.
     */
    private Rect computeRotatedRect(float angle, int width, int height) {

        double pi = Math.PI;
        double radian = Math.toRadians(angle);

        // The angle is folded into [0, pi): quadrant index 1 or 3 reflects it through pi, and the
        // double modulo makes it non-negative. For -30 degrees the floor gives -1, whose low bits
        // are 3, so the radian becomes pi + 0.52 and reduces to 0.52, the same as +30. 120 degrees
        // falls in quadrant 1 and becomes 60.
        int quadrantIndex = (int) Math.floor(radian / (pi / 2));
        if (((quadrantIndex & 0x3) & 0x1) != 0) {
            radian = pi - radian;
        }

        double rotateRadian = ((radian % pi) + pi) % pi;

        // size of the bounding box of the rotated image
        int x0 = (int) ((width * Math.cos(rotateRadian)) + (height * Math.sin(rotateRadian)));
        int y0 = (int) ((width * Math.sin(rotateRadian)) + (height * Math.cos(rotateRadian)));

        // For 400 by 300 at 30 degrees the box is 496 by 459 after truncation. alpha is the angle
        // of the box's diagonal against the axis of the longer source side, about 0.746 rad here,
        // and beta is the remaining angle of that triangle, about 1.872 rad.
        double alpha;
        if (width < height) {
            alpha = Math.atan2(x0, y0);
        } else {
            alpha = Math.atan2(y0, x0);
        }

        double beta = pi - rotateRadian - alpha;

        double hypotenuse = 0;
        if (width < height) {
            hypotenuse = height;
        } else {
            hypotenuse = width;
        }

        // Java evaluates this left to right, as (hypotenuse * cos * sin / sin(beta)) * cos(alpha).
        // In the example 173.2 / 0.955 * 0.734 gives a gamma of about 133.
        double gamma = hypotenuse * Math.cos(rotateRadian) * Math.sin(rotateRadian) / Math.sin(beta) * Math.cos(alpha);

        // offsets of the inner rectangle inside the bounding box
        int x1 = (int) ((int) gamma * Math.tan(alpha));
        // x1 above is gamma * tan(alpha), 123 in the example, and y1 is gamma itself, 133; these
        // are the insets on each side of the box.
        int y1 = (int) gamma;

        // size of the inner rectangle
        int x2 = x0 - x1 * 2;
        // Removing both insets from each side leaves 250 by 193 in the example.
        int y2 = y0 - y1 * 2;
        int width2;
        int height2;
        double aspectRatio = (double) width / height;

        // The longer side keeps the inner width or height, and the other side follows the source
        // ratio, with the slack split evenly. In the example 250 / 1.333 gives 187, so y1 moves
        // from 133 to 136 and the result is (123, 136, 373, 323).
        if (width > height) {
            width2 = x2;
            height2 = (int) (width2 / aspectRatio);
            y1 = y1 + (y2 - height2) / 2;
        } else {
            height2 = y2;
            width2 = (int) (height2 * aspectRatio);
            x1 = x1 + (x2 - width2) / 2;
        }

        Rect rect = new Rect(x1, y1, x1 + width2, y1 + height2);

        return rect;
    }

    private void onBackClicked() {
        confirmExit();
    }

    /**
     * Adds the coarse and fine angles and keeps the remainder mod 360, which in Java takes the
     * sign of the sum. Three clockwise taps plus 15 on the ruler give 285, while one
     * counter-clockwise tap gives -90.
     */
    private float getTotalRotation() {
        float totalRotateAngle = (percentageTemp + percentageRotate) % 360;
        return totalRotateAngle;
    }

    /**
     * With no applied edit it finishes at once. Otherwise the dialog cannot be cancelled with back
     * or an outside tap, so the user must choose. The positive button leaves without saving and
     * the negative one stays in the editor.
     */
    private void confirmExit() {
        if (hasEdited) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(getResources().getString(R.string.text_edit_note));
            builder.setPositiveButton(getResources().getString(R.string.edit_save_confirm),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            EditImageActivity.this.finish();
                        }

                    });
            builder.setNegativeButton(getResources().getString(R.string.edit_save_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            builder.create().show();

        } else {
            finish();
        }
    }

    /**
     * Shows the crop row and the crop view in place of the GPU view. Each entry builds a new grid
     * adapter, and setupCropView restores the view-based ratio.
     */
    private void enterCropMode() {
        isCropMode = true;
        showWithAnimation(editMenuLayout);

        filterListView.setVisibility(View.GONE);
        lightGroupLayout.setVisibility(View.GONE);
        cropViewGroup.setVisibility(View.VISIBLE);

        cropView.setVisibility(View.VISIBLE);
        gpuImageView.setVisibility(View.GONE);

        setupCropView();
        setupCropGrid();
    }

    /**
     * Starts with a fixed ratio that matches the GPU view, using integer division by 10: a 1080 by
     * 1500 view gives 108:150. Before the first layout both sizes are still 0.
     */
    private void setupCropView() {
        cropView.setFixedAspectRatio(true);
        cropView.setGuidelines(2);
        cropView.setAspectRatio(cropWidth / 10, cropHeight / 10);
    }

    private void setupCropGrid() {
        int[] imageResources = {
                R.drawable.ic_original_normal,
                R.drawable.ic_one_to_one_normal,
                R.drawable.ic_four_to_three_normal,
                R.drawable.ic_three_to_four_normal,
                R.drawable.ic_sixteen_to_nine_normal,
                R.drawable.ic_nine_to_sixteen_normal,
                R.drawable.ic_free_normal
        };

        String[] titleResources = {
                getResources().getString(R.string.crop_original),
                getResources().getString(R.string.crop_one2one),
                getResources().getString(R.string.crop_four2three),
                getResources().getString(R.string.crop_three2four),
                getResources().getString(R.string.crop_sixteen2nine),
                getResources().getString(R.string.crop_nine2sixteen),
                getResources().getString(R.string.crop_free)
        };

        // A colour of 0 is fully transparent, which hides the grid's own press highlight; the
        // adapter is told the chosen position instead.
        cropGridView.setSelector(new ColorDrawable(0));
        final CropAdapter adapter = new CropAdapter(imageResources, titleResources);
        cropGridView.setAdapter(adapter);
        // Positions line up with the seven entries of both arrays above and with the cases of
        // setCropRatio.
        cropGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int selectedIndex, long l) {
                adapter.setSelectedPosition(selectedIndex);
                setCropRatio(selectedIndex);
            }
        });
    }

    /**
     * Shows the filter row over the GPU view. The new adapter gets sourceBitmap as it is at this
     * moment: null before the original loads, or the baked edit after an apply.
     */
    private void enterFilterMode() {
        isFilterMode = true;
        showWithAnimation(editMenuLayout);

        filterListView.setVisibility(View.VISIBLE);
        lightGroupLayout.setVisibility(View.GONE);
        cropViewGroup.setVisibility(View.GONE);

        cropView.setVisibility(View.GONE);
        gpuImageView.setVisibility(View.VISIBLE);

        final FilterAdapter adapter = new FilterAdapter(getApplicationContext(),
                filterItems, sourceBitmap);
        filterListView.setAdapter(adapter);

        filterListView.setOnItemClickListener(new it.sephiroth.android.library.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> parent, View view, int pos, long id) {
                // Tapping the chosen filter again does nothing. A new choice rebuilds the filter
                // with the current light, saturation and tone, so adjustments survive filter
                // changes, and a position above 0 enables the touch comparison.
                if (adapter.getSelectedIndex() != pos) {
                    adapter.setSelectedIndex(pos);
                    selectedFilterIndex = pos;
                    currentFilter = FilterFactory.create(EditImageActivity.this, filterItems.get(pos).getFilterType(), 0f);
                    updateFilter(currentFilter, lightValue, saturationValue, toneValue);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Ties one bar to one value: type 7 sets light, 8 saturation and 9 tone. Every move rebuilds
     * the current filter with all three values and shows the bar's text in percentText.
     */
    private void bindSeekBar(final MiddleToSideSeekBar seekBar, final TextView percentText, int currentEditItem) {
        seekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The bar is reset once after its first layout with a size (its panel is hidden at
                // first), as it needs its measured size. The listener is removed so later layouts
                // keep the user's position.
                if (seekBar.getMeasuredWidth() == 0) return;
                seekBar.centerSeekBar();
                seekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        final int type = currentEditItem;
        seekBar.setOnImageSaturationBarMoveListener(new MiddleToSideSeekBar.ImageSaturationBarMoveListener() {

            @Override
            public void onSaturationChanged(float progress, String text) {
                switch (type) {
                    case 7:
                        // Light
                        lightValue = progress;
                        break;
                    // Saturation is offset by 1, so a progress of 0 gives 1, the starting
                    // saturation set in initState.
                    case 8:
                        // Saturation
                        saturationValue = progress + 1;
                        break;
                    case 9:
                        // Tone
                        toneValue = progress;
                        break;
                }
                updateFilter(currentFilter, lightValue, saturationValue, toneValue);
                percentText.setText(text);
            }

            @Override
            public void onSeekReleased() {
            }
        });
    }

    /**
     * FilterFactory.adjust combines the chosen filter with brightness, saturation and hue, and the
     * result replaces the view's filter. Because it replaces rather than adds, every caller passes
     * all three values.
     */
    private void updateFilter(GPUImageFilter filter, float brightness, float saturation, float hue) {
        GPUImageFilter adjustFilter = FilterFactory.adjust(this, filter, brightness, saturation, hue);
        gpuImageView.setFilter(adjustFilter);
    }

    /**
     * Also sets isFilterMode, so applyChanges bakes the light, saturation and tone through its
     * filter branch; only the adjustment bars are shown.
     */
    private void enterAdjustMode() {
        isFilterMode = true;
        showWithAnimation(editMenuLayout);
        filterListView.setVisibility(View.GONE);
        lightGroupLayout.setVisibility(View.VISIBLE);
        cropViewGroup.setVisibility(View.GONE);
    }

    /**
     * Nothing happens until the original has loaded, or after it has been recycled. A null path
     * from a failed copy, or an empty image path, ends in a not-found toast.
     */
    private void shareImage() {
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }
        // An applied edit is shared from a copy in the editor's temp folder, not the original.
        String sharePath = hasEdited ? writeShareCopy() : imagePath;
        if (TextUtils.isEmpty(sharePath)) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.edit_video_file_not_found),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        GalleryShareManager shareMenu = new GalleryShareManager(this);
        shareMenu.prepareShare(sharePath);
        shareMenu.showMenu();
    }

    /**
     * Writes sourceBitmap, which after an apply holds the edit at the original size, as a JPEG at
     * quality 90 into the editor temp folder. Any failure is logged and returns null, which
     * shareImage reports.
     */
    private String writeShareCopy() {
        File temp = new File(EditorPaths.tempDir, buildEditFileName());
        temp.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(temp)) {
            sourceBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return temp.getAbsolutePath();
    }

    /**
     * The bitmap saved depends on state: in crop mode the current crop box, otherwise the last
     * applied edit, otherwise a capture of the GPU view with whatever filter it shows. On success
     * a local broadcast announces the save, hasEdited is cleared and the activity closes. Any
     * exception leaves the editor open with a failure toast.
     */
    private void saveImage() {
        File folder = new File(StoragePaths.externalStorageDir + File.separator + "FentarelPilot" + File.separator
                + "Media" + File.separator + "Editor");
        // The result of mkdirs is not checked; a missing folder shows up as an exception from
        // FileOutputStream below, which the catch turns into the failure toast.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String path = StoragePaths.externalStorageDir + File.separator + "FentarelPilot" + File.separator + "Media"
                + File.separator + "Editor";
        File finalFile = new File(path, buildEditFileName());
        try {
            Bitmap bitmap;
            if(isCropMode) {
                bitmap = cropView.getCroppedImage();
            } else if(editedBitmap != null) {
                bitmap = editedBitmap;
            } else {
                bitmap = gpuImageView.capture();
            }
            try (FileOutputStream out = new FileOutputStream(finalFile)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            }
            // Receivers registered with LocalBroadcastManager for this action in the same process
            // learn that the save finished; the intent carries no path.
            Intent intent = new Intent("com.fentarel.android.action.EDIT_IMAGE_SAVE_COMPLETE");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.edit_video_save_failed), Toast.LENGTH_SHORT).show();
            return;
        }

        Toast.makeText(getApplicationContext(), getResources().getString(R.string.meditor_has_saved), Toast.LENGTH_SHORT).show();
        hasEdited = false;
        finish();
    }

    /**
     * Positions 0 to 6 follow the grid. 0 restores the view-based ratio of setupCropView, 1 to 5
     * set fixed ratios, and 6 unlocks the ratio so the box can be dragged freely. Any other
     * position changes nothing.
     */
    private void setCropRatio(int selectedIndex) {
        switch (selectedIndex) {
            case 0:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(cropWidth / 10, cropHeight / 10);
                break;
            case 1:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(1, 1);
                break;
            case 2:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(4, 3);
                break;
            case 3:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(3, 4);
                break;
            case 4:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(16, 9);
                break;
            case 5:
                cropView.setFixedAspectRatio(true);
                cropView.setAspectRatio(9, 16);
                break;
            case 6:
                cropView.setFixedAspectRatio(false);
                cropView.setAspectRatio(cropWidth, cropHeight);
                break;
        }
    }

    /**
     * The slide-out resource is loaded but its duration is forced to 10 ms, and visibility changes
     * at once, so the panel disappears almost instantly.
     */
    public void hideWithAnimation(RelativeLayout relativeLayout) {
        TranslateAnimation mHiddenAction = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.view_bottom_out);
        mHiddenAction.setDuration(10);
        relativeLayout.startAnimation(mHiddenAction);
        relativeLayout.setVisibility(View.GONE);

    }

    /**
     * Counterpart of hideWithAnimation, using the slide-in resource; the panel becomes visible at
     * once.
     */
    private void showWithAnimation(RelativeLayout relativeLayout) {
        TranslateAnimation mHiddenAction = (TranslateAnimation) AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.view_bottom_in);
        mHiddenAction.setDuration(10);
        relativeLayout.startAnimation(mHiddenAction);
        relativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Names the output after the source file plus the seconds since the epoch: photos/cat.jpg
     * gives EDIT_cat_<seconds>.jpg. A name with no dot, or whose only dot comes first as in
     * .hidden, gets the seconds before the whole name: EDIT_<seconds>_.hidden.
     */
    @SuppressLint("SimpleDateFormat")
    private String buildEditFileName() {
        String originName = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.length());
        int extentionIndex = originName.lastIndexOf('.');
        String editedName;
        if (extentionIndex > 0) {
            String extention = originName.substring(extentionIndex);
            String name = originName.substring(0, extentionIndex);
            editedName = "EDIT_" + name + "_" + System.currentTimeMillis() / 1000 + extention;
        } else {
            editedName = "EDIT_" + System.currentTimeMillis() / 1000 + "_" + originName;
        }

        return editedName;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            // the key is consumed so the confirmation dialog is not bypassed
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
