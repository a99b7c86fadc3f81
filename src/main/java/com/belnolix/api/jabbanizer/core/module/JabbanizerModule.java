/*
 * Base Guice module that gives subclasses such as CoreModule generic binding keys and a classpath
 * properties loader.
 */
package com.belnolix.api.jabbanizer.core.module;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.belnolix.api.jabbanizer.base.OvhObject;
import com.belnolix.api.jabbanizer.core.generator.ResourceGenerator;
import com.belnolix.api.jabbanizer.core.generator.builder.Builder;
import com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common.MethodGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public abstract class JabbanizerModule extends AbstractModule {
	/**
	 * Each getter returns an anonymous TypeLiteral subclass, so the full parameterized type
	 * survives erasure and Guice keys the binding on it.
	 */
	protected TypeLiteral<Builder<?>> getBuilderType() {
		return new TypeLiteral<Builder<?>>() {
		};
	}

	protected TypeLiteral<List<MethodGenerator>> getMethodGeneratorType() {
		return new TypeLiteral<List<MethodGenerator>>() {
		};
	}

	protected Properties getProperties(String filePath) {
		// The name is resolved through this class's class loader, so the path is relative to the
		// classpath root; a missing resource yields null, which is checked next.
		InputStream in = JabbanizerModule.class.getClassLoader().getResourceAsStream(filePath);
		OvhObject.checkNotNull(in, "%s is not found", filePath);

		try (InputStream resource = in) {
			Properties properties = new Properties();
			properties.load(in);
			return properties;
		} catch (IOException e) {
			// IOException from load is rethrown unchecked, since configure cannot declare checked
			// exceptions.
			throw new RuntimeException(e);
		}
	}

	protected TypeLiteral<List<ResourceGenerator>> getResourceGeneratorType() {
		return new TypeLiteral<List<ResourceGenerator>>() {
		};
	}
}
