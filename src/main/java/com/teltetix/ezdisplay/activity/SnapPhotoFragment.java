/*
 * Shows a saved image in a zoomable view and lets the user lay freehand drawing, image stickers or
 * text stickers over it, plus a text note. onCreate reads the file and note from the arguments and
 * records the file's pixel size. onCreateView binds the views, wires the listeners and loads the
 * image. Each toolbar button switches the shared mode field, which decides what the apply, cancel
 * and back actions do. Applying merges the overlay into a new bitmap kept in the bitmap field; the
 * final Done then asks to overwrite the file and passes the note to the EditListener.
 */
package com.teltetix.ezdisplay.activity;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import c3.ImageSaver;

import android.util.Log;
import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.view.SketchView;
import com.xiaopo.flying.sticker.StickerView;
import com.xiaopo.flying.sticker.TextSticker;
import com.xiaopo.flying.sticker.ZoomIconEvent;

import app.util2.ImageLoaderHolder;
import e7.h_2;
import e7.i_2;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acting as the sketch view's drawing tool delegate means the sketch view asks getPaint for its
 * pen, so the palette, width and opacity controls take effect through that method.
 */
public class SnapPhotoFragment extends Fragment implements BackPressHandler, SketchView.DrawingToolDelegate{
    /**
     * Names the overlay being edited. MODE_DEFAULT means no overlay is open: apply then saves or
     * closes, and cancel or back leave the editor.
     */
    private enum EditMode {
        MODE_DEFAULT,
        MODE_SKETCH,
        MODE_STICKER,
        MODE_TEXT
    }

    /**
     * Host callbacks. onEditApplied runs only after the image file has been overwritten and
     * carries the note under the key "edit note". onCancel runs when the user leaves from
     * MODE_DEFAULT by cancel or back.
     */
    public interface EditListener {
        void onEditApplied(Bundle bundle);
        void onCancel();
    }

    private ImageViewTouch mImageView;
    private View drawingPenToolbox;
    private View stickerToolbox;
    private View textToolbox;
    private View editorLayout;
    private ImageView drawingButton;
    private ImageView stickerButton;
    private ImageView textButton;
    private SketchView sketchView;
    private StickerView stickerView;
    private EditText noteEditText;
    private TextView applyButton;
    private TextView cancelButton;
    private View editNotePlace;
    private RecyclerView stickerItemsView;
    private ImageView drawTextButton;
    private ImageView noteButton;
    /**
     * Read by the apply, cancel and back handlers and by applyEdits, so it must change together
     * with the visible toolboxes in the enter and exit methods.
     */
    private EditMode mode = EditMode.MODE_DEFAULT;
    /**
     * Both paints are created once and changed in place on each getPaint call, so the sketch view
     * always gets one of these two objects with the latest settings.
     */
    private Paint strokePaint = new Paint();
    private Paint eraserPaint = new Paint();
    private File imageFile;
    private EditListener editListener;
    private RadioGroup toolPalette;
    private RadioGroup penWidthGroup;
    private SeekBar opacityBar;
    /**
     * Pixels per dp, set in setupListeners; getPaint multiplies pen widths by it.
     */
    private float density;
    private RadioGroup textToolPalette;
    /**
     * Pixel size read from the file header in onCreate and left at -1 if that read fails.
     * applyEdits scales every merged result back to this size, so the saved image keeps the file's
     * dimensions.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    /**
     * Latest merged result from applyEdits. When it is non-null, Done shows the save dialog, and
     * loadImage reuses it after a layout rebuild so applied edits survive.
     */
    private Bitmap bitmap = null;
    /**
     * Only the applied note text. It reaches the host only through the save dialog.
     */
    private String note = "";


    /**
     * Clearing the sketch view drops any strokes that are still there. After apply they are
     * already merged; after cancel they are discarded.
     */
    private void exitSketchMode() {
        applyButton.setText(getString(R.string.done));
        sketchView.clear();
        sketchView.setVisibility(View.GONE);
        editorLayout.setVisibility(View.VISIBLE);
        mode = EditMode.MODE_DEFAULT;
        drawingPenToolbox.setVisibility(View.GONE);
    }

    /**
     * Same steps as exitSketchMode, but for the sticker layer. The apply label goes back to Done
     * so the next press takes the MODE_DEFAULT branch.
     */
    private void exitStickerMode() {
        applyButton.setText(getString(R.string.done));
        stickerView.y();
        stickerView.setVisibility(View.GONE);
        editorLayout.setVisibility(View.VISIBLE);
        mode = EditMode.MODE_DEFAULT;
        stickerToolbox.setVisibility(View.GONE);
    }

    /**
     * Text mode shares the sticker view with sticker mode, so it is reset the same way. The note
     * editor is also hidden.
     */
    private void exitTextMode() {
        applyButton.setText(getString(R.string.done));
        stickerView.y();
        stickerView.setVisibility(View.GONE);
        editorLayout.setVisibility(View.VISIBLE);
        mode = EditMode.MODE_DEFAULT;
        textToolbox.setVisibility(View.GONE);
        editNotePlace.setVisibility(View.GONE);

    }

    public SnapPhotoFragment() {

    }

    /**
     * Called after a note is applied, so the keyboard opened for the note field closes with it.
     */
    private void hideKeyboard() {
        // Hide the keyboard only if a view has focus
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The argument keys must match the ones read in onCreate. A File can be stored with
     * putSerializable because File implements Serializable.
     */
    public static SnapPhotoFragment newInstance(File file,String edit_note) {
        SnapPhotoFragment fragment = new SnapPhotoFragment();
        Bundle args = new Bundle();
        args.putSerializable("imgpath", file);
        args.putString("edit note", edit_note);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * OK overwrites imageFile with the bitmap now shown, reports the note, and closes the editor.
     * Cancel only closes the dialog, so the applied edits stay on screen.
     */
    private void showSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
        builder.setTitle("Save This Image?")
                .setMessage("This image will replace your original image")
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // After applyEdits the drawable shows the merged bitmap, so this writes
                        // the edited image over the original file.
                        ImageSaver.saveBitmap(
                                imageFile,
                                ((FastBitmapDrawable)mImageView.getDrawable()).getBitmap()
                        );
                        if (editListener != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("edit note", note);
                            editListener.onEditApplied(bundle);
                        }
                        // Popping comes after the listener call, so the host gets the note before
                        // the editor leaves the back stack.
                        getFragmentManager().popBackStack();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Used on configuration change. The old child views are removed and the layout is inflated
     * straight into the fragment's root, because the two-argument inflate attaches to a non-null
     * parent. Every view field then has to be bound again, because the fields still point at the
     * removed views.
     */
    private void inflateLayout(LayoutInflater inflater, ViewGroup container) {

        container.removeAllViewsInLayout();

        View resultView = inflater.inflate(R.layout.fragment_snap_photo, container);

        bindViews(resultView);

        setupListeners();

    }

    /**
     * Listeners capture the view fields, so bindViews must run first. The 27.5 widths are defaults
     * that getPaint replaces whenever a pen width button is checked.
     */
    private void setupListeners() {
        sketchView.setDrawingToolDelegate(this);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(27.5f);

        eraserPaint.setAntiAlias(true);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setColor(Color.TRANSPARENT);
        // With the CLEAR transfer mode, eraser strokes turn the sketch layer's pixels transparent
        // instead of painting over them. The transparent colour only matters if that mode were
        // removed.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        eraserPaint.setStrokeWidth(27.5f);

        // Example: on a screen with density 2, the medium pen in getPaint becomes 10 × 2 = 20 px
        // wide.
        density = getResources().getDisplayMetrics().density;


        drawingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterSketchMode();
            }
        });

        stickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterStickerMode();
            }
        });

        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                enterTextMode();
            }
        });


        // In an overlay mode this merges the overlay and returns to MODE_DEFAULT. In MODE_DEFAULT
        // it asks to save if edits were applied; otherwise it closes without calling the listener.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("SnapPhotoFragment","apply/done");
                // Order matters here: applyEdits reads the overlay before the exit method clears
                // it or hides it.
                if (mode != EditMode.MODE_DEFAULT) {
                    applyEdits();
                    exitCurrentMode();
                } else {
                    if (bitmap != null) {
                        showSaveDialog();
                    } else {
                        getFragmentManager().popBackStack();
                    }
                }
            }
        });

        // In an overlay mode, cancel drops the unmerged overlay. In MODE_DEFAULT it calls onCancel
        // and leaves the editor.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitCurrentMode();
            }
        });


        // Toggles the note editor. Opening it reloads the applied note, so text typed earlier and
        // never applied is dropped.
        noteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editNotePlace.getVisibility() == View.GONE) {
                    noteEditText.setText(note);
                    editNotePlace.setVisibility(View.VISIBLE);
                }
                else {
                    editNotePlace.setVisibility(View.GONE);
                }
            }
        });

        // Opens a dialog for new text and adds it as a text sticker in the colour chosen in the
        // text palette.
        drawTextButton.setOnClickListener(new View.OnClickListener() {
            private void showDrawTextDialog() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                final EditText input = new EditText(getActivity());
                input.setLayoutParams(
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));

                builder.setTitle("Draw Text")
                        .setMessage("Enter Text")
                        .setView(input)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Black is used when no palette button is checked or the checked
                                // one has no case below.
                                int textColor = Color.BLACK;
                                switch (textToolPalette.getCheckedRadioButtonId()) {
                                    case R.id.darkbluePen:
                                        textColor = getResources().getColor(R.color.pen_darkblue);
                                        break;
                                    case R.id.whitePen:
                                        textColor = Color.WHITE;
                                        break;
                                    case R.id.yellowPen:
                                        textColor = getResources().getColor(R.color.pen_yellow);
                                        break;
                                    case R.id.redPen:
                                        textColor = getResources().getColor(R.color.pen_babyred);
                                        break;
                                }

                                String drawtext = input.getText().toString();
                                // Empty input adds no sticker, but the dialog still closes.
                                if(!drawtext.isEmpty()){
                                    stickerView.b(
                                            new TextSticker(getActivity())
                                                    .B(drawtext)
                                                    .A(18)
                                                    .C(textColor)
                                                    .z(), 1);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }

            @Override
            public void onClick(View v) {
                showDrawTextDialog();
            }
        });
    }

    /**
     * Builds the three control icons again each time sticker mode is entered, because text mode
     * shares the same sticker view and installs its own set. The numbers passed with each icon are
     * used as given.
     */
    private void setupStickerIcons() {
        // init icons
        e7.b_2 deleteIcon = new e7.b_2(
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_editclose), 0);
        deleteIcon.B(new e7.c_2());

        e7.b_2 applyIcon = new e7.b_2(ContextCompat.getDrawable(getActivity(), R.drawable.ic_editcheck), 1);
        // The check icon merges the current overlay into the image at once, without leaving
        // sticker mode, so the user can keep adding stickers.
        applyIcon.B(new i_2() {
            @Override
            public void a(StickerView stickerView, MotionEvent event) {

            }

            @Override
            public void b(StickerView stickerView, MotionEvent event) {
                // Merging before the following sticker view call means the overlay is captured
                // first.
                applyEdits();
                stickerView.y();
            }

            @Override
            public void c(StickerView stickerView, MotionEvent event) {

            }
        });

        e7.b_2 zoomIcon = new e7.b_2(
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_editzoom)
                , 3);
        zoomIcon.B(new ZoomIconEvent());

        stickerView.setIcons(Arrays.asList(deleteIcon, applyIcon, zoomIcon));
    }

    /**
     * Ends with the same delete, check and zoom icons as setupStickerIcons. The delete handler is
     * only attached later in the method, which does not change the result.
     */
    private void setupTextIcons() {
        // init icons
        e7.b_2 deleteIcon = new e7.b_2(
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_editclose), 0);

        e7.b_2 applyIcon = new e7.b_2(ContextCompat.getDrawable(getActivity(), R.drawable.ic_editcheck), 1);
        applyIcon.B(new i_2() {
            @Override
            public void a(StickerView stickerView, MotionEvent event) {

            }

            @Override
            public void b(StickerView stickerView, MotionEvent event) {
                applyEdits();
                stickerView.y();
            }

            @Override
            public void c(StickerView stickerView, MotionEvent event) {

            }
        });

        e7.b_2 zoomIcon = new e7.b_2(
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_editzoom)
                , 3);
        zoomIcon.B(new ZoomIconEvent());

        deleteIcon.B(new e7.c_2());
        stickerView.setIcons(Arrays.asList(deleteIcon, applyIcon,zoomIcon));
    }

    /**
     * Finds every view used by the listeners and the edit code. Both onCreateView and
     * inflateLayout call it before setupListeners.
     */
    private void bindViews(View view) {
        mImageView = (ImageViewTouch) view.findViewById(R.id.imageView);
        mImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        drawingPenToolbox = view.findViewById(R.id.drawingpen_toolbox);
        stickerToolbox = view.findViewById(R.id.sticker_toolbox);
        textToolbox = view.findViewById(R.id.text_toolbox);
        editorLayout = view.findViewById(R.id.editor_layout);
        drawingButton = (ImageView) view.findViewById(R.id.drawing_button);
        stickerButton = (ImageView) view.findViewById(R.id.sticker_button);
        textButton = (ImageView) view.findViewById(R.id.text_button);
        sketchView = (SketchView) view.findViewById(R.id.sketchView);
        penWidthGroup = (RadioGroup) view.findViewById(R.id.penwidthGroup);
        stickerItemsView = (RecyclerView) view.findViewById(R.id.sticker_items_view);
        // Orientation 0 is horizontal and 1 is vertical in LinearLayoutManager, so the sticker
        // list is a row in portrait and a column in landscape.
        stickerItemsView.setLayoutManager(
                new LinearLayoutManager(
                        getActivity(),(getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT)?0:1, false));
        stickerItemsView.setAdapter(new StickerAdapter());

        // Closing clears both the field and the stored note, so the note is erased, not just
        // hidden.
        view.findViewById(R.id.button_close_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noteEditText.setText("");
                note = noteEditText.getText().toString();
                editNotePlace.setVisibility(View.GONE);
            }
        });

        // Stores the typed text as the note. It is sent to the host only when the image is saved.
        view.findViewById(R.id.button_apply_note).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                note = noteEditText.getText().toString();
                hideKeyboard();
                editNotePlace.setVisibility(View.GONE);
            }
        });

        toolPalette = (RadioGroup)view.findViewById(R.id.toolPalette);
        textToolPalette = (RadioGroup)view.findViewById(R.id.textToolPalette);
        opacityBar = (SeekBar)view.findViewById(R.id.opacityBar);
        applyButton = (TextView) view.findViewById(R.id.textview_edit);
        cancelButton = (TextView) view.findViewById(R.id.textview_cancel);
        editNotePlace = view.findViewById(R.id.edit_note_place);
        noteEditText = (EditText)view.findViewById(R.id.note_edit_text);
        drawTextButton = (ImageView) view.findViewById(R.id.drawtext_button);
        noteButton = (ImageView) view.findViewById(R.id.note_button);
        stickerView = (StickerView) view.findViewById(R.id.sticker_view);
        // Of these callbacks, only d has code: when it receives a TextSticker, it opens the edit
        // dialog for that sticker. Other sticker types are ignored.
        stickerView.C(new StickerView.OnStickerOperationListener() {
            @Override
            public void a(h_2 sticker) {
            }

            @Override
            public void b(h_2 sticker) {
            }

            @Override
            public void c(h_2 sticker) {
            }

            @Override
            public void d(h_2 sticker) {
                if (sticker instanceof TextSticker) {
                    showModifyTextDialog(((TextSticker)sticker));
                }
            }

            // The input starts with the sticker's current text. Unlike the add dialog, OK applies
            // the text even when it is empty, and it recolours the sticker with the palette's
            // current choice.
            private void showModifyTextDialog(final TextSticker sticker) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogStyle);
                final EditText input = new EditText(getActivity());
                input.setText(sticker.x());
                input.setLayoutParams(
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));

                builder.setTitle("Draw Text")
                        .setMessage("Modify Text")
                        .setView(input)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same colour mapping as the add dialog, so a sticker whose colour
                                // was changed picks up whatever colour is selected now.
                                int textColor = Color.BLACK;
                                switch (textToolPalette.getCheckedRadioButtonId()) {
                                    case R.id.darkbluePen:
                                        textColor = getResources().getColor(R.color.pen_darkblue);
                                        break;
                                    case R.id.whitePen:
                                        textColor = Color.WHITE;
                                        break;
                                    case R.id.yellowPen:
                                        textColor = getResources().getColor(R.color.pen_yellow);
                                        break;
                                    case R.id.redPen:
                                        textColor = getResources().getColor(R.color.pen_babyred);
                                        break;
                                }

                                String drawtext = input.getText().toString();

                                sticker.B(drawtext)
                                        .C(textColor).z();
                                // The sticker is passed back to the sticker view and the view is
                                // invalidated, so the changed text is drawn again.
                                stickerView.A(sticker);
                                stickerView.invalidate();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                builder.show();
            }

            @Override
            public void e(h_2 sticker) {
            }

            @Override
            public void f(h_2 sticker) {
            }

            @Override
            public void g(h_2 sticker) {
            }
        });
    }

    /**
     * Prefers the merged bitmap while it is still usable, so applied edits survive a layout
     * rebuild. Otherwise it builds a file URI, decodes its escapes and hands it to the shared
     * image loader.
     */
    private void loadImage() {
        if (this.bitmap != null && !bitmap.isRecycled()) {
            mImageView.setImageBitmap(this.bitmap);
        } else {
            String path = Uri.fromFile(imageFile).toString();
            String uri = Uri.decode(path);
            ImageLoaderHolder.getImageLoader(getActivity()).displayImage(uri, mImageView);
        }
    }

    /**
     * Maps the overlay from view space into image pixels and draws it onto a copy of the image.
     * The image view matrix maps image to view coordinates; its X scale s is used for both axes.
     * Example: a 2000×1000 image fitted into a 1000×1000 view has s = 0.5 and a view-space top of
     * 250. The 1000×1000 overlay is scaled to 2000×2000 and drawn at (0, -500), so view row 250
     * lands on image row 0.
     */
    private void applyEdits() {

        Matrix matrix = mImageView.getImageViewMatrix();
        float[] mValues = new float[9];
        matrix.getValues(mValues);
        float scaleRatio = mValues[Matrix.MSCALE_X];

        Log.d("SnapPhotoFragment", "Matrix : scale ratio " + mValues[Matrix.MSCALE_X]);


        FastBitmapDrawable drawable = (FastBitmapDrawable) mImageView.getDrawable();
        Bitmap imageBitmap = drawable.getBitmap();

        // Copying to a mutable ARGB_8888 bitmap is needed because a Canvas can only draw into a
        // mutable bitmap. The shown bitmap is left untouched until the result replaces it.
        Bitmap currentBitmap = Bitmap.createScaledBitmap(imageBitmap.copy(Bitmap.Config.ARGB_8888,true),drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight(), true);

        Canvas mergedCanvas = new Canvas(currentBitmap);

        Bitmap sketch = null;
        // Starts as the image's rectangle in its own pixels; after mapping it gives where the
        // image sits inside the view, which sets the offsets below.
        RectF bound = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bound);


        if (mode == EditMode.MODE_SKETCH) {
            // The drawing cache exists only while enabled, so the sketch is copied before turning
            // the cache off.
            sketchView.setDrawingCacheEnabled(true);
            Bitmap drawingCache = sketchView.getDrawingCache();
            sketch = drawingCache.copy(Bitmap.Config.ARGB_8888,true);
            sketchView.setDrawingCacheEnabled(false);
        } else if (mode == EditMode.MODE_STICKER ||
                mode == EditMode.MODE_TEXT) {
            // In sticker and text modes, the overlay bitmap comes from the sticker view instead.
            sketch = stickerView.m();
        }
        Bitmap scaledSketch = Bitmap.createScaledBitmap(sketch,(int)(sketch.getWidth()/scaleRatio), (int)(sketch.getHeight()/scaleRatio),true);

        mergedCanvas.drawBitmap(scaledSketch,-bound.left/scaleRatio,-bound.top/scaleRatio,null);

        // The overlay copy is no longer needed once it has been drawn onto the canvas, so its
        // memory is freed.
        if (!sketch.isRecycled()) {
            sketch.recycle();
            sketch = null;
        }

        // The previous merged result is freed before it is replaced, so repeated applies do not
        // keep every older version alive.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        // Scaling back to the file's pixel size undoes any difference between the loaded
        // drawable's size and the file. This is also the bitmap that showSaveDialog later writes.
        bitmap = Bitmap.createScaledBitmap(currentBitmap,imageWidth, imageHeight,true);
        mImageView.setImageBitmap(bitmap);

        if (!currentBitmap.isRecycled()) {
            currentBitmap.recycle();
            currentBitmap = null;
        }

    }

    /**
     * Shows the sketch layer and its toolbox and hides the main editor buttons. The apply label
     * changes so the next press merges the sketch instead of saving.
     */
    private void enterSketchMode() {
        mode = EditMode.MODE_SKETCH;
        applyButton.setText(getString(R.string.apply_effect));
        sketchView.setVisibility(View.VISIBLE);
        editorLayout.setVisibility(View.GONE);
        drawingPenToolbox.setVisibility(View.VISIBLE);
    }

    /**
     * Sticker icons are installed before the view is shown, so text-mode icons from an earlier
     * session are replaced.
     */
    private void enterStickerMode() {
        setupStickerIcons();
        mode = EditMode.MODE_STICKER;
        applyButton.setText(getString(R.string.apply_effect));
        stickerView.setVisibility(View.VISIBLE);
        editorLayout.setVisibility(View.GONE);
        stickerToolbox.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the note editor too, since the text toolbox and the note editor are not shown
     * together.
     */
    private void enterTextMode() {
        setupTextIcons();
        mode = EditMode.MODE_TEXT;
        applyButton.setText(getString(R.string.apply_effect));
        stickerView.setVisibility(View.VISIBLE);
        editorLayout.setVisibility(View.GONE);
        textToolbox.setVisibility(View.VISIBLE);
        editNotePlace.setVisibility(View.GONE);
    }

    /**
     * Leaves the current overlay mode, or, from MODE_DEFAULT, tells the host the edit was
     * cancelled and pops the fragment. Unapplied overlays are dropped in every case.
     */
    private void exitCurrentMode() {
        switch (mode) {
            case MODE_DEFAULT: {
                if (editListener != null) {
                    editListener.onCancel();
                }
                getFragmentManager().popBackStack();
            }
            break;
            case MODE_SKETCH: {
                exitSketchMode();
            }
            break;
            case MODE_STICKER: {
                exitStickerMode();
            }
            break;
            case MODE_TEXT: {
                exitTextMode();
            }
            break;
        }

    }

    public void setEditListener(EditListener editListener) {
        this.editListener = editListener;
    }

    /**
     * Always consumes back. The first press leaves an open overlay mode, and a press in
     * MODE_DEFAULT leaves the editor without saving.
     */
    @Override
    public boolean onBackPressed() {
        exitCurrentMode();
        return true;
    }

    /**
     * Picks one of the two shared paints from the tool palette, then sets its width and alpha,
     * changing that same object each call. Red is used when no known colour is checked. If no
     * width button is checked, the previous width stays.
     */
    @Override
    public Paint getPaint() {
        Paint result;
        switch (toolPalette.getCheckedRadioButtonId()) {
            case R.id.eraser:
                result = eraserPaint;
                break;
            case R.id.redPen:
                strokePaint.setColor(getResources().getColor(R.color.pen_babyred));
                result = strokePaint;
                break;
            case R.id.bluePen:
                strokePaint.setColor(getResources().getColor(R.color.pen_babyblue));
                result = strokePaint;
                break;
            case R.id.yellowPen:
                strokePaint.setColor(getResources().getColor(R.color.pen_yellow));
                result = strokePaint;
                break;
            case R.id.purplePen:
                strokePaint.setColor(getResources().getColor(R.color.pen_babypurple));
                result = strokePaint;
                break;
            case R.id.greenPen:
                strokePaint.setColor(getResources().getColor(R.color.pen_tiffgreen));
                result = strokePaint;
                break;
            default:
                strokePaint.setColor(getResources().getColor(R.color.pen_babyred));
                result = strokePaint;
        }

        switch(penWidthGroup.getCheckedRadioButtonId()) {
            case R.id.small_pen:
                result.setStrokeWidth(1f * density);
                break;
            case R.id.medium_pen:
                result.setStrokeWidth(10f * density);
                break;
            case R.id.big_pen:
                result.setStrokeWidth(20f * density);
                break;
        }

        if (opacityBar != null) {
            // The progress value is passed straight to setAlpha, where 0 is fully transparent and
            // 255 is opaque.
            result.setAlpha(opacityBar.getProgress());
        }

        return result;
    }

    @Override
    public boolean isPointerMode() {
        return false;
    }

    /**
     * Rebuilds the layout so orientation-dependent parts, such as the sticker list direction,
     * match the new configuration. It then shows the image again from the bitmap field or the
     * file.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        inflateLayout(inflater, (ViewGroup)getView());
        loadImage();
    }

    /**
     * Hides the action bar for the whole editor session; onDestroy shows it again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();

        if (getArguments() != null) {
            imageFile = (File) getArguments().getSerializable("imgpath");
            note = getArguments().getString("edit note");
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeFile reads only the size into options and
            // allocates no pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
            // An outWidth of -1 means the size could not be read, so imageWidth and imageHeight
            // stay -1.
            if (options.outWidth == -1) {
                Log.e("SnapPhotoFragment", "image bound invalid");
            } else {
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
            }
        }
    }

    /**
     * Inflates without attaching, since the framework adds the returned view to the container. It
     * binds the views and listeners before loadImage uses mImageView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_snap_photo, container, false);
        bindViews(rootView);
        setupListeners();
        loadImage();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
    }

    /**
     * Feeds a fixed list of five sticker drawables to the sticker list. Tapping one adds a new
     * sticker built from a fresh copy of that drawable.
     */
    private class StickerAdapter extends RecyclerView.Adapter {

        /**
         * The double-brace initializer creates an anonymous ArrayList subclass and fills it once
         * when the adapter is created.
         */
        private ArrayList stickerResIds = new ArrayList<Integer>() {{
            add(R.drawable.sticker_butterfly);
            add(R.drawable.sticker_star);
            add(R.drawable.sticker_triangle);
            add(R.drawable.sticker_love);
            add(R.drawable.sticker_arrow);
        }};

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.sticker_item, parent, false);
            return new StickerViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return stickerResIds.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder  holder, int position) {
            // Casting is safe because onCreateView in this adapter creates only StickerViewHolder
            // instances.
            bindStickerItem((StickerViewHolder) holder, position);
        }

        public void bindStickerItem(StickerViewHolder viewHolder, int position) {
            final Integer resId = (Integer) stickerResIds.get(position);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new drawable is loaded on every tap, so each added sticker gets its own
                    // drawable.
                    Drawable drawable = ContextCompat.getDrawable(getActivity(), resId);
                    stickerView.a(new e7.d_2(drawable));
                }
            });
            viewHolder.iconView.setImageResource(resId);
        }

        /**
         * Holds the icon view found once per item layout, so binding does not search the layout
         * again.
         */
        public class StickerViewHolder extends RecyclerView.ViewHolder {
            public ImageView iconView;

            public StickerViewHolder(View itemView) {
                super(itemView);
                iconView = (ImageView)itemView.findViewById(R.id.sticker_item);
            }

            @Override
            public String toString() {
                return super.toString();
            }
        }
    }
}
