/*
 * Base screen for batch file operations, where each list row shows a path and its status.
 * Subclasses call prepareLayout, then restoreFromRotation, then start one background job per row.
 * The rows' adapter and the batch counters live in an ActivityTask that survives rotation through
 * onRetainNonConfigurationInstance, so running jobs keep updating the same rows. The static
 * CURRENT_SCREENS map tells a finishing job which screen instance is showing now, so the toast and
 * finish go to that instance. updateThumbnail rewrites a row's status line and picks its icon.
 */
package com.belnolix.android.cloudnasfrontend.activities.filopeartions;

import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.dao.DaoContext;
import com.belnolix.android.cloudnasfrontend.dao.DaoFactory;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoContextException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.task.UploadFileTask;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import greendroid.widget.item.Item;
import greendroid.widget.item.ThumbnailItem;
import greendroid.widget.ItemAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockListActivity;

public class MultipleActivity extends RoboSherlockListActivity{
    
    /**
     * Extra keys and operation values; the copy/move job compares its operation string with
     * ITEMS_OPERATION_COPY and ITEMS_OPERATION_MOVE.
     */
    public static final String ITEMS_NAME = "MultipleCopyActivity.Items";
    public static final String ITEMS_DESTINATION = "MultipleCopyActivity.Destination";
    public static final String ITEMS_OPERATION = "MultipleCopyActivity.Operation";
    public static final String ITEMS_OPERATION_COPY = "MultipleCopyActivity.Operation.Copy";
    public static final String ITEMS_OPERATION_MOVE = "MultipleCopyActivity.Operation.Move";

    /**
     * Set in onCreate from the injected factory; stays null if DaoContextException is thrown
     * there.
     */
    protected DaoManager daoManager;

    @Inject
    protected DaoContext daoContext;

    @Inject
    protected DaoConnection webDavConnection;
    
    @Inject
    protected DaoFactory daoFactory;
    
    protected ItemAdapter adapter;
    
    /**
     * Backs the adapter built on first start; after a rotation, the retained adapter still holds
     * the list of the screen that created it.
     */
    protected final List<Item> items = new ArrayList<Item>();
    
    protected ActivityTask task;
    
    
    @Override
    protected void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        try {
            this.daoContext.setContext(3);
            daoManager = daoFactory.getInstance(this.getApplication());
            
        } catch (DaoContextException e) {
        	Log.e("solveLia", "Context dao initialisation exception", e);
        }
    }
    
    /**
     * State shared by every job of one batch. nbElementToProcess counts the jobs that have not
     * finished yet. isInProgress keeps a recreated screen from starting the batch again. isAlive
     * set to false makes the remaining job callbacks do nothing.
     */
    protected class ActivityTask {

        protected int nbElementToProcess;
        protected boolean isInProgress=false;
        protected boolean isAlive = true;
        protected List<UploadFileTask> asynctask= new ArrayList<UploadFileTask>();
        protected ItemAdapter adapter;
    }
    

    /** The screen of each batch type now shown; after a rotation the running tasks report to it. */
    private static final Map<Class<?>, MultipleActivity> CURRENT_SCREENS = Collections.synchronizedMap(new HashMap<Class<?>, MultipleActivity>());

    /**
     * Must run before task is read, since task is null until here. After a rotation it reattaches
     * the retained adapter, so rows keep their status. On first start it builds a new adapter over
     * items. Either way this screen becomes the one its batch reports to.
     */
    protected void restoreFromRotation(){
        CURRENT_SCREENS.put(getClass(), this);
        // Returns what the previous instance gave back from onRetainNonConfigurationInstance, or
        // null on a first start.
        task = (ActivityTask) getLastNonConfigurationInstance();
        if (task == null) {
            task = new ActivityTask();
            task.adapter = new ItemAdapter(this, items);
            this.setListAdapter(task.adapter);
        } else {
            
        	this.setListAdapter(task.adapter);
            // Redraws rows that jobs updated while no screen was attached.
            task.adapter.notifyDataSetChanged();
        }
    }
    

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the batch state, with its adapter, to the instance created after a configuration
        // change.
        return (task);
    }

    /** The screen now showing this batch: this one, or the one that replaced it after a rotation. */
    protected MultipleActivity currentScreen() {
        // Keyed by concrete class, so copy/move and delete screens keep separate entries.
        MultipleActivity current = CURRENT_SCREENS.get(getClass());
        return current != null ? current : this;
    }

    @Override
    protected void onDestroy() {
        // Removes the entry only if it still points to this instance, so a screen that has already
        // taken over keeps its entry.
        if (CURRENT_SCREENS.get(getClass()) == this) {
            CURRENT_SCREENS.remove(getClass());
        }
        super.onDestroy();
    }
    
    
    @Override
    public void onBackPressed() {
    	// Background jobs are not stopped here; their row updates, the final toast and the finish
    	// are all skipped once isAlive is false.
    	task.isAlive = false;
    	setResult(RESULT_OK, getIntent());
    	finish();
    }
    
    
    protected void prepareLayout(int title_id){
        // Window features must be requested before setContentView.
        requestWindowFeature(com.actionbarsherlock.view.Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.fileexplorer_list_empty);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setBackgroundDrawable(ResourcesCompat.getDrawable(this.getResources(),R.drawable.gradient_top, null));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM); 
        getSupportActionBar().setCustomView(R.layout.custom_ab);
        
        // The listener returns false, so choosing an entry is left unhandled.
        getSupportActionBar().setListNavigationCallbacks(ArrayAdapter.createFromResource(
                this, R.array.error_report_categories, R.layout.sherlock_spinner_dropdown_item), new ActionBar.OnNavigationListener() {

                    @Override
                    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                            return false;
                    }
                });
        
        getSherlock().setProgressBarIndeterminateVisibility(true);
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        ActivityUtils.setTitle(this, this.getResources().getString(title_id));
    }
    
    /**
     * The row title comes from splitToLastElement, and the full path is kept as the subtitle's
     * first line. For example, "docs/a.txt" becomes the subtitle "docs/a.txt\n" followed by the
     * status text.
     */
    protected ThumbnailItem createThumbnail(String name, int id_string){
        ThumbnailItem item = new ThumbnailItem();
        item.text = StringUtils.splitToLastElement(name);
        item.subtitle = name;
        item.textColor = 0xFF000000;
        updateThumbnail(item, id_string);
        return item;
    }
    

    protected void updateThumbnail(ThumbnailItem item, int id_string){
        // Only the text before the first newline of the subtitle survives. For example, "docs/a.txt\n<old
        // status>" becomes "docs/a.txt\n" plus the new status text.
        updateThumbnailIcon(item, id_string,item.subtitle.split("\n")[0]+"\n"+this.getResources().getString(id_string));
    }
    
    /**
     * A progress of -1 leaves out the percentage; 40 gives "docs/a.txt\n40%" followed by the
     * status text.
     */
    protected void updateThumbnail(ThumbnailItem item, int id_string, int progress){
        int percent = progress;
        String[] description= item.subtitle.split("\n");
        if(percent==-1){
            updateThumbnailIcon(item, id_string,description[0]+"\n"+this.getResources().getString(id_string));
        }else{
            updateThumbnailIcon(item, id_string,description[0]+"\n"+percent+"%"+this.getResources().getString(id_string));
        }
    }
    
    private void updateThumbnailIcon(ThumbnailItem item, int id_string, String description){
        // Maps a status string id to its icon and reuses id_string to hold the drawable id. Any
        // other id, including multiple_todo, gets the pending icon.
        switch(id_string){
        case R.string.multiple_doing:
            id_string=R.drawable.ico_doing;
            break;
        case R.string.multiple_done:
            id_string=R.drawable.ico_done;
            break;
        case R.string.multiple_failed:
            id_string=R.drawable.ico_failed;
            break;
        default:
            id_string=R.drawable.ico_pending;
        }
        item.drawableId=id_string;
        item.subtitle=description;
    }

}
