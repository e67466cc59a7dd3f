/*
 * Stand-in for the maker's utility library (almerix.utility), which is not available here.
 * Reads a configuration file with Jackson: the file named by a system property, else a classpath resource.
 */
package almerix.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JacksonConfig {

	private static final Logger log = LoggerFactory.getLogger(JacksonConfig.class);

	private JacksonConfig() {
	}

	/**
	 * Reads a configuration into an instance of type. The file named by the system property
	 * sysPropName is read when that property is set; otherwise the resource fileName is looked up
	 * through the context class loader. Returns null when neither is found; a file that is found
	 * but cannot be parsed is an error (UncheckedIOException).
	 */
	public static Object readConfig(String fileName, String sysPropName, Class<?> type, JacksonConfigFormat format) {
		ObjectMapper mapper = mapperFor(format);
		String path = sysPropName == null ? null : System.getProperty(sysPropName);
		try {
			if (path != null && !path.isBlank()) {
				Path file = Paths.get(path);
				if (!Files.isRegularFile(file)) {
					log.error("Config file {} named by system property {} not found", file.toAbsolutePath(), sysPropName);
					return null;
				}
				log.info("Reading config {} from {}", type.getSimpleName(), file.toAbsolutePath());
				try (InputStream in = Files.newInputStream(file)) {
					return mapper.readValue(in, type);
				}
			}
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null)
				loader = JacksonConfig.class.getClassLoader();
			try (InputStream in = fileName == null ? null : loader.getResourceAsStream(fileName)) {
				if (in == null) {
					log.error("Config {} not found: system property {} is not set and {} is not on the classpath",
							type.getSimpleName(), sysPropName, fileName);
					return null;
				}
				log.info("Reading config {} from classpath resource {}", type.getSimpleName(), fileName);
				return mapper.readValue(in, type);
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read config " + type.getName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Unknown properties are ignored so that a config file may carry more than the classes read.
	 * Polymorphic config classes name their type through their own JsonTypeInfo annotations.
	 */
	static ObjectMapper mapperFor(JacksonConfigFormat format) {
		switch (format) {
		case JSON:
			return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		default:
			throw new IllegalArgumentException("Unsupported config format " + format);
		}
	}
}
