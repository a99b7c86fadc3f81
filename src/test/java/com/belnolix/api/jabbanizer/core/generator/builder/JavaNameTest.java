/*
 * Checks how JavaName turns schema names into Java class, field, enum constant, package and
 * accessor names.
 */
package com.belnolix.api.jabbanizer.core.generator.builder;

import static org.junit.Assert.assertEquals;

import com.sun.codemodel.JCodeModel;

import org.junit.Test;

public class JavaNameTest {

	@Test
	public void schemaNamesBecomeJavaNames() {
		// The hyphen becomes an underscore and only the first letter is made upper case.
		assertEquals("Shelf_item", JavaName.getClassName("shelf-item"));
		assertEquals("bookId", JavaName.getFieldName("BookId"));
		// The leading digit gets an underscore in front and the plus sign becomes PLUS.
		assertEquals("_1PLUS1", JavaName.getEnumValue("1+1"));
		// The spaces around the hyphen collapse into a single underscore.
		assertEquals("SCIENCE_FICTION", JavaName.getEnumValue("science - fiction"));
		// API versions are left out of package names; hosts are reversed.
		assertEquals("com.x.me.order", JavaName.getPackageNameForNamespace("/1.0/me/order", "com.x"));
		assertEquals("org.example.api", JavaName.getTargetPackageForHost("api.example.org"));
	}

	@Test
	public void onlyBooleanGettersStartWithIs() {
		JCodeModel codeModel = new JCodeModel();
		assertEquals("isActive", JavaName.getGetterName(codeModel.BOOLEAN, "active"));
		assertEquals("getIsbn", JavaName.getGetterName(codeModel.ref(String.class), "isbn"));
		// The type is not boolean, so isOpen keeps its prefix after get.
		assertEquals("getIsOpen", JavaName.getGetterName(codeModel.ref(String.class), "isOpen"));
		assertEquals("setIsOpen", JavaName.getSetterName(codeModel.ref(String.class), "isOpen"));
	}

}
