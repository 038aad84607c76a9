/*
 * Stand-in for the hash-code verifier (not available here). A hash-code file reads:
 * <hashcodes algorithm="SHA-256"><file path="product.xml">hexadecimal digest</file>...</hashcodes>
 * where each path is relative to the manual folder.
 */
package com.briviza.ops.hashpack.api.impl;

import com.briviza.ops.hashpack.api.IVerify;
import com.briviza.ops.hashpack.hashcodes.IHashCodes;
import com.briviza.ops.hashpack.report.IReport;
import com.briviza.ops.hashpack.service.Result;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VerifyImpl implements IVerify {

	private static File find(final File folder, final String fileName) {
		final File[] files = folder.listFiles();
		if (files != null) {
			for (final File file : files) {
				final File found = file.isDirectory() ? find(file, fileName) : file.getPath().replace(File.separatorChar, '/').endsWith("/" + fileName) ? file : null;
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public IHashCodes loadHashCodes(final File manualFolder, final String name) throws Exception {
		final File file = find(manualFolder, name + ".xml");
		if (file == null) {
			throw new FileNotFoundException("No hash-code file " + name + ".xml in " + manualFolder);
		}
		final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		final String algorithm = root.getAttribute("algorithm");
		final Map<String, String> hashCodes = new LinkedHashMap<String, String>();
		final NodeList entries = root.getElementsByTagName("file");
		for (int i = 0; i < entries.getLength(); i++) {
			final Element entry = (Element) entries.item(i);
			hashCodes.put(entry.getAttribute("path"), entry.getTextContent().trim());
		}
		return new IHashCodes() {
			public String getAlgorithm() {
				return algorithm;
			}

			public Map<String, String> getHashCodes() {
				return hashCodes;
			}
		};
	}

	public IReport verify(final IHashCodes hashCodes, final File manualFolder) throws Exception {
		final Map<String, Result> detail = new LinkedHashMap<String, Result>();
		for (final Map.Entry<String, String> entry : hashCodes.getHashCodes().entrySet()) {
			final File file = new File(manualFolder, entry.getKey());
			if (!file.isFile()) {
				detail.put(entry.getKey(), Result.FILE_NOT_FOUND);
			} else {
				final StringBuilder digest = new StringBuilder();
				for (final byte b : MessageDigest.getInstance(hashCodes.getAlgorithm()).digest(
						Files.readAllBytes(file.toPath()))) {
					digest.append(String.format("%02x", b));
				}
				detail.put(entry.getKey(), digest.toString().equalsIgnoreCase(entry.getValue()) ? Result.VALID_HASH_CODE
						: Result.INVALID_HASH_CODE);
			}
		}
		return new IReport() {
			public Map<String, Result> getDetail() {
				return detail;
			}
		};
	}
}
