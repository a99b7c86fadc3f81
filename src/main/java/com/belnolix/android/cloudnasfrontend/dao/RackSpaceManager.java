/*
 * Gives the file browser access to an object store account: it turns containers and objects into
 * FileItem listings and runs copy, rename, delete, folder creation, download and upload through
 * the RackSpace client. Listings flow from getFileList into preCacheUri. That method works out how
 * deep a URI is, fetches container or prefix listings as JSON and files each entry under its
 * parent path in a static FileItemListCache. setWebDavConnection and then initialize must run
 * before any other call, because initialize builds the cache and the client from the connection.
 * Changing operations first drop the affected listing from the cache, and failures are logged and
 * rethrown as RackSpaceException.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.crashreport.ErrorReporter;
import com.belnolix.android.cloudnasfrontend.cache.FileItemListCache;
import com.belnolix.android.cloudnasfrontend.exceptions.DaoException;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.pojo.FileListItem;
import com.belnolix.android.cloudnasfrontend.pojo.Property;
import com.belnolix.android.cloudnasfrontend.pojo.RackSpaceContainer;
import com.belnolix.android.cloudnasfrontend.pojo.RackSpaceItemMapper;
import com.belnolix.android.cloudnasfrontend.pojo.RackSpaceObject;
import com.belnolix.android.cloudnasfrontend.utils.CountingFileEntity;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.ProgressListener;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;

@Singleton
public class RackSpaceManager implements DaoManager {
	/**
	 * Static, so all instances read and clear the same listings; it is null until initialize runs,
	 * and each initialize replaces it with an empty cache. Keys are paths without a trailing
	 * slash; values hold the entries directly under that path.
	 */
	static private FileItemListCache cache;

	/**
	 * Injected through setWebDavConnection; supplies the password to initialize and the login and
	 * home values sent to the error reporter, and receives the container name chosen by
	 * checkTopContainer.
	 */
	private DaoConnection webDavConnection;
	/**
	 * Created by initialize; every network call in this class goes through it.
	 */
	private RackSpace rackspace;
	/**
	 * Capacity handed to the FileItemListCache constructor in initialize.
	 */
	public static final int MAX_CACHE = 2000;
	/**
	 * When a container's HEAD object count is above this, processFilesContainer asks for a
	 * delimited listing, which returns one level instead of every object.
	 */
	public static final int MAX_ANSWERS = 2000;
	/**
	 * At the account root, only the container with this name has its contents fetched and is added
	 * to the root listing.
	 */
	public static final String DEFAULT_CONTAINER = "default";

	/**
	 * Appends a container entry to the cached root listing, giving it the root path as container
	 * so the mapped FileItem sits directly under the root. If the root has no cached listing
	 * nothing is added; preCacheUri puts an empty root listing just before calling this.
	 */
	private void addContainerToCache(final String container, final RackSpaceContainer baseContainer) {
		final FileListItem itemList = cache.get(container);
		final RackSpaceObject fileObject = baseContainer.toObject();
		fileObject.setContainer(container);
		if (itemList !=null && itemList.getFileItem() !=null) {
			itemList.getFileItem().add(RackSpaceItemMapper.map(fileObject));			
		}
	}

	/**
	 * When a listing holds exactly one entry and that entry is a container, the user is taken
	 * straight inside it. The connection's container is set to its name, and the cached listing at
	 * path + "/" + name replaces the one-entry list if it exists. Example: the root lists only
	 * "default", so the result becomes the cached contents of root + "/default". Null, empty or
	 * longer lists are returned unchanged.
	 */
	private List<FileItem> checkTopContainer(final List<FileItem> files, final String container) {
		List<FileItem>  result = files;
		if ((files !=null) && !files.isEmpty() && (files.size()==1) && files.get(0).isContainer()) {
			webDavConnection.setContainer(files.get(0).getName());
			final FileListItem item =  cache.get(container+"/"+result.get(0).getName());
			if (item!=null) {
				result = item.getFileItem();
			}
		}
		return result;
	}
	@Override
	public void copy(final String source, final String destination) throws RackSpaceException {

		try {
			// Records user, home URI, operation and target in the error reporter before the call,
			// so an exception reported later carries this context; the other public operations
			// repeat this pattern.
			ErrorReporter.getInstance().putCustomData("Ovh.UserLogin",webDavConnection.getEmail());
			ErrorReporter.getInstance().putCustomData("Ovh.UserHome",webDavConnection.getDefaultUri());
			ErrorReporter.getInstance().putCustomData("Ovh.UserOperation", "copy");
			ErrorReporter.getInstance().putCustomData("Ovh.UserUri", (source  +" ->"+destination));
			// Only the listing holding the destination is dropped, so the next browse of that
			// folder fetches it again.
			this.invalidateCache(destination);
			rackspace.copy(source,destination);
		} catch (final IOException e) {
			ErrorReporter.getInstance().reportException(e);
			Log.e("solveLia", "IO Exception in rackspace comm",e);
			throw new RackSpaceException("IO Exception in Server FileStorage Communication",e);
		} catch (final RuntimeException e) {
			ErrorReporter.getInstance().reportException(e);
			Log.e("solveLia", "Server FileStorage Copy Error",e);
			// Runtime failures are reported and then replaced by a RackSpaceException without the
			// cause, while the IOException branch keeps the cause.
			throw new RackSpaceException("Server FileStorage Copy Error");
		}
	}

	@Override
	@SneakyThrows
	public void createContainer(final String containerPath, final List<Property> properties) {
		try {
			ErrorReporter.getInstance().putCustomData("Ovh.UserLogin",webDavConnection.getEmail());
			ErrorReporter.getInstance().putCustomData("Ovh.UserHome",webDavConnection.getDefaultUri());
			ErrorReporter.getInstance().putCustomData("Ovh.UserOperation", "createFolder");
			ErrorReporter.getInstance().putCustomData("Ovh.UserUri", containerPath);
			// Stripping and then appending one slash makes "photos" and "photos/" both go out as
			// "photos/".
			final String container= StringUtils.stripLastSlash(containerPath);
			rackspace.createContainer(container +"/",properties);
		} catch (final IOException e) {
			Log.e("solveLia", "HTTP Exception in rackspace comm",e);
			throw new RackSpaceException("HTTP Exception in Server FileStorage Communication",e);
		} catch (final RuntimeException e) {
			ErrorReporter.getInstance().reportException(e);
			Log.e("solveLia", "Server FileStorage CreateFolder Error",e);
			throw new RackSpaceException("Server FileStorage createFolder Error");
		}
	}

	@Override
	public void createFolder(final String Path) throws RackSpaceException {

		try {
			ErrorReporter.getInstance().putCustomData("Ovh.UserLogin",webDavConnection.getEmail());
			ErrorReporter.getInstance().putCustomData("Ovh.UserHome",webDavConnection.getDefaultUri());
			ErrorReporter.getInstance().putCustomData("Ovh.UserOperation", "createFolder");
			ErrorReporter.getInstance().putCustomData("Ovh.UserUri", Path);
			// Without the trailing slash, invalidateCache drops the new folder's parent:
			// ".../photos/new/" becomes ".../photos/new", and ".../photos" is removed from the
			// cache.
			final String subPathUri= StringUtils.stripLastSlash(Path);
			this.invalidateCache(subPathUri);
			Log.d("solveLia", "createFolder("+subPathUri+")");
			rackspace.createDirectory(subPathUri);
		} catch (final IOException e) {
			Log.e("solveLia", "HTTP Exception in rackspace comm",e);
			throw new RackSpaceException("HTTP Exception in Server FileStorage Communication",e);
		} catch (final RuntimeException e) {
			ErrorReporter.getInstance().reportException(e);
			Log.e("solveLia", "Server FileStorage CreateFolder Error",e);
			throw new RackSpaceException("Server FileStorage createFolder Error");
		}
	}

	@Override
	@SneakyThrows
	public void deleteFile(final String fileUri) {
		try {
			ErrorReporter.getInstance().putCustomData("Ovh.UserLogin",webDavConnection.getEmail());
			ErrorReporter.getInstance().putCustomData("Ovh.UserHome",webDavConnection.getDefaultUri());
			ErrorReporter.getInstance().putCustomData("Ovh.UserOperation", "deleteFile");
			ErrorReporter.getInstance().putCustomData("Ovh.UserUri", fileUri);
			// Drops the parent listing before the delete is sent.
			this.invalidateCache(fileUri);		
			rackspace.delete(fileUri);
		} catch (final DaoException e) {
			Log.e("solveLia", "IO Exception in server communication",e);
			// The status code carried by the DaoException is copied onto the new exception, so
			// callers can still tell server answers apart.
			throw new RackSpaceException("IO Exception in Server Communication",e.getStatusCode(),e);		
		} catch (final IOException e) {			
			Log.e("solveLia", "IO Exception in rackspace comm",e);
			throw new RackSpaceException("IO Exception in Server FileStorage Communication",e);
		} catch (final RuntimeException e) {
			ErrorReporter.getInstance().reportException(e);
			Log.e("solveLia", "Server FileStorage DeleteFile Error",e);
			throw new RackSpaceException("Server FileStorage DeleteFile Error");
		}			
	}

	@Override
	public void deleteFolder(final String fileUri) throws RackSpaceException {
		try {
			ErrorReporter.getInstance().putCustomData("Ovh.UserLogin",webDavConnection.getEmail());
			ErrorReporter.getInstance().putCustomData("Ovh.UserHome",webDavConnection.getDefaultUri());
			ErrorReporter.getInstance().putCustomData("Ovh.UserOperation", "deleteFolder");
			ErrorReporter.getInstance().putCustomData("Ovh.UserUri", fileUri);
			this.invalidateCache(fileUri);
			// Folder deletes go out with one trailing slash: ".../photos" is sent as
			// ".../photos/", and a path already ending in "/" is sent as is.
			if (fileUri!=null && fileUri.endsWith("/")) {
				rackspace.delete(fileUri);
			} else if (fileUri!=null) {
				rackspace.delete(fileUri+"/");
			}
		} catch (final IOException e) {
			Log.e("solveLia", "IO Exception in Server FileStorage Communication",e);
			throw new RackSpaceException("IO Exception in rackspace comm",e);
		} catch (final RuntimeException e) {
			ErrorReporter.getInstance().reportException(e);
			Log.e("solveLia", "Server FileStorage DeleteFolder Error",e);
			throw new RackSpaceException("Server FileStorage DeleteFolder Error");
		}
	}

	@Override
	@SneakyThrows
	public HttpGetResponse downloadFile(final Context context, final String dataUri) {
		try {						
			Log.d("solveLia", "Downloading file at "+dataUri);
			ErrorReporter.getInstance().putCustomData("Ovh.UserLogin",webDavConnection.getEmail());
			ErrorReporter.getInstance().putCustomData("Ovh.UserHome",webDavConnection.getDefaultUri());
			ErrorReporter.getInstance().putCustomData("Ovh.UserOperation", "downloadFile");
			ErrorReporter.getInstance().putCustomData("Ovh.UserUri", dataUri);
			// The cache is neither read nor changed; the caller receives the client's response
			// directly.
			return rackspace.get(dataUri);
		} catch (final DaoException e) {
			Log.e("solveLia", "IO Exception in server communication",e);
			throw new RackSpaceException("IO Exception in Server Communication",e.getStatusCode(),e);		
		} catch (final IOException e) {
			Log.e("solveLia", "IO Exception in Server FileStorage Communication",e);
			throw new RackSpaceException("IO Exception in Server FileStorage Communication",e);
		} catch (final Exception e) {
			Log.e("solveLia", "IO Exception in Server FileStorage Communication",e);
			// Any other failure becomes a RackSpaceException without its cause.
			throw new RackSpaceException("Unknown Exception in Server FileStorage Communication");
		}
	}

	@SneakyThrows
	public ResponseMetadata getContainerHead(final String containerPath) {
		try {
			// preCacheUri reads the container object count from this metadata to choose between a
			// full and a delimited listing.
			return rackspace.head(containerPath);
		} catch (final DaoException e) {
			Log.e("solveLia", "IO Exception in server communication",e);
			throw new RackSpaceException("IO Exception in Server Communication",e.getStatusCode(),e);		
		} catch (final IOException e) {			
			Log.e("solveLia", "IO Exception in server communication",e);
			throw new RackSpaceException("IO Exception in Server Communication",e);
		}
		catch (final RuntimeException e) {
			ErrorReporter.getInstance().reportException(e);
			Log.e("solveLia", "WebDav getFileList Error",e);
			throw new RackSpaceException("Server FileList Error");
		}
	}

	@SneakyThrows
	public List<RackSpaceContainer> getContainers(final String rootUri) throws RackSpaceException {

		HttpGetResponse response;

		try {
			// The body is parsed as a JSON array of containers only when the metadata reports at
			// least one container and a body stream exists.
			response = rackspace.get(rootUri);
			if ((response !=null) && (response.getMetaData() !=null) && (response.getMetaData().getAccountContainerCount() >0) && (response.getInputStream()!=null)) {
				// new String(byte[]) decodes with the platform default charset.
				final String json = new String(InternalFileUtils.getBytesFromFile(response.getInputStream()));
				final ObjectMapper objectMapper = new ObjectMapper();
				return objectMapper.readValue(json, new  TypeReference<List<RackSpaceContainer>>(){});
			}
		} catch (final DaoException e) {
			Log.e("solveLia", "IO Exception in server communication",e);
			throw new RackSpaceException("IO Exception in Server Communication",e.getStatusCode(),e);		
		} catch (final IOException e) {
			Log.e("solveLia", "IO Exception in server communication",e);
			throw new RackSpaceException("IO Exception in Server Communication",e);
		}
		catch (final RuntimeException e) {
			ErrorReporter.getInstance().reportException(e);
			Log.e("solveLia", "WebDav getFileList Error",e);
			throw new RackSpaceException("Server FileList Error");
		}
		// Reached when the response is null, has no metadata, reports zero containers or has no
		// stream, so an empty account ends in this exception rather than an empty list.
		throw new RackSpaceException("Error getting Containers");
	}
	/**
	 * Classifies a URI by what follows the account root, which ends at the slash nthOccurrence
	 * reports for 4. A slash is appended first so that a URI stopping at the root still has that
	 * slash.
	 */
	private static int getRackSpaceUriLevel(final String container) {

		// 0 for the account root, 1 for a container,
		// 2 for a path inside a container, -1 for an invalid uri

		int level = -1; // Error
		final String finalContainer = container + "/" ;
		// A result of 0 or less, as for a URI with too few slashes, leaves the level at -1, which
		// preCacheUri ignores.
		final int indexOfRoot = StringUtils.nthOccurrence(finalContainer,'/', 4);

		// Check hoping we have a valid path
		if (indexOfRoot > 0) {
			final String subDirUri = finalContainer.substring(indexOfRoot+1);
			// We have an empty subdirectory it's the root !
			if (subDirUri.trim().length()==0) {
				level = 0;
			}  else {
				// split drops trailing empty strings, so the appended slash adds no element:
				// "default/" gives one element and level 1, "default/photos/" gives two and level
				// 2.
				final String splitted[] = subDirUri.split("/");			
				// More than one element: a path inside the container
				if (splitted.length>1)
					level = 2;
				else
					level = 1;
			}
		}
		return level;
	}

	/**
	 * Synchronized so that one listing's clear-and-refill of the static cache in preCacheUri does
	 * not interleave with another's.
	 */
	@Override
	@SneakyThrows
	public synchronized List<FileItem> getFileList(final String pathUri, boolean forceRefresh) {
		Log.d("solveLia", "getFileList("+pathUri+ " , "+forceRefresh+")");
		List<FileItem> result = null;
		try {
			final String path = StringUtils.stripLastSlash(pathUri);
			ErrorReporter.getInstance().putCustomData("Ovh.UserLogin",webDavConnection.getEmail());
			ErrorReporter.getInstance().putCustomData("Ovh.UserHome",webDavConnection.getDefaultUri());
			ErrorReporter.getInstance().putCustomData("Ovh.UserOperation", "getFileList");
			ErrorReporter.getInstance().putCustomData("Ovh.UserUri", path);
			FileListItem  fileListItem = null;
			// forceRefresh skips only this read; the refill below still stores the fresh listings
			// in the cache.
			if (!forceRefresh) {
				fileListItem= cache.get(path);
			}
			if (fileListItem!=null) {
				result = fileListItem.getFileItem();
			}  else {
				// Not in cache 
				// We must walk the RackSpace Uri's to find something
				this.preCacheUri(path);
				// The list is read back from the cache that preCacheUri has just filled, so a path
				// that got no entry yields null.
				fileListItem= cache.get(path);
				if (fileListItem!=null && fileListItem.getFileItem()!=null) { 
					result = fileListItem.getFileItem();
				}
			}
			// Applied to cached and freshly fetched results alike.
			result = checkTopContainer(result,path);
		} catch (final DaoException e) {
			Log.e("solveLia", "IO Exception in server communication",e);
			throw new RackSpaceException("IO Exception in Server Communication",e.getStatusCode(),e);		
		} catch (final RackSpaceException e) {
			Log.e("solveLia", "Openstack error with server",e);
			// Exceptions already of this type, such as the one getContainers throws, pass through
			// unchanged after logging.
			throw e;
		} catch (final IOException e) {
			Log.e("solveLia", "IO Exception in server communication",e);
			throw new RackSpaceException("IO Exception in Server Communication",e);
		}
		catch (final RuntimeException  e) {
			ErrorReporter.getInstance().reportException(e);
			Log.e("solveLia", "WebDav getFileList Error",e);
			throw new RackSpaceException("Server FileList Error");
		} catch (final ParseException e) {
			ErrorReporter.getInstance().reportException(e);
			Log.e("solveLia", "WebDav FileNameParsing Error",e);
			throw new RackSpaceException("Server FileList Error");
		}
		return result;
	}

	@Override
	@SneakyThrows
	public List<FileItem> getFileListFlat(final String candidateUri) {
		Log.d("solveLia", "getFileListFlat("+candidateUri+" )");
		List<FileItem> result = null;
		try {
			final String path=StringUtils.stripLastSlash(candidateUri);
			ErrorReporter.getInstance().putCustomData("Ovh.UserLogin",webDavConnection.getEmail());
			ErrorReporter.getInstance().putCustomData("Ovh.UserHome",webDavConnection.getDefaultUri());
			ErrorReporter.getInstance().putCustomData("Ovh.UserOperation", "getFileListFlat");
			ErrorReporter.getInstance().putCustomData("Ovh.UserUri", path);
			// Splits at the slash nthOccurrence reports for 5, one segment past the root located
			// with 4 in getRackSpaceUriLevel, giving the container URL and the object path inside
			// it.
			final int indexPostContainer = StringUtils.nthOccurrence(path,'/', 5);
			final String container= path.substring(0,indexPostContainer);
			final String uri = path.substring(indexPostContainer+1);
			HttpGetResponse response;
			String url;		
			try {
				url = StringUtils.encode(uri, StringUtils.ALLOWED_WITHIN_PATH, "utf-8");
			} catch (final ParseException e) {
				// Weird encoding issue
				throw new IOException("URL Encoding issue "+uri);
			}
			// A prefix listing without a delimiter returns every object whose name starts with the
			// path, at any depth, so the result is flat. For example, ".../default/photos"
			// requests ".../default?prefix=photos/". The cache is neither read nor filled here.
			url= container+"?prefix="+url+"/";
			response = rackspace.get(url);	
			// A null response or missing metadata leaves the result null.
			if ((response !=null) && (response.getMetaData() !=null)) {
				result = this.readResponse(container, response);
			}
		} catch (final DaoException e) {
			Log.e("solveLia", "IO Exception in server communication",e);
			throw new RackSpaceException("IO Exception in Server Communication",e.getStatusCode(),e);		
		} catch (final IOException e) {
			Log.e("solveLia", "IO Exception in server communication",e);
			throw new RackSpaceException("IO Exception in Server Communication",e);
		}
		catch (final RuntimeException e) {
			ErrorReporter.getInstance().reportException(e);
			Log.e("solveLia", "WebDav getFileList Error",e);
			throw new RackSpaceException("Server FileList Error");
		}
		return result;
	
	}

	@Override
	public List<FileItem> getMediaList(String mediaArtist, boolean forceRefresh) {
		// Returns null for every argument.
		return null;
	}

	/**
	 * Must run after setWebDavConnection because it reads the connection. It discards any existing
	 * cache and builds the client from the connection password; the logs only show whether a
	 * password is set.
	 */
	@Override
	public void initialize(Context context) {
		Log.d("solveLia", "Initializing rackspace connection "+this);	
		Log.d("solveLia", "Initializing rackspace connection login "+webDavConnection.getUri());
		Log.d("solveLia", "Initializing rackspace connection password "+(webDavConnection.getPassword()!=null ? "****" : "null"));
		Log.d("solveLia", "Initializing rackspace connection url "+webDavConnection.getDefaultUri());
		cache = new FileItemListCache(MAX_CACHE);
		rackspace = RackSpaceFactory.begin(webDavConnection.getPassword());
	}
	
	/**
	 * Drops the cached listing keyed by the text before the last slash: ".../photos/a.jpg" removes
	 * ".../photos". A uri with no slash, or only one at index 0, changes nothing; with a trailing
	 * slash, the path itself is the key removed.
	 */
	@Override
	public void invalidateCache(final String uri) {
		final int lastSep = uri.lastIndexOf('/');
		if (lastSep>0) {
			final String parentUri = uri.substring(0, lastSep);
			cache.remove(parentUri);
		}
	}

	@Override
	@SneakyThrows
	public boolean isFileAvailable(String fileUri) {
		try {
			ErrorReporter.getInstance().putCustomData("Ovh.UserLogin",webDavConnection.getEmail());
			ErrorReporter.getInstance().putCustomData("Ovh.UserHome",webDavConnection.getDefaultUri());
			ErrorReporter.getInstance().putCustomData("Ovh.UserOperation", "isFileAvailable");
			ErrorReporter.getInstance().putCustomData("Ovh.UserUri", fileUri);			
			final String filePathUri= StringUtils.stripLastSlash(fileUri);
			// The trailing slash is removed before the existence check.
			return rackspace.exists(filePathUri);
		} catch (final DaoException e) {
			Log.e("solveLia", "IO Exception in server communication",e);
			throw new RackSpaceException("IO Exception in Server Communication",e.getStatusCode(),e);		
		} catch (final IOException e) {
			Log.e("solveLia", "IO Exception in Server FileStorage Communication",e);
			throw new RackSpaceException("IO Exception in Server FileStorage Communication",e);
		} catch (final Exception e) {
			Log.e("solveLia", "IO Exception in Server FileStorage Communication",e);
			throw new RackSpaceException("Unknown Exception in Server FileStorage Communication");
		}
	}

	public void modifyContainer(final String container, final List<Property> properties) {
		// Passed straight to the client, with no error reporter context, exception wrapping or
		// cache change.
		rackspace.modifyContainer(container,properties);
	}

	@Override
	public void rename(final String source, final String destination) throws RackSpaceException {

		try {
			ErrorReporter.getInstance().putCustomData("Ovh.UserLogin",webDavConnection.getEmail());
			ErrorReporter.getInstance().putCustomData("Ovh.UserHome",webDavConnection.getDefaultUri());
			ErrorReporter.getInstance().putCustomData("Ovh.UserOperation", "rename");
			ErrorReporter.getInstance().putCustomData("Ovh.UserUri", (source  +" ->"+destination));
			// As in copy, only the destination's listing is dropped before the move.
			this.invalidateCache(destination);
			rackspace.move(source,destination);
		} catch (final IOException e) {
			ErrorReporter.getInstance().reportException(e);
			Log.e("solveLia", "IO Exception in rackspace comm",e);
			throw new RackSpaceException("IO Exception in Server FileStorage Communication",e);
		} catch (final RuntimeException e) {
			ErrorReporter.getInstance().reportException(e);
			Log.e("solveLia", "Server FileStorage File Renaming Error",e);
			throw new RackSpaceException("Server FileStorage Renaming Error");
		}
	}

	/**
	 * Fills the cache for a path according to its level: the account root, a container, or a
	 * folder inside a container. Level -1 leaves the cache as it is.
	 */
	private void preCacheUri(final String path) throws IOException, ParseException  {
		// Clean last slash
		final String cleanPath=StringUtils.stripLastSlash(path);
		final int uriLevel = getRackSpaceUriLevel(cleanPath);
		switch (uriLevel) {
		case 0 : // Root : We have containers !
			// Invalidate cache and start fresh
			cache.clear();
			// An empty root list goes in first so addContainerToCache below has a list to append
			// to.
			cache.put(cleanPath, new FileListItem(),86400);

			final List<RackSpaceContainer> containerList = this.getContainers(cleanPath);
			// Containers with other names never appear in the root listing; when the default
			// container is the only entry, checkTopContainer then opens it directly.
			for (final RackSpaceContainer container : containerList) {
				if (DEFAULT_CONTAINER.equals(container.getName())) {
					// Its HEAD object count decides between a full and a delimited listing of the
					// container.
					final ResponseMetadata containerMetadata = this.getContainerHead(cleanPath+"/"+DEFAULT_CONTAINER);
					this.processFilesContainer(cleanPath+"/"+DEFAULT_CONTAINER, containerMetadata.getContainerObjectCount(),null);
					this.addContainerToCache(cleanPath, container);					
				}
			}	
			break;
		case 1 : // Get all files under the container and prepare cache :
			final ResponseMetadata metadata = this.getContainerHead(cleanPath);
			this.processFilesContainer(cleanPath, metadata.getContainerObjectCount(),null);
			break;
		case 2 : // This step will jump to the subfolder and bypass Recursive Level == 1
			this.processFilesSubFolder(cleanPath);
			break;
		default:
			break;
		}
		cache.display();
	}

	/**
	 * Lists one container, or one folder of it when prefix is set, and passes the parsed objects
	 * to putResultsInCache. For example, size 5000 gives container + "?delimiter=/" and size 120
	 * gives the bare URL with a full listing. A prefix "photos" gives container +
	 * "?delimiter=/&prefix=photos/" whatever the size, so processFilesSubFolder passes -1.
	 */
	private void processFilesContainer(final String container, final int size, final String prefix) throws IOException {	
		String url = container;
		boolean delimiter = false;
		if (size > MAX_ANSWERS) {
			url += "?delimiter=/";
			delimiter = true;
		}
		if (prefix!=null) {
			String encodedPrefix; 
			try {
				encodedPrefix = StringUtils.encode(prefix, StringUtils.ALLOWED_WITHIN_PATH, "utf-8");
			} catch (final ParseException e) {
				// Weird encoding issue
				throw new IOException("URL Encoding issue "+url);
			}
			// The listed path gets an empty list before the request, so a container or folder with
			// no objects still has a cached, empty listing instead of none.
			url = container + "?delimiter=/&prefix="+encodedPrefix+"/";
			// We must add an empty list
			cache.put(container+"/"+prefix, new FileListItem(),86400);
			// Prefix listings are always delimited, so putResultsInCache receives true here.
			delimiter = true;
		} else {
			// We must add an empty list
			cache.put(container, new FileListItem(),86400);
		}
		final HttpGetResponse response = rackspace.get(url);
		if ((response !=null) && (response.getMetaData() != null)) {
			try {
				StringUtils.urlSplitEncode(container);
			} catch (final ParseException e) {
				// Weird encoding issue
				throw new IOException("URL Encoding issue "+url);
			}
			final ObjectMapper objectMapper = new ObjectMapper();
			// The JSON array is read straight from the response stream, and each object is tagged
			// with the container URL before mapping.
			final List<RackSpaceObject> fileList = objectMapper.reader(new TypeReference<List<RackSpaceObject>>(){}).readValue(response.getInputStream());
			for (final RackSpaceObject file : fileList) {
				file.setContainer(container);
				file.setName(file.getName());
				Log.d("solveLia","processFilesContainer = "+file.getName() +" -- "+file.getLastModified());
			}
			this.putResultsInCache(fileList, delimiter);
		} 
	}

	/**
	 * Splits at the same slash as getFileListFlat: ".../default/photos/trips" lists ".../default"
	 * with the prefix "photos/trips".
	 */
	private void processFilesSubFolder(final String path) throws IOException {
		final int indexPostContainer = StringUtils.nthOccurrence(path,'/', 5);
		final String container= path.substring(0,indexPostContainer);
		final String uri = path.substring(indexPostContainer+1);				
		this.processFilesContainer(container,-1,uri);

	}

	/**
	 * Maps listed objects to FileItems and appends each one to the cached list of its parent path,
	 * creating that list when absent. calculatSubfolders is true for delimited listings.
	 */
	private void putResultsInCache(final List<RackSpaceObject> fileList, boolean calculatSubfolders) {
		String oldName = null;
		for (int i=0; i < fileList.size(); i++) {
			final RackSpaceObject file = fileList.get(i);
			// We have a directory it's not normal behaviour in rackspace, it's because of our delimiter param
			if ((file.getSubdir()!=null) && (file.getName()==null)){
				// A delimited subdir such as "photos/trips/" becomes a directory entry named
				// "photos/trips" with a fixed size of 128 bytes.
				file.setName(StringUtils.stripLastSlash(file.getSubdir()));
				file.setContentType("application/directory");
				file.setBytes(128L);
			}
			// Entries without a name, or with the same name as the entry just before, are skipped;
			// only consecutive repeats are caught this way.
			if (file.getName() !=null && !file.getName().equals(oldName)) {
				final FileItem item = RackSpaceItemMapper.map(file);				
				// Items the mapper gives mime type -1, or a blank name, are left out.
				if (item.getMimeType() != -1 && !"".equals(item.getName().trim())) {
					final String fullPath = item.getFullPath();
					// The parent key is fullPath up to its last slash: ".../default/photos/a.jpg"
					// goes under ".../default/photos".
					final String parentPath = fullPath.substring(0, fullPath.lastIndexOf('/'));
					// In a full listing, each folder gets its own empty list, so browsing into it
					// is served from the cache. In a delimited listing, folders stay uncached, and
					// opening one makes getFileList issue a prefix listing for it.
					if (!calculatSubfolders && item.isDir()) {
						Log.d("solveLia","Adding to cache = "+item.getFullPath());
						cache.put(item.getFullPath(), new FileListItem(),86400);
					}
					final FileListItem result = cache.get(parentPath);
					if (result==null) {
						final FileListItem itemList = new FileListItem();								
						itemList.getFileItem().add(item);
						cache.put(parentPath,itemList,86400);
					} else {
						// contains keeps an item already in the parent list from being added a
						// second time.
						if (!result.contains(item)) {
							result.getFileItem().add(item);
						}
					}				
				}
			}
			oldName = file.getName(); 
		}
	}

	/**
	 * Reads the response into a list of container contents
	 * @param container Container name
	 * @param response Result metadata and data
	 * @return List of items in the container
	 * @throws IOException
	 * @throws JsonParseException
	 * @throws JsonMappingException
	 */
	private List<FileItem> readResponse(final String container, final HttpGetResponse response) throws IOException {
		String containerUrl;		
		try {
			// The container URL and each object name go through the encoding helpers before
			// mapping, unlike the cached listings built by processFilesContainer.
			containerUrl = StringUtils.urlSplitEncode(container);
		} catch (final ParseException e) {
			// Weird encoding issue
			throw new IOException("URL Encoding issue "+container);
		}
		final ObjectMapper objectMapper = new ObjectMapper();
		List<RackSpaceObject> fileList;
		List<FileItem> result = null;
		fileList= objectMapper.reader(new TypeReference<List<RackSpaceObject>>(){}).readValue(response.getInputStream());
		// An empty or absent array gives null rather than an empty list.
		if (fileList!=null && !fileList.isEmpty()) {
			result = new ArrayList<FileItem>();
			for (final RackSpaceObject file : fileList) {
				try {
					file.setContainer(containerUrl);
					file.setName(StringUtils.fileSplitEncode(file.getName()));
					result.add(RackSpaceItemMapper.map(file));
				} catch (final ParseException e) {
					// Weird encoding issue
					throw new IOException("URL Encoding issue "+container);
				}
			}	
		}
		return result;
	}
	@Override
	public void addMeta(final String contentUri, final Property metaItem) {
			// Sends one property as a single-element list to the client's patch call, with no
			// cache change or exception wrapping.
			final List<Property> metaData = new ArrayList<Property>();
			metaData.add(metaItem);
			rackspace.patch(contentUri,metaData);
	}

	@Override
	@Inject
	public void setWebDavConnection(final DaoConnection webDavConnection) {
		this.webDavConnection = webDavConnection;
	}
	/**
	 * Splits a plain upload in two steps: the constructor builds the PUT on the caller's thread,
	 * and run executes it on the upload thread. An exception from either step is kept in
	 * retention, and upload reads it through hasError after the thread stops.
	 */
	private class UploadThreadRunnable implements Runnable {
		private final String contentType;
		private final CountingFileEntity entity;
		private final String destPath;
		/**
		 * Stays null if building the request failed; abort then does nothing.
		 */
		private HttpPut result =null;
		/**
		 * Written on the upload thread and read by the caller only after isAlive reports false.
		 * The end of a thread happens-before that observation, so the caller sees the write.
		 */
		private Exception retention = null;

		public UploadThreadRunnable(final String destPath, final CountingFileEntity entity , final String contentType) { 
			this.destPath = destPath;
			this.entity = entity;
			this.contentType = contentType;
			Log.d("solveLia","Upload file started destPath = "+this.destPath);
			Log.d("solveLia","Upload file started contentType = "+this.contentType);
			try {
				// Built here on the caller's thread; run only executes it.
				result = rackspace.put(destPath,entity, contentType,false);
			} catch (final Exception e) {
				retention = e;
				Log.e("solveLia","Upload file intializing error", e);
			}
		}
		/**
		 * Called by upload when the listener reports cancellation, to stop the request already
		 * handed to the client.
		 */
		public void abort() {
			if (result!=null) {
				Log.e("solveLia","Upload file aborting started ");
				result.abort();
				Log.e("solveLia","Upload file aborting finished ");
			}
			
		}
		/**
		 * Returns the stored exception, or null when both steps succeeded.
		 */
		public Exception hasError() {
			return retention;
		}

		@Override
		public void run() {
			Log.d("solveLia","Upload file started ");
			try {
				rackspace.executePut(result, entity);
			} catch (final Exception e) {
				retention = e;
				Log.e("solveLia","Upload file error", e);
			}
		}
	}

	/**
	 * Runs the upload on a new thread and polls it every 500 ms, reporting progress as a
	 * percentage of the file length: 300 KB sent of 1200 KB reports 25.
	 */
	@SneakyThrows
	private void upload(final String destPath, final File file, final String contentType, final ProgressListener listener) throws IOException {
		try {
			final long length = file.length();
			final CountingFileEntity entity = new CountingFileEntity(file,contentType);
			final UploadThreadRunnable uploadHandler = new UploadThreadRunnable(destPath,entity,contentType);
			final Thread uploadThread = new Thread(uploadHandler);
			uploadThread.start();
			// The loop ends once the listener is cancelled or the upload thread has finished.
			while (!listener.isCancelled() && uploadThread.isAlive()) {
				Log.d("solveLia","Uploading in progress "+entity.getTransferred()+"/"+length);
				listener.transferred((long) (100.0 * entity.getTransferred() / length), entity.getTransferred(),length);
				uploadThread.join(500L);
			}
			// On cancel, the request is aborted, the thread interrupted and the entity content
			// consumed; the listener gets no final 100 and nothing is thrown.
			if (listener.isCancelled()) {
				uploadHandler.abort();
				uploadThread.interrupt();
				entity.consumeContent();
			} else {
				// A stored failure is rethrown as is, checked or not, which @SneakyThrows allows;
				// uploadFile then wraps it.
				if (uploadHandler.hasError()!=null) {
					entity.consumeContent();
					throw uploadHandler.hasError();
				}
				listener.transferred((long) 100,length,length);
			}
		} catch (final InterruptedException e) {
			// An interrupt of the waiting thread ends the method after logging, without aborting
			// the upload.
			Log.e("solveLia","Interrupted exception!!",e );
		}
	}

	/**
	 * Sends the file as a series of PUTs of at most 131072 bytes, each with a range value in HTTP
	 * Content-Range form. A 300000-byte file goes as 0-131071/300000, 131072-262143/300000 and
	 * 262144-299999/300000. Each range uses the bytes actually read, so a short read just yields a
	 * smaller range.
	 */
	@SneakyThrows
	private HttpPut uploadByChunk(final String destPath, final File file, final String contentType, final ProgressListener listener) throws IOException {
		final int chunkSize = 128*1024;
		HttpPut result = null;
		final long length = file.length();
		final FileInputStream inputStream = new FileInputStream(file);
		try {
		// Files of up to 131072 bytes skip chunking: one read into an exact-size array and one PUT
		// without a range.
		if (length>chunkSize) {
			final byte[] buffer = new byte[chunkSize];
			StringBuilder contentRangeHeader;
			int offset = 0;
			int readByte = inputStream.read(buffer, 0, chunkSize);
			while (readByte != -1 && !listener.isCancelled()) {													
				contentRangeHeader= new StringBuilder();
				contentRangeHeader.append("bytes ");
				contentRangeHeader.append(offset);
				contentRangeHeader.append("-");
				contentRangeHeader.append((offset+readByte)-1);
				contentRangeHeader.append("/");
				contentRangeHeader.append(length);
				// A chunk shorter than the buffer, normally the last, is copied into an exact-size
				// array so bytes left over from the previous chunk are not sent.
				if (readByte < chunkSize) {
					final byte[] subBuffer = new byte[readByte];
					System.arraycopy(buffer, 0, subBuffer, 0, readByte);
					final ByteArrayEntity entity = new ByteArrayEntity(subBuffer);
					result = rackspace.put(destPath, entity, contentType, true,contentRangeHeader.toString());
					rackspace.executePut(result, entity);
				} else {
					final ByteArrayEntity entity = new ByteArrayEntity(buffer);
					result = rackspace.put(destPath, entity, contentType, true,contentRangeHeader.toString());
					rackspace.executePut(result, entity);		
				}
				// Progress counts up to the chunk's last byte index: after the first chunk of a
				// 300000-byte file it reports 43 and 131071.
				listener.transferred((long) (100.0 * ((offset+readByte)-1) / length), ((long) offset+readByte)-1,length);
				offset = offset + readByte;
				readByte = inputStream.read(buffer, 0, chunkSize);
			}
			// On cancel, the loop stops sending, the last request built is aborted, and no final
			// 100 is reported.
			if (listener.isCancelled()) {
				if (result!=null)
					result.abort();
			} else 
				listener.transferred((long) 100,length,length);				
		} else {
			final byte[] bytesArray = new byte[(int) length];
			inputStream.read(bytesArray, 0, (int) length);
			final ByteArrayEntity entity = new ByteArrayEntity(bytesArray);
			result = rackspace.put(destPath, entity, contentType,true);
			rackspace.executePut(result, entity);
			listener.transferred((long) 100,length, length);
		}
		} finally {
			// The file stream is closed on success, cancel and failure alike.
			inputStream.close();
		}
		return result;
	}

	/**
	 * Upload a File on openstack webdav or any other server
	 * @param remoteUri remote path
	 * @param localUri local path, its file name is used as the remote file name
	 * @param file file to upload
	 * @param listener where to feedback upload progress
	 */
	@Override
	@SneakyThrows
	public void uploadFile(final String remoteUri,final String localUri,final File file,String contentType, final ProgressListener listener, final boolean chunkData) {
		try {
			ErrorReporter.getInstance().putCustomData("Ovh.UserLogin",webDavConnection.getEmail());
			ErrorReporter.getInstance().putCustomData("Ovh.UserHome",webDavConnection.getDefaultUri());
			ErrorReporter.getInstance().putCustomData("Ovh.UserOperation", "uploadFile");
			ErrorReporter.getInstance().putCustomData("Ovh.UserUri", remoteUri + " ->"+localUri);
			// The remote path is remoteUri followed directly by the file name from localUri, so
			// remoteUri has to end with its separator: ".../photos/" and "a.jpg" give
			// ".../photos/a.jpg". That parent listing is dropped before anything is sent.
			final String fileName = StringUtils.getEncodedFileNameFromPath(localUri);			
			this.invalidateCache(remoteUri+fileName);
			// chunkData selects the ranged, chunked PUTs over the single threaded upload.
			if (chunkData) {
				this.uploadByChunk(remoteUri+fileName, file, contentType,listener);
			} else {
				this.upload(remoteUri+fileName, file, contentType,listener);
			}
		} catch (final FileNotFoundException e) {
			// FileNotFoundException is caught before IOException, its superclass; each branch
			// informs the listener before rethrowing.
			Log.e("solveLia", "File Not Found Exception in Server FileStorage",e);
			listener.error(e);
			throw new RackSpaceException("File Not Found Exception in Server FileStorage",e);

		} catch (final DaoException e) {
			Log.e("solveLia", "IO Exception in server communication",e);
			listener.error(e);
			// Unlike the other methods, this keeps the DaoException's own message together with
			// its status code.
			throw new RackSpaceException(e.getMessage(),e.getStatusCode(),e);
		} catch (final IOException e) {
			Log.e("solveLia", "IO Exception in Server FileStorage",e);
			listener.error(e);
			throw new RackSpaceException("IO Exception in Server FileStorage Communication",e);
		} catch (final RuntimeException e) {
			ErrorReporter.getInstance().reportException(e);
			Log.e("solveLia", "Server FileStorage Runtime Error",e);
			listener.error(e);
			throw new RackSpaceException("Server FileStorage Runtime Exception");
		} catch (Exception e) {
			// Catches anything else, such as a checked exception stored by the upload thread and
			// rethrown by upload.
			Log.e("solveLia", "Server FileStorage Runtime Error",e);
			listener.error(e);
			throw new RackSpaceException("Server FileStorage Runtime Exception");
		}
	}

	@Override
	@Deprecated
	@SneakyThrows
	public void uploadFile(final String Path,final String remoteFile, final InputStream data) {
		try {
			// Reads the whole stream into memory and stores it at Path + "/" + the last element of
			// remoteFile; it reports no progress and leaves the cache untouched.
			final String fileName = StringUtils.splitToLastElement(remoteFile);
			rackspace.put(Path+"/"+fileName,InternalFileUtils.getBytesFromFile(data));
		} catch (final FileNotFoundException e) {
			Log.e("solveLia", "File Not Found Exception in Server FileStorage",e);
			throw new RackSpaceException("File Not Found Exception in Server FileStorage",e);

		} catch (final DaoException e) {
			Log.e("solveLia", "IO Exception in server communication",e);
			throw new RackSpaceException("IO Exception in Server Communication",e.getStatusCode(),e);		
		} catch (final IOException e) {
			Log.e("solveLia", "IO Exception in rackspace comm",e);
			throw new RackSpaceException("IO Exception in Server FileStorage Communication",e);
		}
		catch (final RuntimeException e) {
			ErrorReporter.getInstance().reportException(e);
			Log.e("solveLia", "Server FileStorage Runtime Error",e);
			throw new RackSpaceException("Server FileStorage Runtime Error");
		}
	}

}
