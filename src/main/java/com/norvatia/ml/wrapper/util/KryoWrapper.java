package com.norvatia.ml.wrapper.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stores objects in files with Kryo, so that a trained model outlives the process.
 */
public class KryoWrapper {

	private KryoWrapper() {
	}

	private static Kryo newKryo() {
		// A new Kryo on each call, since a Kryo instance is not thread-safe. Concurrent stores
		// never share one.
		Kryo kryo = new Kryo();
		// Stored models hold library classes and JSON objects that are not registered up front.
		kryo.setRegistrationRequired(false);
		return kryo;
	}

	/**
	 * Writes the object to the file, creating its folder when needed.
	 */
	public static void objectToFile(String path, Object object) throws MLException {
		Path file = Paths.get(path);
		try {
			// A bare file name has no parent, and createDirectories cannot take null.
			if (file.getParent() != null) {
				Files.createDirectories(file.getParent());
			}
			// Closing runs in reverse order, so Output flushes its buffer before the stream
			// closes. newOutputStream truncates an existing file.
			try (OutputStream stream = Files.newOutputStream(file); Output output = new Output(stream)) {
				newKryo().writeObject(output, object);
			}
		} catch (IOException | KryoException exception) {
			throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Could not store " + path + " : " + exception.getMessage(), exception);
		}
	}

	/**
	 * Reads back an object written by objectToFile.
	 *
	 * @return the object, or null where there is no such file or it cannot be read as that type
	 */
	public static <T> T fileToObject(String path, Class<T> type) {
		Path file = Paths.get(path);
		// A missing file or a folder yields null rather than an exception.
		if (!Files.isRegularFile(file)) {
			return null;
		}
		try (InputStream stream = Files.newInputStream(file); Input input = new Input(stream)) {
			return newKryo().readObject(input, type);
		} catch (IOException | KryoException exception) {
			// A read failure also yields null, so callers cannot tell it from a missing file.
			return null;
		}
	}
}
