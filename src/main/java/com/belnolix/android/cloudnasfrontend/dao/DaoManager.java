package com.belnolix.android.cloudnasfrontend.dao;

import android.content.Context;

import com.google.inject.Inject;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.Property;
import com.belnolix.android.cloudnasfrontend.utils.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 
 * The Dao manager interface
 * 
 */
public interface DaoManager {

	/**
	 * Error codes shared by every implementation of this interface. Each value is a separate bit
	 * (0x1 and 0x2), so a single int can carry both through bitwise OR, and each can be tested
	 * with AND. Keep any further code distinct from these bits. Otherwise a combined value becomes
	 * ambiguous. For example, a new code of 0x3 could not be told apart from both existing flags
	 * set together.
	 */
	public static final int WEBDAV_GENERIC_ERROR = 0x00000001;
	/**
	 * Out-of-memory is kept apart from the generic error so callers can react to it differently.
	 */
	public static final int WEBDAV_OUTOFMEM_ERROR = 0x00000002;

	/**
	 * Cet initialize Cette fonction initialise le manager.
	 * 
	 * @param context
	 */
	public void initialize(Context context);

	/**
	 * Cet setWebDavConnection Cette fonction set une connection à utiliser.
	 * 
	 * @param webDavConnection
	 */
	@Inject
	public void setWebDavConnection(DaoConnection webDavConnection);

	/**
	 * Cet getFileList Cette fonction va récupérer une liste d'objet a partir d'
	 * un chemin (avec ou sans cache)
	 * 
	 * @param path
	 * @param useCache
	 */
	public List<FileItem> getFileList(String path, boolean useCache) throws IOException;
    /**
     * Cet getFileListFlat Cette fonction va récupérer une liste d'objet a partir d'
     * un chemin
     * (pour générer la liste des sources à ajouter)
     *
     * @param path
     */
    List<FileItem> getFileListFlat(String path);

	/**
	 * Cette fonction récupere la liste des médias pour une path donnée
	 *
	 * @param path
	 * @param useCache
	 * @return
	 */
	public List<FileItem> getMediaList(String path, boolean useCache) throws IOException;

	/**
	 * Cet createFolder Cette fonction va créer un dossier dans le chemin
	 * transmis
	 * 
	 * @param path
	 */
	public void createFolder(String path) throws IOException;

	/**
	 * Cet downloadFile Cette fonction va télécharger un fichier à partir du
	 * chemin
	 * 
	 * @param c
	 * @param path
	 */
	public HttpGetResponse downloadFile(final Context c, String path);

	/**
	 * Cet rename Cette fonction permet de renommer un fichier
	 * 
	 * @param source
	 * @param destination
	 */
	public void rename(String source, String destination) throws RackSpaceException;

	/**
	 * Cet copy Cette fonction va copier un chemin vers une autre
	 * 
	 * @param source
	 * @param destination
	 */
	public void copy(String source, String destination) throws RackSpaceException;

	/**
	 * Cet deleteFolder Cette fonction va supprimer un un dossier s'il existe
	 * 
	 * @param path
	 */
	public void deleteFolder(String path) throws RackSpaceException;

	/**
	 * Cet deleteFile Cette fonction va supprimer un un fichier s'il existe
	 * 
	 * @param path
	 */
	public void deleteFile(String path) throws IOException;

	/**
	 * Cet invalidateCache Cette fonction permet d'invalider le cache s'il
	 * existe
	 * 
	 * @param path
	 */
	public void invalidateCache(String path);

	/**
	 * Cet uploadFile Cette fonction permet d'upload un fichier en fonction de
	 * son chemin ou de son emplacement
	 * 
	 * @param container
	 * @param path
	 * @param data
	 */
	@SuppressWarnings("UnusedDeclaration")
	@Deprecated
	public void uploadFile(String container, String path, InputStream data);
	/**
	 * chunk file
	 * @param container container name
	 * @param rootPath upload directory
	 * @param file file to upload.
	 * @param outputFile output sgo file with meta data.
	 * @param progressListener has to be notified from out side when progress change.
	 */
	public void uploadFile(String container, String rootPath, File file, String outputFile, ProgressListener progressListener, boolean segmentation) throws IOException;

	/**
	 * Cet createContainer Cette fonction va permettre de créer un container
	 * 
	 * @param containerName
	 * @param myProperties
	 * 
	 * 
	 */
	public void createContainer(String containerName, List<Property> myProperties) throws RackSpaceException;

	/**
	 * Cet addMeta Cette fonction permet d'ajouter des meta à un chemin
	 * 
	 * @param path
	 * 
	 * @param metaToUpload
	 * 
	 */
	public void addMeta(String path, Property metaToUpload);

	/**
	 * Cette fonction permet de savoir si un fichier est disponible ou non sur
	 * l'appareil
	 * 
	 * @param nameFile
	 * @return
	 */
	boolean isFileAvailable(String nameFile);

}
