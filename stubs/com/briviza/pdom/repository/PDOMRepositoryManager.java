/*
 * Stand-in for the XML repository library (not available here): the repositories, one per folder.
 */
package com.briviza.pdom.repository;

import com.briviza.pdom.PDOMException;
import com.briviza.pdom.configuration.GenerationConfiguration;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class PDOMRepositoryManager {

	private static final PDOMRepositoryManager INSTANCE = new PDOMRepositoryManager();

	private final Map<String, IPDOMRepository> repositories = new HashMap<String, IPDOMRepository>();

	private PDOMRepositoryManager() {
	}

	public static PDOMRepositoryManager getInstance() {
		return INSTANCE;
	}

	/** @return true when the repository was created and its folder is still there */
	public synchronized boolean repositoryExist(final String path) {
		return repositories.containsKey(path) && new File(path).isDirectory();
	}

	public synchronized IPDOMRepository createRepository(final String path, final GenerationConfiguration conf)
			throws PDOMException {
		final File folder = new File(path);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new PDOMException("Unable to create the repository folder " + path);
		}
		final IPDOMRepository repository = new PDOMRepository();
		repositories.put(path, repository);
		return repository;
	}

	public synchronized IPDOMRepository getRepository(final String path) throws PDOMException {
		if (!repositoryExist(path)) {
			throw new PDOMException("No repository in " + path);
		}
		return repositories.get(path);
	}
}
