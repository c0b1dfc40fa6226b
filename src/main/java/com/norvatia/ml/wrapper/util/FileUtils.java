package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * File system helpers.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * Removes the folder and everything below it; a folder that does not exist is left as it is.
	 */
	public static void deleteDirectory(String path) throws MLException {
		Path folder = Paths.get(path);
		// A missing folder is not an error, so deleting the same model twice succeeds.
		if (!Files.exists(folder)) {
			return;
		}
		try (Stream<Path> walk = Files.walk(folder)) {
			// Deepest paths first, so each folder is empty when its turn comes.
			walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException exception) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not delete " + path, exception);
		}
		// File.delete reports failure only by returning false. The folder's survival is therefore
		// checked after the walk.
		if (Files.exists(folder)) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not delete " + path, null);
		}
	}
}
