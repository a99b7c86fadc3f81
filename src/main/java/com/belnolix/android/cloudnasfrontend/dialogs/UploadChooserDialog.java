/*
 * Lets the user browse folders on a remote connection and pick one as the upload destination,
 * returned through getSelectedPath and the optional positive and negative callbacks. The
 * constructor builds the views and immediately starts listing the connection root, which is its
 * URI plus the default container, through DownloadFilesListTask. Results come back through
 * postExecuteFileList into refreshFilesList, which filters and sorts the entries and, below the
 * root, prepends an up entry. Tapping a folder makes it currentItem and lists it in turn, and
 * isClickable blocks further taps until that listing arrives. While a listing is pending, or after
 * an error, the list holds a single placeholder row and Select is disabled.
 */
package com.belnolix.android.cloudnasfrontend.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskExplorer;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.LocalPublicationUrl;
import com.belnolix.android.cloudnasfrontend.task.DownloadFilesListTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Folder chooser dialog for the upload destination
 * <p/>
 */
public class UploadChooserDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The adapter and mFiles share one list, so every screen update is done by changing mFiles and
     * then calling notifyDataSetChanged.
     */
    private final FilePickerListAdapter mAdapter;

    private final List<FileItem> mFiles;
    private final ListView lv;

    private final Button buttonCancel;

    private final Button buttonSelect;

    /**
     * Folder being shown; null until the first getDirectory call, then replaced by each tapped
     * folder. Select returns its path.
     */
    private FileItem currentItem;

    private String selectedPath;

    private DialogInterface.OnClickListener positiveInterface;

    private DialogInterface.OnClickListener negativeInterface;

    private final DaoManager daoManager;

    private final DaoConnection webDavConnection;

    private final String upLabel;

    /**
     * Placeholder rows that the adapter recognises by reference in order to choose the loading or
     * failure icon.
     */
    private final FileItem loadingITem;

    private final FileItem errorITem;

    /**
     * False until the first listing arrives and again while each later one loads, so taps cannot
     * start overlapping listings.
     */
    private boolean isClickable;

    private final boolean displayHiddenFiles;


    /**
     * Because the layout is set and the views are looked up here, the final fields can be assigned
     * in the constructor, and the first listing request starts before the dialog is shown.
     */
    public UploadChooserDialog(Context context, String title, String message, DaoConnection streamConnection, DaoManager daoManager, SharedPreferences preferences) {
        super(context);


        setContentView(R.layout.folderchooser_dialog);
        setTitle(title);

        // Initialise content.
        mFiles = new ArrayList<>();
        mAdapter = new FilePickerListAdapter(context, mFiles);
        lv = (ListView) findViewById(R.id.listView);
        buttonCancel = (Button) findViewById(R.id.buttonCancel);
        buttonSelect = (Button) findViewById(R.id.buttonSelect);
        this.daoManager = daoManager;
        this.webDavConnection = streamConnection;
        upLabel = getContext().getResources().getString(R.string.parameters_folderchooser_up);
        loadingITem = new FileItem();
        loadingITem.setName(getContext().getResources().getString(R.string.fileexplorer_loading));
        errorITem = new FileItem();
        errorITem.setName(getContext().getResources().getString(R.string.fileexplorer_error));

        // Read preferences.
        displayHiddenFiles = preferences.getBoolean("parametersDisplayHidenfiles", false);

        // Initialise view
        initControls(message);

        // Load the first step of the navigator file system.
        getDirectory(streamConnection.getUri() + "/" + streamConnection.getDefaultContainer());

    }

    /**
     * Replaces the list with the error placeholder and disables Select; isClickable keeps its
     * false value here, so taps are ignored after a failure.
     */
    private void errorFileList() {

        mFiles.clear();
        mFiles.add(errorITem);
        mAdapter.notifyDataSetChanged();
        buttonSelect.setEnabled(false);

    }

    private void getDirectory(String fullPath) {

        loadingFileList();

        // Only the first call creates currentItem from the root path; later calls rely on
        // onItemClick having already set it to the tapped folder.
        if (currentItem == null) {
            currentItem = new FileItem();
            currentItem.setName(fullPath);
            currentItem.setFullPath(fullPath);
        }

        // Only the file-list and error callbacks act; the other ASyncTaskExplorer methods are
        // empty here, and isCancelled always reports false.
        final DownloadFilesListTask task = new DownloadFilesListTask(getContext(), daoManager, new ASyncTaskExplorer<FileItem>() {
            @Override
            public void postExecuteDownload(String filePath) {

            }

            @Override
            public void postExecuteFileList(List<FileItem> fileItems) {
                UploadChooserDialog.this.refreshFilesList(fileItems);
                isClickable = true;
            }

            @Override
            public void postExecuteActivate() {

            }

            @Override
            public void setProgress(Integer delta, Integer total) {

            }

            @Override
            public void postExecutePublish(LocalPublicationUrl localPublicationUrl) {

            }

            @Override
            public void postError(Exception e) {
                UploadChooserDialog.this.errorFileList();
            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        });

        task.execute(fullPath, Boolean.TRUE.toString());
    }

    private void initControls(String message) {

        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(this);

        buttonCancel.setOnClickListener(this);
        buttonSelect.setOnClickListener(this);

        final TextView messageView = (TextView) findViewById(R.id.message);
        if (message != null) {
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    private boolean isShowable(String name) {

        // Rejects null and empty names, so charAt(0) below cannot fail. It also drops names
        // starting with ".ovh" or ".thumbnails.solvelia" and names ending in ".part".
        if (name != null && !"".equals(name) &&
                !name.startsWith(".ovh") &&
                !name.endsWith(".part") &&
                !name.startsWith(".thumbnails.solvelia")) {

            // Names starting with a dot pass only when hidden files are enabled: ".config" is
            // dropped by default, while "docs" always passes.
            return (name.charAt(0) == '.' && displayHiddenFiles) || name.charAt(0) != '.';
        }

        return false;
    }

    /**
     * Shows the loading placeholder and disables Select until refreshFilesList or errorFileList
     * replaces it.
     */
    private void loadingFileList() {

        mFiles.clear();
        mFiles.add(loadingITem);
        mAdapter.notifyDataSetChanged();
        buttonSelect.setEnabled(false);
    }

    /**
     * Refresh the list of files.
     *
     * @param files The list of refresh files.
     */
    private void refreshFilesList(List<FileItem> files) {

        mFiles.clear();

        // A null or empty result leaves only the up entry, if there is one, so an empty subfolder
        // still lets the user go back.
        if (files != null && !files.isEmpty()) {
            for (final FileItem file : files) {
                if (isShowable(file.getName())) {
                    mFiles.add(file);
                }
            }
        }

        // Sort files.
        Collections.sort(mFiles, new FileComparator());

        // String match ignoring one trailing slash: any other path gets an "up" entry.
        if (!currentItem.getFullPath().replaceAll("/$", "").equals((webDavConnection.getUri() + "/" + webDavConnection.getDefaultContainer()).replaceAll("/$", ""))) {
            final FileItem tmpFileItem = new FileItem();
            tmpFileItem.setName(upLabel);
            tmpFileItem.setMime("httpd/unix-directory");
            tmpFileItem.setType(4);

            // Example: a current path "/root/a/b/" loses its trailing slash to become "/root/a/b",
            // and the up entry then points to "/root/a/".
            String path = currentItem.getFullPath();
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }

            tmpFileItem.setFullPath(path.substring(0, path.lastIndexOf('/')) + "/");
            // Inserted after sorting, so the up entry always sits at index 0, above the sorted
            // folders.
            mFiles.add(0, tmpFileItem);
        }

        mAdapter.notifyDataSetChanged();
        // Select is enabled even when the filtered list is empty, because the choice is the
        // current folder itself.
        buttonSelect.setEnabled(true);
    }

    public String getSelectedPath() {
        return selectedPath;
    }

    @Override
    public void onClick(View view) {

        // Cancel clears selectedPath before dismissing, so getSelectedPath returns null
        // afterwards; the callback receives the button's view id as its which argument.
        if (view.getId() == R.id.buttonCancel) {
            selectedPath = null;
            dismiss();
            if (negativeInterface != null) {
                negativeInterface.onClick(UploadChooserDialog.this, view.getId());
            }

        } else if (view.getId() == R.id.buttonSelect) {
            // The returned path always ends with one slash, so "/root/a" becomes "/root/a/".
            // Dismiss runs before the callback, and the listener can read getSelectedPath straight
            // away.
            selectedPath = currentItem.getFullPath();
            if (!selectedPath.endsWith("/")) {
                selectedPath = selectedPath + "/";
            }
            dismiss();
            if (positiveInterface != null) {
                positiveInterface.onClick(UploadChooserDialog.this, view.getId());
            }
        }
    }

    private class FilePickerListAdapter extends ArrayAdapter<FileItem> {

        private final List<FileItem> mObjects;

        public FilePickerListAdapter(Context context, List<FileItem> objects) {
            super(context, R.layout.folderchooser_listitem, android.R.id.text1, objects);
            mObjects = objects;
        }

        /**
         * Reuses convertView when one is given and inflates folderchooser_listitem otherwise. The
         * placeholders are checked by identity before isDir, so they never receive the folder
         * icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.folderchooser_listitem, parent, false);
            }
            final FileItem currentItem = mObjects.get(position);
            final String name = mObjects.get(position).getName();

            final ImageView icon = (ImageView) view.findViewById(R.id.folderchooser_listitem_image);

            final TextView text = (TextView) view.findViewById(R.id.folderchooser_listitem_text);

            text.setSingleLine(true);

            text.setText(name);

            if (currentItem == loadingITem) {
                icon.setImageResource(R.drawable.xico_file);
            } else if (currentItem == errorITem) {
                icon.setImageResource(R.drawable.ico_failed);
            } else {
                if (currentItem.isDir()) {
                    icon.setImageResource(R.drawable.xico_folder);
                } else {
                    icon.setImageResource(R.drawable.xico_file);
                }
            }
            return view;
        }
    }

    private class FileComparator implements Comparator<FileItem> {

        @Override
        public int compare(FileItem first, FileItem second) {
            if (first == second) {
                return 0;
            }

            // Folders sort before files, and within each group names compare ignoring case: a
            // folder "zeta" precedes a file "Alpha.txt", and a file "alpha" precedes a file
            // "Beta".
            return (((first.isDir() && !second.isDir()) ? -1 : ((!first.isDir() && second.isDir()) ? 1 : (first.getName().compareToIgnoreCase(second
                    .getName())))));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Clearing the flag first blocks further taps until the next listing's postExecuteFileList
        // sets it again.
        if (isClickable) {
            isClickable = false;

            final FileItem fileItem = (FileItem) lv.getItemAtPosition(position);

            // Tapping a file does nothing and sets the flag again.
            if (fileItem.isDir()) {
                currentItem = fileItem;
                getDirectory(fileItem.getFullPath());
            } else {
                isClickable = true;
            }
        }
    }

    /**
     * May be left null; when set, it is called after the dialog is dismissed by Cancel.
     */
    public void setNegativeButton(DialogInterface.OnClickListener listener) {

        this.negativeInterface = listener;
    }

    /**
     * May be left null; when set, it is called after the dialog is dismissed by Select, once
     * selectedPath holds the chosen folder.
     */
    public void setPositiveButton(DialogInterface.OnClickListener listener) {

        this.positiveInterface = listener;
    }

}
