/*
 * Lets the user browse directories, starting at "/" or a directory set later, and pick the current
 * directory. refreshFilesList rebuilds the shared mFiles list from the current directory and
 * notifies the adapter. Clicking a folder entry moves into it, and a parent entry is added at the
 * top whenever the current directory differs from the initial one. Select stores the current path
 * with a trailing slash, Cancel stores null, and in both cases the dialog is dismissed before the
 * optional callback runs, so callbacks can read getSelectedPath.
 */
package com.belnolix.android.cloudnasfrontend.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderChooserDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String DEFAULT_INITIAL_DIRECTORY = "/";

    private final String[] acceptedFileExtensions;
    private final List<FileElement> mFiles;
    private File mDirectory;
    private final FilePickerListAdapter mAdapter;

    private String selectedPath;

    private final ListView lv;

    private final ExtensionFilenameFilter filter;

    private final String upLabel;

    private DialogInterface.OnClickListener positiveInterface;
    private DialogInterface.OnClickListener negativeInterface;

    private String initialDirectory;

    public FolderChooserDialog(Context context, String title, String message) {
        super(context);

        // With no extensions the filter accepts every readable file and directory.
        this.acceptedFileExtensions = new String[]{};
        this.filter = new ExtensionFilenameFilter(acceptedFileExtensions);

        // The layout is set in the constructor, so the views are found here rather than in
        // onCreate.
        setContentView(R.layout.folderchooser_dialog);
        setTitle(title);
        TextView messageTextView = (TextView) findViewById(R.id.message);
        if (message != null)
            messageTextView.setText(message);
        else
            messageTextView.setVisibility(View.GONE);

        initialDirectory = DEFAULT_INITIAL_DIRECTORY;
        mDirectory = new File(initialDirectory);
        mFiles = new ArrayList<FileElement>();

        // The adapter holds the same list object as mFiles, so clearing and refilling mFiles
        // followed by notifyDataSetChanged updates the view.
        mAdapter = new FilePickerListAdapter(context, mFiles);

        Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
        Button buttonSelect = (Button) findViewById(R.id.buttonSelect);
        lv = (ListView) findViewById(R.id.listView);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);

        buttonCancel.setOnClickListener(this);
        buttonSelect.setOnClickListener(this);

        upLabel = getContext().getResources().getString(R.string.parameters_folderchooser_up);

        // The list is rebuilt here, on item clicks and in setInitialDirectory.
        refreshFilesList();
    }

    private void refreshFilesList() {
        // Clear the files
        mFiles.clear();

        // set the files in the list
        File[] files = mDirectory.listFiles(filter);
        // listFiles returns null when the directory cannot be listed, which leaves only the parent
        // entry, if any.
        if (files != null && files.length > 0) {
            for (File f : files) {
                FileElement fileElement = new FileElement();
                fileElement.file = f;
                fileElement.fileElementName = f.getName();
                mFiles.add(fileElement);
            }
            Collections.sort(mFiles, new FileComparator());
        }

        // Entry to go up to the parent folder

        if (!mDirectory.getAbsolutePath().equals(initialDirectory)) {
            File up = new File(mDirectory.getParentFile().getAbsolutePath());
            FileElement fileElement = new FileElement();
            fileElement.file = up;
            fileElement.fileElementName = upLabel;
            // Inserted at index 0 after sorting, so the parent entry always stays first.
            mFiles.add(0, fileElement);
        }

        // Notify the adapter for changes
        mAdapter.notifyDataSetChanged();

    }

    public String getSelectedPath() {
        return selectedPath;
    }

    public void onClick(View v) {
        if (v.getId() == R.id.buttonCancel) {
            selectedPath = null;
            dismiss();
            if (negativeInterface != null)
                negativeInterface.onClick(this, v.getId());
        }
        else if (v.getId() == R.id.buttonSelect) {

            // For example "/sdcard" is returned as "/sdcard/".
            selectedPath = mDirectory.getAbsolutePath() + "/";
            dismiss();
            if (positiveInterface != null)
                positiveInterface.onClick(this, v.getId());
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileElement fileElement = (FileElement) lv.getItemAtPosition(position);
        // Files are shown but ignored on click; folders, including the parent entry, become the
        // current directory.
        if (!fileElement.file.isFile()) {
            mDirectory = fileElement.file;

            refreshFilesList();
        }
    }

    private class FilePickerListAdapter extends ArrayAdapter<FileElement> {
        private final List<FileElement> mObjects;

        public FilePickerListAdapter(Context context, List<FileElement> objects) {
            super(context, R.layout.folderchooser_listitem, android.R.id.text1, objects);
            mObjects = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // inflate the row layout unless a recycled view is available
            if (convertView == null) {
                // Inflates a new row only when no recycled view is available; the fields are reset
                // on every call, so reused rows show the new entry.
                convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.folderchooser_listitem, parent, false);
            }

            File file = mObjects.get(position).file;
            String fileElementName = mObjects.get(position).fileElementName;

            ImageView imageView = (ImageView) convertView.findViewById(R.id.folderchooser_listitem_image);
            TextView textView = (TextView) convertView.findViewById(R.id.folderchooser_listitem_text);

            textView.setSingleLine(true);
            textView.setText(fileElementName);

            // The icon follows the file type on disk, not the row label, so the parent entry shows
            // a folder icon.
            if (file.isFile())
                imageView.setImageResource(R.drawable.xico_file);
            else
                imageView.setImageResource(R.drawable.xico_folder);

            return (convertView);
        }
    }

    private class FileComparator implements Comparator<FileElement> {

        @Override
        public int compare(FileElement f1, FileElement f2) {

            if (f1 == f2)
                return 0;

            // Directories sort before files, then names are compared ignoring case, e.g. folder
            // "b" precedes file "A.txt", and "a" and "B" come in that order.
            if (f1.file.isDirectory() && f2.file.isFile())
                return -1;
            if (f1.file.isFile() && f2.file.isDirectory())
                return 1;

            return f1.fileElementName.compareToIgnoreCase(f2.fileElementName);
        }

    }

    private class FileElement {
        protected File file;
        protected String fileElementName;
    }

    private class ExtensionFilenameFilter implements FilenameFilter {

        private final String[] mExtensions;

        public ExtensionFilenameFilter(String[] extensions) {
            super();
            mExtensions = extensions;
        }

        /**
         * Unreadable entries are dropped first; directories always pass; a file passes if it ends
         * with any listed suffix, e.g. "photo.jpg" with ".jpg", or always when the list is empty
         * or null.
         */
        public boolean accept(File dir, String filename) {

            File sel = new File(dir, filename);
            if (!sel.canRead())
                return false;

            // Always return directories
            if (sel.isDirectory()) {
                return true;
            }
            else {
                if (mExtensions != null && mExtensions.length > 0) {
                    for (String extension : mExtensions) {
                        if (filename.endsWith(extension)) {
                            // This file terminates by the same extension than
                            // requested, return it
                            return true;
                        }
                    }
                }
                else {
                    return true;
                }
            }

            return false;
        }
    }

    public void setInitialDirectory(String initialDirectory) {
        // Both the boundary for the parent entry and the current directory move to the new path,
        // and the list is rebuilt.
        this.initialDirectory = initialDirectory;
        mDirectory = new File(this.initialDirectory);
        refreshFilesList();
    }

    public void setNegativeButton(DialogInterface.OnClickListener nInterface) {
        // The callback receives this dialog and the id of the clicked button.
        negativeInterface = nInterface;
    }

    public void setPositiveButton(DialogInterface.OnClickListener pInterface) {
        positiveInterface = pInterface;
    }

}
