/*
 * Declares an empty class with no fields or methods.
 */
package com.belnolix.android.cloudnasfrontend.dao;

public class OperationFactory {
}
