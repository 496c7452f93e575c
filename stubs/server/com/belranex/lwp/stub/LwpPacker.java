// Stub packer: turns a sample wallpaper folder into a .lwp file as OSLWUtil.unpackLWP reads it.
package com.belranex.lwp.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LwpPacker {

	private static final int FILLER = 16;

	/**
	 * A 4-byte big-endian filler count, that many filler bytes, then a zip of the folder's files
	 * by name, in name order. The XOR key of the format is all zeros, so nothing is encoded.
	 */
	public static byte[] pack(File folder) throws IOException {
		File[] files = folder.listFiles();
		Arrays.sort(files);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(FILLER);
		out.write(new byte[FILLER]);
		ZipOutputStream zip = new ZipOutputStream(out);
		for (File f : files) {
			if (f.isFile()) {
				zip.putNextEntry(new ZipEntry(f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
		zip.close();
		return bytes.toByteArray();
	}

	public static void pack(File folder, File lwp) throws IOException {
		Files.write(lwp.toPath(), pack(folder));
	}
}
