/*
 * Holds a model image's id with the list of paths that ModelImageView draws; the list is kept as
 * given.
 */
package kz.gartario.paint;

import java.util.List;

public class ModelImageData {
	private String id;
	private List<Path> paths;

	public ModelImageData(String id, List<Path> paths) {
		this.id = id;
		this.paths = paths;
	}

	public String getId() {
		return id;
	}

	public List<Path> getData() {
		return paths;
	}
}
