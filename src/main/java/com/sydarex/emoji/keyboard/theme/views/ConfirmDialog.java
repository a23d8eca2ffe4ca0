/*
 * A Dialog built from R.layout.confirm_dialog. The constructor fills in the title, text, cancel
 * label and image, and the setters can change them later. It also carries two values for callers:
 * cancelAction, which is handed back in onCancel so one listener can tell dialogs apart, and
 * pkgName. Neither button dismisses the dialog; that is left to the listener.
 */
package com.sydarex.emoji.keyboard.theme.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydarex.emoji.keyboard.theme.R;

/**
 * The install prompt: a title, an image, a text, and confirm and cancel buttons. The buttons
 * report to the ClickListenerInterface; back on the dialog cancels it through Dialog's own
 * OnCancelListener.
 */
public class ConfirmDialog extends Dialog {

    public interface ClickListenerInterface {
        void onConfirm();

        /**
         * Receives whatever setCancelAction stored last, or 0 if it was never set.
         */
        void onCancel(int cancelAction);
    }

    private final TextView titleView;
    private final TextView contentView;
    private final Button cancelButton;
    private final ImageView imageView;
    /**
     * Null until setClickListener is called; taps before then do nothing.
     */
    private ClickListenerInterface clickListener;
    private int cancelAction;
    // The package that confirm looks up in the store.
    private String pkgName;

    public ConfirmDialog(Context context, String title, String content, String cancelText, int image) {
        super(context);
        // Must come before setContentView, because requesting a window feature after content has
        // been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.confirm_dialog);
        // A missing id in the layout leaves a null field here, and the setter calls below then
        // throw NullPointerException.
        titleView = (TextView) findViewById(R.id.confirm_dialog_title);
        contentView = (TextView) findViewById(R.id.confirm_dialog_content);
        cancelButton = (Button) findViewById(R.id.confirm_dialog_cancel);
        imageView = (ImageView) findViewById(R.id.confirm_dialog_image);
        setTitleText(title);
        setContentText(content);
        setCancelText(cancelText);
        // image is a drawable resource id; 0 leaves the image empty.
        setDialogImage(image);

        // Looked up once and not kept in a field, since nothing changes the confirm button
        // afterwards.
        findViewById(R.id.confirm_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onConfirm();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // Read at tap time, so a cancelAction set after construction is the one
                    // reported.
                    clickListener.onCancel(getCancelAction());
                }
            }
        });
    }

    public void setClickListener(ClickListenerInterface clickListener) {
        this.clickListener = clickListener;
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setContentText(String content) {
        contentView.setText(content);
    }

    public void setCancelText(String cancelText) {
        cancelButton.setText(cancelText);
    }

    public void setDialogImage(int image) {
        imageView.setImageResource(image);
    }

    public void setCancelAction(int cancelAction) {
        this.cancelAction = cancelAction;
    }

    public int getCancelAction() {
        return cancelAction;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getPkgName() {
        return pkgName;
    }
}
