/*
 * Shows where a published resource lives and its indirect URL, with buttons to go to the resource
 * or copy the URL. onCreate builds the views and registers the dialog itself as both the click
 * listener and the dismiss listener. Each button closes the dialog and calls the matching method
 * of the caller's PublishAccessDialogAction. Because every dismissal passes through onDismiss, the
 * caller also receives actions.dismiss() however the dialog is closed.
 */
package com.belnolix.android.cloudnasfrontend.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;

/**
 * Publication access dialog
 */
public class PublishAccessDialog extends Dialog implements DialogInterface.OnDismissListener,
        View.OnClickListener {

    /** Actions to be done on the corresponding view */
    public interface PublishAccessDialogAction {
        /**
         * navigate to the resource
         */
        void navigateTo();

        /**
         * copy the url
         */
        void copy();

        /**
         * called when dismissed
         */
        void dismiss();
    }

    /** Direct navigation button */
    private Button buttonNavigate;

    /** Copy button */
    private Button buttonCopy;

    /** Copy text */
    private EditText editTextCopy;

    /** Navigation text */
    private EditText editTextNavigate;

    /** the local publication info */
    final LocalPublicationUrl pub;

    /** The actions to be done when click on buttons */
    private final PublishAccessDialogAction actions;

    /**
     * 
     * Class constructor
     * 
     * @param context
     *            current context (for rendering)
     */
    public PublishAccessDialog(Context context, LocalPublicationUrl pubUrl,
            PublishAccessDialogAction actions) {
        super(context);
        this.pub = pubUrl;
        this.actions = actions;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Each button dismisses the dialog before its action, so the button paths reach both
        // actions.dismiss() and navigateTo() or copy(); clicks on other views are ignored.
        if (v.getId() == R.id.navigateto) {
            dismiss();
            actions.navigateTo();
        } else if (v.getId() == R.id.copy) {
            dismiss();
            actions.copy();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Dialog#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publicationaccess_dialog);
        setTitle(R.string.fileexplorer_publish);
        // Registering the dialog itself here makes every way of closing, including back and both
        // buttons, end in onDismiss.
        setOnDismissListener(this);
        editTextCopy = (EditText) findViewById(R.id.publishdialog_puburl);
        buttonCopy = (Button) findViewById(R.id.copy);
        buttonCopy.setOnClickListener(this);
        editTextNavigate = (EditText) findViewById(R.id.publishdialog_pubpath);
        buttonNavigate = (Button) findViewById(R.id.navigateto);
        buttonNavigate.setOnClickListener(this);
        // The path field shows the URI up to its last '/', which is the containing folder; for
        // example, "/docs/a.pdf" gives "/docs". A prefix that is blank after trimming, as in
        // "/a.pdf", shows the root label instead. getUri() is expected to contain a '/', since a
        // lastIndexOf of -1 would make substring throw.
        if ("".equals(pub.getUri()
                .substring(0, pub.getUri().lastIndexOf('/')).trim())) {
            editTextNavigate.setText(R.string.fileexplorer_root);
        } else {
            // The text shown is the untrimmed prefix; trim is used only for the blank test.
            editTextNavigate.setText(pub.getUri().substring(0,
                    pub.getUri().lastIndexOf('/')));
        }
        // The copy field holds the indirect URL, which is separate from the URI used for the path.
        editTextCopy.setText(pub.getIndirectUrl());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Passes every dismissal on to the caller; actions must be non-null, or this throws a
        // NullPointerException.
        actions.dismiss();
    }
}
