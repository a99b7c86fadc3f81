package com.belnolix.android.cloudnasfrontend.dao;

import com.belnolix.android.cloudnasfrontend.pojo.Property;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPut;

/**
 * Storage primitives of the remote object store.
 */
public interface RackSpace {

    /**
     * Move a resource.
     * 
     * @param sourcePath
     *            complete source path.
     * @param destinationPath
     *            complete destination path.
     */
    void move(String sourcePath, String destinationPath) throws IOException;

    /**
     * Remove a resource.
     * 
     * @param containerPath
     *            complete path of the resource to delete
     */
    void delete(String containerPath) throws IOException;

    /**
     * Copy a resource.
     * 
     * @param sourcePath
     *            complete source path.
     * @param destinationPath
     *            complete destination path.
     */
    void copy(String sourcePath, String destinationPath) throws IOException;

    /**
     * Lock the specified resource and return the lock token which will be
     * used to unlock it at {@link #unlock(String, String)} call.
     * 
     * @param resourcePath
     *            complete resource path.
     * @return the returned lock token
     * @see #unlock(String, String)
     */
    String lock(String resourcePath);

    /**
     * Unlock the specified resource.
     * 
     * @param resourcePath
     *            complete resource path.
     * 
     * @param lockToken
     *            lock token previously returned by {@link #lock(String)} call.
     * @see #lock(String)
     */
    void unlock(String resourcePath, String lockToken);


    /**
     * Create a directory at the specified resource path.
     * 
     * @param resourcePath
     *            complete resource path.
     */
    void createDirectory(String resourcePath) throws IOException;

    /**
     * 
     * Check if Container exists
     * 
     * @param containerName
     *             : name of container to check
     * @return boolean
     *             true if present, false otherwise
     */
    boolean exists(String containerName) throws IOException;

    /**
     * Creates a container
     * 
     * @param containerName
     * @param metadata : user metadata to set
     */
    public void createContainer(String containerName, List<Property> metadata) throws IOException;
    
    /**
     * Modify a container
     * 
     * @param containerName
     * @param metadata : user metadata to set
     */
    public void modifyContainer(String containerName, List<Property> metadata) ;


    /**
     * Make a PUT request for the specified resource.
     * 
     * @param containerName
     *            the complete resource name
     * @param inputStream
     *            An InputStream for providing the data
     * @return HttpPut of creation
     */
    HttpPut put(String containerName, InputStream inputStream,
	    String propertyName);
    
    /**
     * Make a PUT request for the specified resource.
     * 
     * @param inputStream
     *            An InputStream for providing the data
     * @return HttpPut of creation
     */
    HttpPut put(String ovhId, InputStream inputStream );

    /**
     * Make a PUT request for the specified resource with the given headers.
     * 
     * @param inputStream
     *            An InputStream for providing the data
     * @return HttpPut of creation
     */
    HttpPut put(String object, InputStream inputStream,
	    Map<String, String> headers);

    /**
     * Make a PUT request for the specified resource.
     * 
     * @param containerName
     *            the complete resource name
     * @param content
     *            the data to send
     * @return HttpPut of creation
     */
    HttpPut put(String containerName, byte[] content,
	    String propertyName);

    /**
     * Make a PUT request for the specified resource.
     * 
     * @param containerName
     *            the complete resource name
     * @param content
     *            the data to send
     * @return HttpPut of creation
     */
    HttpPut put(String containerName, byte[] content);

    /**
     * Make a PUT request for the specified resource.
     * 
     * @param inputStream
     *            An InputStream for providing the data
     * @return HttpPut of creation
     */
    HttpPut put(String object, InputStream inputStream,
	    String propertyName, boolean gZip);

    /**
     * Make a PUT request for the specified resource.
     * 
     * @param entity
     *            the entity providing the data
     * @return HttpPut of creation
     */
    HttpPut put(String object, HttpEntity entity,
	    String propertyName, boolean gZip);
    
    /**
     * Make a PUT request for the specified resource.
     * 
     * @param entity
     *            the entity providing the data
     * @return HttpPut of creation
     */
    HttpPut put(String object, HttpEntity entity,
	    String containerName, boolean gZip, String newName);

    /**
     * Execute a prepared PUT request with the given entity.
     */
    void executePut(HttpPut put, HttpEntity entity);

    /**
     * Make a HEAD request for a specified resource.
     * 
     * @return the metadata of the resource
     */
    ResponseMetadata head(String containername) throws IOException;

    /**
     * Make a GET request for a specified resource.
     * 
     * @return HttpGetResponse of the request
     */
    HttpGetResponse get(String object) throws IOException;

    /**
     * Set properties on a specified resource.
     */
    List<String> patch(String object, List<Property> toSet);

    /**
     * Set and remove properties on a specified resource.
     */
    List<String> patch(String object, List<Property> toSet,
	    List<Property> toRemove);

    /**
     * Make a GET request for a specified resource with the given headers.
     * 
     * @return HttpGetResponse of the request
     */
    HttpGetResponse get(String object, Map<String, String> headers);
    
    /**
     * Each switch has a matching disable call without arguments. The realm host is passed only
     * when turning preemptive authentication on.
     */
    void enableCompression();
    void disableCompression();
    void enablePreemptiveAuthentication(final String realmHost);
    void disablePreemptiveAuthentication();


}
