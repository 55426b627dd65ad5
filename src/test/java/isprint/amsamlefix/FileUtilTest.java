/*
 * Tests three FileUtil helpers. Relative names resolve against a parent directory, while absolute
 * names are only canonicalised. copyStream passes every byte through a small buffer.
 * getFileInputStream looks on the file system before the classpath and gives null when neither
 * holds the file.
 */
package isprint.amsamlefix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

public class FileUtilTest {

	@Test
	public void translateResolvesRelativeNamesAgainstParent() throws Exception {
		String parent = new File("stubs").getCanonicalPath();
		assertEquals(new File(parent, "idp.crt").getPath(), FileUtil.translateRelativeFilePathToCanonicalPath(parent, "idp.crt"));
		assertEquals(new File("/tmp/x.crt").getCanonicalPath(), FileUtil.translateRelativeFilePathToCanonicalPath(parent, "/tmp/x.crt"));
	}

	@Test
	public void copyStreamCopiesEveryByte() throws Exception {
		// 10000 bytes through a 64-byte buffer are 156 full buffers plus a 16-byte remainder, so
		// refills and a short last chunk are both covered.
		byte[] data = new byte[10000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileUtil.copyStream(new ByteArrayInputStream(data), out, 64);
		assertArrayEquals(data, out.toByteArray());
	}

	@Test
	public void getFileInputStreamLooksOnDiskThenClasspath() throws Exception {
		FileUtil.LoadedFile onDisk = FileUtil.getFileInputStream("stubs/idp.crt", null);
		assertFalse(onDisk.isLoadedFromClassPath);
		onDisk.stream.close();
		// This path does not resolve against the working directory, so it can only be found as a
		// classpath resource.
		FileUtil.LoadedFile onClasspath = FileUtil.getFileInputStream("isprint/amsamlefix/FileUtil.class", null);
		assertTrue(onClasspath.isLoadedFromClassPath);
		onClasspath.stream.close();
		assertNull(FileUtil.getFileInputStream("no/such/file", null));
	}
}
