package com.zalviren.index.store;

import com.zalviren.index.metadata.FileContents;

/**
 * Visitor of file contents.
 */
public interface FileContentsVisitor {

	/**
	 * Visit a name-to-file-contents pair.
	 *
	 * @param name name of the file
	 * @param fileContents the stored contents of that file
	 */
	public void visitFileContents(String name, FileContents fileContents);
}
