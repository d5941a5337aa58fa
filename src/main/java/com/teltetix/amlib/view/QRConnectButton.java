/*
 * A clickable layout that shows a label and an image and, when tapped, opens the QR scanner
 * through QRScannerLauncher. Each constructor creates a default QrCustomObject and request code
 * and inflates the layout. The label text comes from the custom object, while the image is set
 * only by setCustomObject. Callers may supply an Activity, a request code and a custom object
 * beforehand, and onClick reads them at tap time.
 */
package com.teltetix.amlib.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltetix.amlib.qrconnect.QrCustomObject;
import com.teltetix.amlib.qrconnect.QRScannerLauncher;

import app.wifi.LayoutIds;
import app.wifi.ViewIds;

public class QRConnectButton extends LinearLayout implements View.OnClickListener {

    private Activity activity;
    private int activityRequestCode;
    private QrCustomObject customObject;
    private View contentView;

    public QRConnectButton(Context context) {
        super(context);
        customObject = new QrCustomObject();
        activityRequestCode = 0xFEC;
        initView(context);
    }

    public QRConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        customObject = new QrCustomObject();
        activityRequestCode = 0xFEC;
        initView(context);
    }

    public QRConnectButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        customObject = new QrCustomObject();
        activityRequestCode = 0xFEC;
        initView(context);
    }
    private void initView(Context context) {
        // Inflating with this as root attaches the layout to this view, so contentView is this
        // view itself and the label and image lookups search its children.
        contentView = View.inflate(context, LayoutIds.primaryLayout, this);
        ((TextView)contentView.findViewById(ViewIds.label)).setText(customObject.getButtonTextRes());
        // The whole view, not only the label or image, takes the tap.
        this.setOnClickListener(this);
    }

    @SuppressWarnings("unused")
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unused")
    public void setActivityRequestCode(int requestCode) {
        this.activityRequestCode = requestCode;
    }

    @SuppressWarnings("unused")
    public void setCustomObject(QrCustomObject object) {
        // A null object fails on the next line when its text is read.
        customObject = object;
        ((TextView)contentView.findViewById(ViewIds.label)).setText(customObject.getButtonTextRes());
        setImage(customObject.getPrimaryImageRes());
    }

    @Override
    public void onClick(View v) {
        QRScannerLauncher qrScannerLauncher = new QRScannerLauncher();
        if(activity != null) {
            qrScannerLauncher.launch(activity, activityRequestCode, customObject);
        } else {
            // Without setActivity, the view's context must be an Activity or this cast throws
            // ClassCastException.
            qrScannerLauncher.launch((Activity) v.getContext(), activityRequestCode, customObject);
        }
    }

    private void setImage(int resId) {
        ImageView imageView = (ImageView) contentView.findViewById(ViewIds.image);
        imageView.setImageResource(resId);
    }
}
