package isprint.amsamlefix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtil {
	/**
	 * Translate a relative fileName to a canonical filename using a parent path. Return fileName (unmodified) if translation fails.
	 * 
	 * @param parentPath parent path
	 * @param fileName file name
	 * @return file name
	 */
	public static String translateRelativeFilePathToCanonicalPath(String parentPath, String fileName) {
		return translateRelativeFilePathToCanonicalPath(parentPath, fileName, fileName);

	}

	/**
	 * Translate a relative fileName to a canonical filename using a parent path.
	 * 
	 * @param defaultFileName
	 *            the file name to return if translation fails
	 * @return file name
	 */
	public static String translateRelativeFilePathToCanonicalPath(String parentPath, String fileName, String defaultFileName) {
		try {
			// Treats a drive prefix ("C:x") or a leading '/' or '\' as absolute, e.g. "/etc/a"
			// ignores parentPath while "conf/a.xml" with "/opt" becomes "/opt/conf/a.xml". A
			// single-character name is always resolved against parentPath.
			boolean isAbsolutePath = (fileName != null) && (fileName.length() > 1) && ((fileName.charAt(1) == ':') || (fileName.charAt(0) == '/') || (fileName.charAt(0) == '\\'));
			if (isAbsolutePath) {
				parentPath = null;
			}
			File f = new File(parentPath, fileName);
			return f.getCanonicalPath();
		} catch (IOException e) {
			// Only IOException falls back to defaultFileName; other exceptions propagate.
			return defaultFileName;
		}
	}

	/**
	 * Copies all bytes from an input stream to an output stream.
	 */
	public static void copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
		// bufferSize must be positive. Neither stream is closed here.
		byte[] buf = new byte[bufferSize];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
	}

	/**
	 * Get input stream for a file, any found first on file system (absolute or relative to working directory) or the classpath.
	 * 
	 * @return the loaded file, or null if it could not be found
	 */
	public static LoadedFile getFileInputStream(String fname, ClassLoader classLoader) {
		String loadedPath = "";
		URL url = null;
		boolean isLoadedFromClassLoader = false;
		// A null parent resolves a relative fname against the working directory.
		File f = new File((File) null, fname);

		InputStream is = null;
		if (f.exists()) {
			try {
				is = new FileInputStream(f);
			} catch (FileNotFoundException e) {
			}

			if (is != null) {
				loadedPath = f.getAbsolutePath();
				try {
					url = f.toURL();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		} else {
			// file is null in the result when nothing exists on disk.
			f = null;
		}

		// The classpath is tried only when no disk stream was opened, so a file on disk takes
		// priority.
		if (is == null) {
			if (classLoader == null) {
				// A null classLoader falls back to the loader of FileUtil.
				classLoader = FileUtil.class.getClassLoader();
			}
			is = classLoader.getResourceAsStream(fname);
			if (is != null) {
				url = classLoader.getResource(fname);
				loadedPath = (url != null) ? url.getFile() : "a file in the AccessMatrix ClassLoader";
				isLoadedFromClassLoader = true;
			}
		}

		// The caller owns the returned stream and must close it.
		return (is != null) ? new LoadedFile(is, url, f, loadedPath, isLoadedFromClassLoader) : null;
	}

	public static class LoadedFile {
		public final InputStream stream;
		public final String fullPath;
		public final boolean isLoadedFromClassPath;
		public final URL url;
		public final File file;

		public LoadedFile(InputStream stream, URL url, File file, String fullPath, boolean isLoadedFromClassPath) {
			this.stream = stream;
			this.url = url;
			this.file = file;
			this.fullPath = fullPath;
			this.isLoadedFromClassPath = isLoadedFromClassPath;
		}
	}
}
