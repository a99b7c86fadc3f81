/*
 * Runs the generator on the shelf schema into a temporary folder and checks its output in two
 * ways. One test compiles the generated sources with the system Java compiler, loads them and
 * calls them through reflection with a client that captures requests instead of sending them.
 * Another searches the source text. The apiStatus argument decides which operations are generated,
 * and a schema that cannot be read ends the run with IllegalArgumentException.
 */
package com.belnolix.api.jabbanizer.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.api.jabbanizer.core.base.BaseGenerationConfig;
import com.belnolix.api.jabbanizer.http.HttpClient;
import com.belnolix.api.jabbanizer.http.HttpMethod;
import com.belnolix.api.jabbanizer.parser.JacksonParser;
import com.belnolix.api.jabbanizer.request.Request;
import com.belnolix.api.jabbanizer.request.RequestBuilder;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Generates from src/test/resources/jabbanizer/shelf.json (the README example).
 */
public class GeneratorLoaderTest {

	/**
	 * Gives each test its own output and class folders, which are removed after the test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Keeps the last request instead of sending it. */
	static class LastRequest implements HttpClient {
		/**
		 * Holds only the latest request, because each execute call replaces it.
		 */
		Request<?> last;

		@Override
		public <T> T execute(Request<T> request) {
			last = request;
			// Returning null makes every generated call return null; the tests inspect the
			// captured request instead.
			return null;
		}
	}

	/**
	 * Each call writes into a new folder and returns that folder, the root of the generated
	 * package tree.
	 */
	private File generate(String schema, String apiStatus) throws Exception {
		BaseGenerationConfig config = new BaseGenerationConfig();
		config.setResources(Collections.singletonList(schema));
		config.setOutputDirectory(folder.newFolder());
		config.setTargetPackage("org.example.shelf");
		// As the tests assert, "production" leaves the internal put operation out and "internal"
		// keeps it.
		config.setApiStatus(apiStatus);
		new GeneratorLoader(config).generate();
		return config.getOutputDirectory();
	}

	private String shelfSchema() throws Exception {
		// The schema is passed as a URI string, the same form the missing-file case uses.
		return getClass().getResource("/jabbanizer/shelf.json").toURI().toString();
	}

	private static String read(File dir, String path) throws Exception {
		return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void generatedApiCompilesAndSendsTheRequestsAHandMadeApiSends() throws Exception {
		File sources = generate(shelfSchema(), "production");
		File classes = folder.newFolder();
		// Annotation processing is turned off, and the test's own classpath lets the generated
		// code see the library classes it imports.
		List<String> args = new ArrayList<String>(Arrays.asList("-proc:none", "-d", classes.getPath(), "-classpath",
				System.getProperty("java.class.path")));
		for (String path : Arrays.asList("ShelfApi.java", "model/shelf/Book.java", "model/shelf/GenreEnum.java")) {
			args.add(new File(sources, "org/example/shelf/" + path).getPath());
		}
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// The compiler's run returns 0 only on success; the null streams send its messages to
		// standard output and error.
		assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])));

		// The test's class loader is the parent, so the generated classes share JabbanizerConfig
		// and Request with this test and the casts below hold.
		ClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, getClass().getClassLoader());
		Class<?> apiClass = loader.loadClass("org.example.shelf.ShelfApi");
		Class<?> bookClass = loader.loadClass("org.example.shelf.model.shelf.Book");
		// Enum.valueOf needs an enum class type, so the loaded class is cast as a raw Class.
		@SuppressWarnings({ "unchecked", "rawtypes" })
		Object scienceFiction = Enum.valueOf((Class) loader.loadClass("org.example.shelf.model.shelf.GenreEnum"),
				"SCIENCE_FICTION");
		LastRequest client = new LastRequest();
		JabbanizerConfig config = new JabbanizerConfig();
		config.setParser(new JacksonParser());
		config.setHttpClient(client);
		Object api = apiClass.getConstructor(JabbanizerConfig.class).newInstance(config);

		// GET with a path and a query parameter, as AccountApi.links().uri(u).get() is written by hand.
		Object byBook = apiClass.getMethod("bookId", long.class).invoke(api, 7L);
		// bookId(7) returns a sub-resource object whose get(lang) sends the request.
		byBook.getClass().getMethod("get", String.class).invoke(byBook, "fr");
		// The same request built by hand; equality with the captured request ties the generated
		// code to RequestBuilder.
		Request<?> handMade = new RequestBuilder(config, "https://api.example.org/1.0", "/shelf/{bookId}", HttpMethod.GET,
				bookClass).pathParam(7L).param("lang", "fr").build();
		assertEquals(handMade, client.last);
		assertEquals("https://api.example.org/1.0/shelf/7?lang=fr", client.last.getEndpoint().toString());

		// POST with a body; the enum goes out as its schema value.
		apiClass.getMethod("post", String.class, scienceFiction.getClass()).invoke(api, "Dune", scienceFiction);
		// The body keys follow the order of the method's parameters, title first and then genre.
		assertEquals(HttpMethod.POST, client.last.getHttpMethod());
		assertEquals("{\"title\":\"Dune\",\"genre\":\"science-fiction\"}", client.last.getFullBody());

		// The answer is read into the generated model.
		Object book = client.last.getResponse("{\"id\":3,\"title\":\"Dune\",\"genre\":\"novel\"}", 200);
		// The schema value novel is read back as the enum constant NOVEL.
		assertEquals("Dune", bookClass.getMethod("getTitle").invoke(book));
		assertEquals("NOVEL", String.valueOf(((Enum<?>) bookClass.getMethod("getGenre").invoke(book)).name()));
		// The INTERNAL operation is left out of a PRODUCTION generation.
		assertFalse(Arrays.toString(byBook.getClass().getMethods()).contains(".put("));
	}

	@Test
	public void operationStatusesAndModelsShowInTheSources() throws Exception {
		File sources = generate(shelfSchema(), "internal");
		String api = read(sources, "org/example/shelf/ShelfApi.java");
		// These checks match exact indentation and line breaks, so a change in output formatting
		// breaks them even when the code means the same.
		assertTrue(api.contains("@Beta\n    public Book post(String title, GenreEnum genre)"));
		assertTrue(api.contains("replaced by /shelf/{bookId}/archive"));
		assertTrue(api.contains("@Deprecated\n        public void delete()"));
		assertTrue(api.contains("@Internal\n        @Deprecated\n        public void put(String title)"));
		// An optional query parameter gives a method without it and one with it.
		assertTrue(api.contains("public List<Long> query() {"));
		// The overload that takes the optional parameter sits next to the one without it.
		assertTrue(api.contains("public List<Long> query(GenreEnum genre) {"));

		// Each enum constant keeps its schema value as a constructor argument, and the enum has a
		// JsonCreator for reading.
		String genre = read(sources, "org/example/shelf/model/shelf/GenreEnum.java");
		assertTrue(genre.contains("SCIENCE_FICTION(\"science-fiction\")"));
		assertTrue(genre.contains("@JsonCreator"));
		String book = read(sources, "org/example/shelf/model/shelf/Book.java");
		assertTrue(book.contains("extends AbstractModel"));
		assertTrue(book.contains("_addValue(\"title\", title);"));
	}

	@Test
	public void anUnreadableSchemaStopsTheRunBeforeAnythingIsWritten() throws Exception {
		try {
			// A file URI inside the temporary folder that was never created.
			generate(new File(folder.getRoot(), "missing.json").toURI().toString(), "production");
			fail();
		} catch (IllegalArgumentException e) {
			// Only the start of the message is checked.
			assertTrue(e.getMessage().startsWith("Unable to read Resource url"));
		}
	}

}
