/*
 * Process-wide holder for the file operation in progress: the operation name, the current index,
 * and lists of names, sizes, MIME types and destinations. It lets one screen set these values and
 * another read them without passing them through intents.
 */
package com.belnolix.android.cloudnasfrontend.utils;

import java.util.List;

public class FilesParameterSingleton {

  /**
   * Created eagerly when the class loads, so getInstance always returns the same object.
   */
  private static final FilesParameterSingleton PARAMETERS = new FilesParameterSingleton();

  public static FilesParameterSingleton getInstance() {
    return PARAMETERS;
  }

  /**
   * Stays 0 until set. Nothing here checks it against the list sizes.
   */
  private int fileIndex;

  private List<String> filesItemsDestination;

  private List<String> filesItemsMime;

  private List<String> filesItemsName;

  private String filesItemsOperation;

  private List<String> filesItemsSize;

  /**
   * Prevents instantiation
   */
  private FilesParameterSingleton() {}

  public int getFileIndex() {
    return fileIndex;
  }

  public List<String> getFilesItemsDestination() {
    return filesItemsDestination;
  }

  public List<String> getFilesItemsMime() {
    return filesItemsMime;
  }

  public List<String> getFilesItemsName() {
    return filesItemsName;
  }

  /**
   * @return the filesItemsOperation
   */
  public String getFilesItemsOperation() {
    return filesItemsOperation;
  }

  public List<String> getFilesItemsSize() {
    return filesItemsSize;
  }

  public void setFileIndex(final int fileIndex) {
    this.fileIndex = fileIndex;
  }

  /**
   * Each list setter stores the caller's reference, so later changes to that list are visible
   * through the getter.
   */
  public void setFilesItemsDestination(final List<String> filesItemsDestination) {
    this.filesItemsDestination = filesItemsDestination;
  }

  public void setFilesItemsMime(final List<String> filesItemsMime) {
    this.filesItemsMime = filesItemsMime;
  }

  public void setFilesItemsName(final List<String> filesItemsName) {
    this.filesItemsName = filesItemsName;
  }

  /**
   * @param filesItemsOperation the filesItemsOperation to set
   */
  public void setFilesItemsOperation(final String filesItemsOperation) {
    this.filesItemsOperation = filesItemsOperation;
  }

  public void setFilesItemsSize(final List<String> filesItemsSize) {
    this.filesItemsSize = filesItemsSize;
  }

}
