package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.activities.imageviewer.ImageViewerActivity;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.utils.ActivityUtils;
import com.belnolix.android.cloudnasfrontend.utils.FilesParameterSingleton;

import greendroid.widget.QuickActionWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Delegate comportant les gestionnaires des évènements UI.
 */
public class EventUIDelegate {

    /**
     * Image size允许显示的图片大小，超过该大小则走后续逻辑。<br>
     * Default : 20971520 Byte (20 Mo).
     */
    public static final long MAX_IMAGE_SIZE = 20971520;

    /**
     * 构造函数。<br>
     * Constructeur protégé.
     */
    protected EventUIDelegate() {
    }

    /**
     * 当用户点击某文件元素执行某动作的情况下。<br>
     * 
     * Executé lorsque l'utilisateur clique sur une action QuickAction pour un
     * dossier
     * 
     * @param caller Activité appelante.
     * @param action Action à réaliser.
     * @param fileItem Element sur lequel réaliser l'action.
     */
    private static void clickActionDir(final FileExplorerActivity caller,
	    final int action, final FileItem fileItem) {
	// Folder actions: 0 opens, 1 publishes, 2 deletes, 3 renames. An unknown action also opens
	// the folder.
	switch (action) {
	case 0:
	    OpNavigateDelegate.changePath(caller, fileItem.getFullPath());
	    break;
	case 1:
	    OpPublicationDelegate.processPublication(caller, fileItem);
	    break;
	case 2:
	    OpDeleteDelegate.deleteFolder(caller, fileItem);
	    break;
	case 3:
	    OpRenameDelegate.renameFolder(caller, fileItem.getName());
	    break;
	default:
	    OpNavigateDelegate.changePath(caller, fileItem.getFullPath());
	    break;
	}
    }

    /**
     * 当用户点击某文件执行某操作的情况下。<br>
     * Executé lorsque l'utilisateur clique sur une action QuickAction pour un
     * fichier.
     * 
     * @param caller
     * @param action
     * @param fileItem
     */
    private static void clickActionFile(final FileExplorerActivity caller,
	    final int action, final FileItem fileItem) {
	// File actions: 0 downloads, 1 publishes, 2 deletes, 3 renames, 4 opens its address in the
	// stream screen. An unknown action does nothing.
	switch (action) {
	case 0:
	    OpDownloadDelegate.downloadFile(caller, fileItem.getName(),
		    fileItem.getMimeType(), fileItem.getSize());
	    break;
	case 1:
	    OpPublicationDelegate.processPublication(caller, fileItem);
	    break;
	case 2:
	    OpDeleteDelegate.deleteFile(caller, fileItem);
	    break;
	case 3:
	    OpRenameDelegate.renameFile(caller, fileItem.getName());
	    break;
	case 4:
	    OperationDelegate.streamFile(caller, fileItem);
	    break;
	default:
	}
    }

    /**
     * Executé lors du onActionBarItemClicked.
     * 
     * @param caller
     * @param position
     */
    protected static void onActionBarItemClicked(
	    final FileExplorerActivity caller, final int position) {

    };

    /**
     * Executé lors du onActivityResult.
     * 
     * @param caller Activité appelante.
     * @param requestCode Code de retour de demande.
     * @param resultCode Code de result.
     * @param data Intent.
     */
    protected static void onActivityResult(final FileExplorerActivity caller,
	    final int requestCode, final int resultCode, final Intent data) {
	Log.e("solveLia", "onActivityResult " + requestCode + " - " + resultCode);
	// Result code 22 is handled only when the result is not RESULT_OK.
	if (resultCode == Activity.RESULT_OK) {
	    // Contenu intent result
	    switch (requestCode) {
	    // Only request code 16 triggers a refresh on RESULT_OK.
	    case 16:
		// 结果码16 表明可以重新获取
		caller.refreshPath(null);
		break;
	    default:
	    }

	} else if (resultCode == 22) {
	    // On rafraichit le titre et le contenu.
	    ActivityUtils
		    .setSubtitle(
			    caller,
			    CreationDelegate.createTitle(caller, caller
				    .getIntent().getExtras(), new String[2]));
	    // The subtitle is rebuilt from the intent extras before the listing is refreshed.
	    caller.refreshPath(null);
	}
    }

    /**
     * Executé lorsque l'utilisateur clique sur retour.<br>
     * If subfolder, we go back to parent Folder else we go to navigation.
     * 
     * @param caller Activité appelante.
     */
    protected static void onBackPressed(final FileExplorerActivity caller) {
	if (caller.isSubFolder) {
	    // 规范化当前路径（去掉末尾的斜杠）
	    String pathGood;
	    // Trims a trailing "//" and then one "/", so "/a/b//" becomes "/a/b" and its parent is
	    // "/a". The trimmed path must still contain a slash, because lastIndexOf returning -1
	    // would make substring throw.
	    if (caller.currentPath.endsWith("//")) {
		pathGood = caller.currentPath.substring(0,
			caller.currentPath.length() - 2);
	    } else {
		pathGood = caller.currentPath;
	    }
	    if (pathGood.endsWith("/")) {
		pathGood = pathGood.substring(0, pathGood.length() - 1);
	    }

	    // For "/a/" the trimmed path is "/a" and lastIndexOf gives 0, so the parent is "" and
	    // navigation goes to "/".
	    String parentPath = pathGood.substring(0,
		    pathGood.lastIndexOf('/'));

	    // Restore the list position in the parent folder.
	    caller.currentListViewReposition = true;

	    OpNavigateDelegate.changePath(caller, parentPath + "/");
	} else {
	    // deselectionne la liste des elements
	    SelectionDelegate.deselectMultiple(caller);
	    caller.getIntent().removeExtra(Intent.EXTRA_STREAM);
	    caller.finish();
	}

    };

    /**
     * Executé lorsque l'utilisateur clique sur une action dans la listView.<br>
     * Manage documents Clique court.
     * 
     * @param caller
     * @param listView
     * @param view
     * @param position
     * @param id
     */
    protected static void onListItemClick(final FileExplorerActivity caller,
	    final ListView listView, final View view, final int position,
	    final long id) {

	// Clicks are ignored while the adapter is missing or empty, or while the task is waiting.
	if (caller.activityTask.adapter == null
		|| caller.activityTask.adapter.isEmpty()
		|| caller.activityTask.isWaiting) {
	    return;
	}

	if (caller.currentItems.getFileItem().size() <= 0) {
	    return;
	}

	final int fileType = caller.currentItems.getFileItem().get(position)
		.getMimeType();
	caller.currentElement = position;
	caller.currentMime = fileType;

	// Status 7 is tested first, so it wins over every other case. A folder with status 2 matches
	// no branch, so clicking it does nothing.
	if (caller.currentItems.getFileItem().get(position).getStatus() == 7) {
	    // Statut 7 : on ne fait rien.
	} else if (caller.currentItems.getFileItem().get(position).getStatus() == 2
		&& !caller.currentItems.getFileItem().get(position).isDir()) {
	    // Si le fichier est en cours d'attente de transfert : on propose de
	    // supprimer l'attente
	    OpUploadDelegate.cancelUpload(caller, caller.currentItems
		    .getFileItem().get(position));
	} else if (caller.currentItems.getFileItem().get(position).isDir()
		&& caller.currentItems.getFileItem().get(position).getStatus() != 2) {
	    // 文件夹 并且 不是等待传输的状态
	    // Mémorisation de la position scroll Top.
	    caller.currentListViewIndex = caller.getListView()
		    .getFirstVisiblePosition();
	    // getChildAt(0) is null when no rows are laid out, and the top offset then falls back to
	    // 0.
	    View cv = caller.getListView().getChildAt(0);
	    caller.currentListViewTop = (cv == null) ? 0 : cv.getTop();

	    OpNavigateDelegate.changePath(caller, caller.currentItems
		    .getFileItem().get(position).getFullPath());
	} else if (!caller.currentItems.getFileItem().get(position).isDir()) {

	    // currentElement was just set to position, so this is the clicked item.
	    final FileItem currentFile = caller.currentItems.getFileItem().get(
		    caller.currentElement);

	    // The check is strictly below 20971520 bytes (20 x 1024 x 1024). It must match the filter
	    // in startImageViewer so that the clicked image is in the viewer list.
	    if (currentFile.getMimeType() == 1
		    && currentFile.getSize() < MAX_IMAGE_SIZE) {
		startImageViewer(caller, currentFile);
	    } else {
		OpDownloadDelegate.downloadFile(caller, currentFile.getName(),
			currentFile.getMimeType(), currentFile.getSize());
	    }

	}
    }

    /**
     * Executé lorsque l'utilisateur fait un appui long sur un élément de la
     * listView.
     * 
     * Manage documents Clique Long.
     * 
     * 长按
     */
    protected static boolean onListItemLongClick(
	    final FileExplorerActivity caller, final ListView listView,
	    final View view, final int position, final long id) {

	// Returns true on every path, including ignored items, so the long press always counts as
	// handled.
	if (caller.currentItems.getFileItem() == null
		|| caller.currentItems.getFileItem().size() <= 0
		|| caller.currentItems.getFileItem().size() < position
		|| caller.currentItems.getFileItem().get(position).getStatus() == 2
		|| caller.currentItems.getFileItem().get(position).getStatus() == 7) {
	    return true;
	}
	final int fileType = caller.currentItems.getFileItem().get(position)
		.getMimeType();
	if (caller.currentItems.getFileItem().get(position).isDir()) {
	    // 文件夹选择时执行的操作
	    caller.currentElement = position;
	    // For a folder, only currentElement is updated and currentMime keeps its previous value.
	    caller.dirGrid.show(view);
	} else {
	    // 文件：选中该元素
	    caller.currentElement = position;
	    caller.currentMime = fileType;
	    SelectionDelegate.selectElement(caller);
	}

	return true;
    }

    /**
     * 表格选项 决定那一项被吧点击 从0开始.<br>
     * Executé lorsque l'utilisateur clique sur un élément de menu.
     * 
     * @param caller
     * @param item
     * @param position
     */
    public static void onMenuActionClicked(final FileExplorerActivity caller,
	    final QuickActionWidget widget, final int position) {

	// 取消已选
	SelectionDelegate.deselectMultiple(caller);

	// Zero-based menu index. Any selection is cleared first, and unknown indexes do nothing.
	switch (position) {
	case 0:
	    caller.displayHelp();
	    break;
	case 1:
	    // Menu paramètres clicked
	    caller.parameters();
	    break;
	case 2:
	    caller.upgrade();
	    break;
	default:
	    break;
	}

    };

    /**
     * QuickMenu clicked.<br>
     * Executé lorsque l'utilisateur clique sur un élément du menu QuickAction
     * 快速操作 菜单选中 传入Item对象 与 操作类型
     * 
     * @param caller Activité appelante.
     * @param item Item du menu QuickAction cliqué.
     * @param position Index de l'action cliquée.
     */
    protected static void onQuickActionClicked(final FileExplorerActivity caller,
	    final QuickActionWidget widget, final int position) {

	// 取消"已选"的模式
	SelectionDelegate.deselectMultiple(caller);

	// Relies on currentElement from an earlier click. Here position is the action index, not a
	// list index.
	final FileItem currentFile = caller.currentItems.getFileItem().get(
		caller.currentElement);

	caller.currentFile = currentFile.getName();
	caller.currentMime = currentFile.getMimeType();
	// 根据是否是目录 做不同事情
	if (currentFile.isDir()) {
	    clickActionDir(caller, position, currentFile);
	} else {
	    clickActionFile(caller, position, currentFile);
	}
    }

    /**
     * Ouvre la visionneuse d'images sur les images de la liste courante.
     * 
     * @param caller Activité appelante.
     * @param fileToDL Element du fichier cliqué
     */
    private static void startImageViewer(final FileExplorerActivity caller,
	    final FileItem fileToDL) {
	final Intent intent = new Intent(caller, ImageViewerActivity.class);

	/**
	 * 文件项目 name size mime.
	 */
	final List<String> filesItemsName = new ArrayList<String>();
	// The three lists are filled together and stay index-aligned. Sizes and mime types are stored
	// as strings.
	final List<String> filesItemsSize = new ArrayList<String>();
	final List<String> filesItemsMime = new ArrayList<String>();
	// 文件索引index 在新图片查看器浏览时使用
	int fileIndex = 0;
	/**
	 * 识别需要预览的图片列表
	 */
	for (final FileItem item : caller.currentItems.getFileItem()) {
	    // fileIndex counts only images that pass the filter. For [doc, img, clicked img] the index
	    // is 1, not 2.
	    if (item.getMimeType() == 1
		    && item.getSize() < EventUIDelegate.MAX_IMAGE_SIZE) {
		// 将合规的图片加入列表
		filesItemsName.add(item.getFullPath());
		filesItemsSize.add(Long.toString(item.getSize()));
		filesItemsMime.add(Integer.toString(item.getMimeType()));
		// The comparison is by reference, so only the exact clicked item sets the index.
		if (item == fileToDL) {
		    // 当前遍历的是当前点击的
		    FilesParameterSingleton.getInstance().setFileIndex(fileIndex);
		}

		fileIndex++;
	    }
	}

	// 加入数据单例 列表
	FilesParameterSingleton.getInstance().setFilesItemsMime(filesItemsMime);
	// 文件项目大小 列表
	FilesParameterSingleton.getInstance().setFilesItemsSize(filesItemsSize);
	// 文件项目名称 列表
	FilesParameterSingleton.getInstance().setFilesItemsName(filesItemsName);

	// The singleton is filled before the viewer is started.
	caller.startActivity(intent);

    }

}
