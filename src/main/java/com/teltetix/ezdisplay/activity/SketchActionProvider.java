/*
 * Supplies the pen or eraser Paint that a SketchView draws with. The paint is built from a tool
 * palette and width and opacity sliders in an inflated toolbox layout. bindControls restores the
 * tool, width and opacity from the "SketchActionProvider" shared preferences into those controls
 * and keeps references to them. getPaint reads the controls on every call, and savePreferences
 * writes their values back. The toolbox save button forwards to the registered SaveListener.
 */
package com.teltetix.ezdisplay.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.core.view.ActionProvider;

import com.teltetix.mitenor.R;
import com.teltetix.ezdisplay.view.SketchView;

public class SketchActionProvider extends ActionProvider implements SketchView.DrawingToolDelegate {
    private final Context context;
    /**
     * Both paints are reused. getPaint changes color, width and alpha in place, so a Paint
     * returned earlier reflects later changes.
     */
    private Paint penPaint = new Paint();
    private Paint eraserPaint = new Paint();
    private SeekBar widthBar;
    private SeekBar opacityBar;
    private SaveListener saveListener;
    private float density;
    private RadioGroup toolGroup;

    public SketchActionProvider(Context context) {
        super(context);
        this.context = context;

        penPaint.setAntiAlias(true);
        penPaint.setStrokeCap(Paint.Cap.ROUND);
        penPaint.setStyle(Paint.Style.STROKE);

        eraserPaint.setAntiAlias(true);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setColor(Color.TRANSPARENT);
        // CLEAR transfer mode makes eraser strokes wipe pixels to transparent instead of painting
        // over them.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * A layout may hold only some of the controls. Missing ones are skipped, and their fields keep
     * references from an earlier bind. Both onCreateActionView and createAccessoryView call this,
     * so the most recently bound layout drives getPaint.
     */
    private void bindControls(View toolboxView){
        RadioGroup toolPalette = (RadioGroup)toolboxView.findViewById(R.id.toolPalette);
        SeekBar widthBar = (SeekBar)toolboxView.findViewById(R.id.widthBar);
        SeekBar alphaBar = (SeekBar)toolboxView.findViewById(R.id.opacityBar);
        ImageView saveBtn = (ImageView)toolboxView.findViewById(R.id.saveButton);

        SharedPreferences settings = context.getSharedPreferences("SketchActionProvider", 0);
        if(toolPalette!=null){
            // Defaults when nothing is saved: red pen, width 10, opacity 255 (fully opaque).
            toolPalette.check(settings.getInt("toolId", R.id.redPen));
            toolGroup = toolPalette;
        }
        if(widthBar!=null){
            widthBar.setProgress(settings.getInt("width", 10));
            this.widthBar = widthBar;
        }
        if(alphaBar!=null){
            alphaBar.setProgress(settings.getInt("opacity", 255));
            opacityBar = alphaBar;
        }

        if(saveBtn!=null) {
            saveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(saveListener!=null) {
                        saveListener.onSave(SketchActionProvider.this);
                    }
                }
            });
        }
    }

    @Override
    public Paint getPaint() {
        Paint paint = penPaint;
        // toolGroup must already be bound by bindControls. An unmatched id, including -1 when
        // nothing is checked, gives a plain red pen.
        int currentToolId = toolGroup.getCheckedRadioButtonId();
        if(currentToolId == R.id.eraser){
            paint = eraserPaint;
        }else{
            if(currentToolId == R.id.whitePen){
                penPaint.setColor(Color.WHITE);
            }else if(currentToolId == R.id.yellowPen) {
                penPaint.setColor(context.getResources().getColor(R.color.pen_yellow));
            }else if(currentToolId == R.id.darkbluePen){
                penPaint.setColor(context.getResources().getColor(R.color.pen_darkblue));
            }else if(currentToolId == R.id.blackPen){
                penPaint.setColor(Color.BLACK);
            }else if(currentToolId == R.id.redPen){
                penPaint.setColor(context.getResources().getColor(R.color.pen_babyred));
            }else{
                penPaint.setColor(Color.RED);
            }
            paint = penPaint;
        }

        if(widthBar!=null){
            // The slider value is treated as dp, converted to pixels, plus one, so 0 still draws a
            // 1 px line. For example, 10 at density 2.0 gives 21 px.
            paint.setStrokeWidth(widthBar.getProgress()*density+1);
        }
        if(opacityBar!=null){
            paint.setAlpha(opacityBar.getProgress());
        }
        return paint;
    }

    @Override
    public boolean isPointerMode() {
        return false;
    }

    @Override
    public View onCreateActionView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.sketch_toolbox, null);
        bindControls(view);
        return view;
    }

    public View createAccessoryView(){
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.sketch_accessory, null);
        bindControls(view);
        return view;
    }

    public void savePreferences(){
        SharedPreferences settings = context.getSharedPreferences("SketchActionProvider", 0);
        SharedPreferences.Editor editor = settings.edit();
        if(widthBar!=null) {
            editor.putInt("width", widthBar.getProgress());
        }
        if(opacityBar!=null) {
            editor.putInt("opacity", opacityBar.getProgress());
        }
        if(toolGroup!=null){
            editor.putInt("toolId", toolGroup.getCheckedRadioButtonId());
        }
        // commit writes synchronously and returns only after the values are stored.
        editor.commit();
    }

    public void setSaveListener(SaveListener saveListener) {
        this.saveListener = saveListener;
    }

    /**
     * Called when the toolbox save button is tapped, with this provider as the argument.
     */
    public interface SaveListener{
        public void onSave(SketchActionProvider actionProvider);
    }
}
