/*
 * Presents a publish workflow for one file in a single dialog layout that is switched between four
 * views by toggling which shared widgets are visible: a confirm view, an in-progress view, a done
 * view and a delete-confirm view. The owner builds it with a ReadyListener, lets the dialog create
 * its views, and then calls one of the set...State methods to pick a view. The owner also supplies
 * the publication URLs through setPublication before the done or destroy views, so the edit text
 * can show the indirect URL. Every action button except the delay selector is forwarded to the
 * ReadyListener. The delay selector only changes the delay field, which OK later passes along with
 * the comment text.
 */
package com.belnolix.android.cloudnasfrontend.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;

/**
 * Publish dialog file
 * <p/>
 */
public class PublishDialog extends Dialog implements View.OnClickListener {

    private TextView textView;

    private ProgressBar progressBar;

    private Button buttonOk;

    private Button buttonDelete;

    private Button buttonCopy;

    private Button buttonSend;

    private Button buttonShare;

    private Button buttonSelect;

    /**
     * Value handed to ReadyListener.ok; it starts at 10 and changes only through the selector list
     * in onClick, to 5, 10 or 30.
     */
    private int delay = 10;

    /**
     * Filled by setPublication and shown by setDoneState and setInitialDestroyState, so
     * setPublication has to run before those for the URL to appear.
     */
    private String urlIndirect;

    /**
     * Direct URI from the publication, passed to ReadyListener.send.
     */
    private String urlDirect;

    /**
     * Captured from the edit text only when OK is pressed and reused by send; it is null until
     * then.
     */
    private String comment;

    private EditText editText;

    private final ReadyListener readyListener;

    private final String fileName;

    /**
     * When false, the create view hides both the delay selector and the comment box.
     */
    private final boolean isDelayVisible;

    @Override
    public void onClick(View view) {
        // Only the delay selector is wired to this listener; the other buttons go through
        // OKListener.
        if (view.getId() == R.id.select) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.fileexplorer_publish_send);
            // No entry is preselected (-1). The chosen index maps 0 to 5, 1 to 10 and 2 to 30, and
            // any other index leaves delay unchanged. For example, picking the third entry sets
            // delay to 30, and the button then shows the publishdialog_delay text formatted with
            // 30.
            builder.setSingleChoiceItems(getContext().getResources().getStringArray(R.array.fileexplorer_publish_delay), -1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        delay = 5;
                    } else if (which == 1) {
                        delay = 10;
                    } else if (which == 2) {
                        delay = 30;
                    }

                    // Show the selected delay on the button.
                    final String delayString = getContext().getResources().getString(R.string.publishdialog_delay, delay);
                    buttonSelect.setText(delayString);

                    dialog.dismiss();
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view fields below are assigned only here, so the set...State methods must not be
        // called before the dialog has been created.
        setContentView(R.layout.fileexplorer_publishfiledialog);
        setTitle(R.string.fileexplorer_publish);

        textView = (TextView) findViewById(R.id.publishdialog_text);
        editText = (EditText) findViewById(R.id.publishdialog_edittext);
        progressBar = (ProgressBar) findViewById(R.id.publishdialog_progressbar);
        buttonOk = (Button) findViewById(R.id.ok);
        buttonCopy = (Button) findViewById(R.id.copy);
        buttonDelete = (Button) findViewById(R.id.delete);
        buttonSend = (Button) findViewById(R.id.send);
        buttonShare = (Button) findViewById(R.id.share);
        buttonSelect = (Button) findViewById(R.id.select);

        // One shared listener dispatches on view id for the five action buttons.
        final OKListener okListener = new OKListener();

        buttonOk.setOnClickListener(okListener);
        buttonCopy.setOnClickListener(okListener);
        buttonDelete.setOnClickListener(okListener);
        buttonSend.setOnClickListener(okListener);
        buttonShare.setOnClickListener(okListener);
        buttonSelect.setOnClickListener(this);
    }

    /**
     * Show publish message.
     */
    public void setDoneState() {

        textView.setText(R.string.fileexplorer_publish_done);

        // Turns the edit text into a one-line display of the indirect URL, replacing the
        // multi-line comment box of the create view.
        editText.setVisibility(View.VISIBLE);
        editText.setText(urlIndirect);
        editText.setMaxLines(1);
        editText.setLines(1);
        progressBar.setVisibility(View.GONE);
        buttonOk.setVisibility(View.GONE);
        buttonSelect.setVisibility(View.GONE);
        buttonCopy.setVisibility(View.VISIBLE);
        buttonDelete.setVisibility(View.GONE);
        buttonSend.setVisibility(View.VISIBLE);
        buttonShare.setVisibility(View.VISIBLE);
    }

    /**
     * Display publish progress.
     */
    public void setInProgressState() {

        textView.setText(R.string.fileexplorer_publish_inprogress);

        // Only the message and the spinner stay visible, so no further action can be started while
        // publishing runs.
        editText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        buttonSelect.setVisibility(View.GONE);
        buttonOk.setVisibility(View.GONE);
        buttonCopy.setVisibility(View.GONE);
        buttonDelete.setVisibility(View.GONE);
        buttonSend.setVisibility(View.GONE);
        buttonShare.setVisibility(View.GONE);
    }

    /**
     * Display publish confirmation and delay selection.
     */
    public void setInitialCreateState() {

        // Update text
        final String textString = getContext().getResources().getString(R.string.fileexplorer_publish_confirm, fileName);
        textView.setText(textString);

        editText = (EditText) findViewById(R.id.publishdialog_edittext);

        progressBar.setVisibility(View.GONE);

        // The delay selector and the comment box appear together; the comment box becomes a
        // four-line multi-line text field with a hint.
        if (isDelayVisible) {
            buttonSelect.setVisibility(View.VISIBLE);
            editText.setVisibility(View.VISIBLE);

            editText.setHint(R.string.publishdialog_comment_hint);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setLines(4);
            editText.setMaxLines(4);

            // Update delay text button
            final String delayString = getContext().getResources().getString(R.string.publishdialog_delay, delay);
            // Shows the current delay, which is 10 unless the selector has already changed it.
            buttonSelect.setText(delayString);

        } else {
            buttonSelect.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
        }

        buttonOk.setVisibility(View.VISIBLE);
        buttonCopy.setVisibility(View.GONE);
        buttonDelete.setVisibility(View.GONE);
        buttonSend.setVisibility(View.GONE);
        buttonShare.setVisibility(View.GONE);
    }

    /**
     * Display destroy confirmation.
     */
    public void setInitialDestroyState() {

        // Update text
        final String textString = getContext().getResources().getString(R.string.fileexplorer_publish_delete, fileName);
        textView.setText(textString);

        // Reuses the edit text for the indirect URL and clears the comment hint that the create
        // view may have set.
        editText.setVisibility(View.VISIBLE);
        editText.setText(urlIndirect);
        editText.setLines(1);
        editText.setMaxLines(1);
        editText.setHint("");
        progressBar.setVisibility(View.GONE);
        buttonSelect.setVisibility(View.GONE);
        buttonOk.setVisibility(View.GONE);
        buttonCopy.setVisibility(View.VISIBLE);
        buttonDelete.setVisibility(View.VISIBLE);
        buttonSend.setVisibility(View.VISIBLE);
        buttonShare.setVisibility(View.VISIBLE);
    }

    /**
     * Only stores the listener and options; the views are built later, in onCreate.
     */
    public PublishDialog(Context context, ReadyListener readyListener, String fileName, boolean isDelayVisible) {
        super(context);

        this.readyListener = readyListener;
        this.isDelayVisible = isDelayVisible;
        this.fileName = fileName;
    }

    /**
     * Routes action buttons to the ReadyListener by view id; an id other than the five known
     * buttons falls through to cancel.
     */
    private class OKListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.ok) {
                // The text is kept in the field so that a later send call passes the same comment.
                comment = editText.getText().toString();
                readyListener.ok(delay, comment);
            } else if (v.getId() == R.id.copy) {
                readyListener.copy();
            } else if (v.getId() == R.id.delete) {
                readyListener.delete();
            } else if (v.getId() == R.id.send) {
                readyListener.send(urlDirect, comment);
            } else if (v.getId() == R.id.share) {
                readyListener.share();
            } else {
                readyListener.cancel();
            }
        }
    }

    public void setPublication(LocalPublicationUrl publication) {
        this.urlIndirect = publication.getIndirectUrl();
        this.urlDirect = publication.getUri();
    }

    /**
     * Callbacks the owner implements; the dialog performs none of these actions itself and only
     * hands on the delay, the comment and the direct URL.
     */
    public interface ReadyListener {
        void ok(int delay, String comment);

        void copy();

        void send(String url, String comment);

        void share();

        void delete();

        void cancel();
    }
}
