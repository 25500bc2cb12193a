/*
 * Represents one imported text, stored as a zip file named after its title in the user's
 * application directory, together with metadata that can be edited and sorted. A static set of
 * titles in use keeps the file names unique among all loaded books. That set is updated on
 * creation, renaming and deletion, and again on deserialization. Books sort by author surname,
 * then by year, then by title with a leading "the" ignored.
 */
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

class Book implements Serializable, Comparable<Book> {
	/** Nested types **/

	public static class Title implements Serializable, Comparable<Title> {
		private String s;

		public Title(String s) {
			this.s = s;
		}

		public String toString() {
			return s;
		}

		/**
		 * Comparison is on the title without a leading "the " (matched in any case), so "The
		 * Hobbit" sorts as "Hobbit"; the remaining text is compared case-sensitively.
		 */
		public int compareTo(Title t) {
			return removeThe().compareTo(t.removeThe());
		}

		private String removeThe() {
			if (s.toLowerCase().startsWith("the "))
				return s.substring(4);
			else
				return s;
		}
	}

	public static class Author implements Serializable, Comparable<Author> {
		private String s;

		public Author(String s) {
			this.s = s;
		}

		public String toString() {
			return s;
		}

		/**
		 * Sorts by the text after the last space, so "Jane Q. Doe" sorts under "Doe". If the
		 * surnames are equal, the full strings break the tie, and an empty author sorts first.
		 */
		public int compareTo(Author a) {
			int result = surname().compareTo(a.surname());
			if (result != 0)
				return result;
			else
				return s.compareTo(a.s);
		}

		private String surname() {
			String t = s.trim();
			return t.substring(t.lastIndexOf(' ') + 1);
		}
	}

	/** Implementation **/

	private Boolean active;
	private Title title;
	private Author author;
	private String genre;
	private Integer year;
	private Integer notes;
	/**
	 * Static, so it is shared by every Book in the process and is not written by serialization;
	 * readObject rebuilds it from each restored book.
	 */
	private static Set<String> titles = new HashSet<String>();

	public Book(String srcPath) {
		File srcFile = new File(srcPath);
		create(srcFile, Util.baseName(srcFile), true);
	}

	public Book(File srcFile, String title) {
		create(srcFile, title, false);
	}

	/**
	 * Chooses a unique title, copies or moves the source to that title's zip path, and then reads
	 * the entry count into notes. If any step throws, the error is shown and the fields that would
	 * have been set after that step stay null.
	 */
	private void create(File srcFile, String title, boolean copyFile) {
		if (title.length() == 0)
			title  ="Book";

		// Adds the first unused numeric suffix. If "Book" and "Book-1" are both taken, the title
		// becomes "Book-2".
		if (titles.contains(title)) {
			int i = 0;
			String newTitle;
			do newTitle = title + "-" + ++i;
			while (titles.contains(newTitle));
			title = newTitle;
		}

		ZipFile zip = null;
		try {
			this.title = new Title(title);
			File dstFile = getFile();
			if (copyFile)
				Util.copyFile(srcFile, dstFile);
			else if (!srcFile.renameTo(dstFile))
				throw new IOException(
					"Cannot move file " + srcFile + " to " + dstFile + "."
				);
			// The title is registered only after the file is in place, so a failed copy or move
			// does not reserve the name.
			titles.add(title);
			zip = getZipFile();
			// notes holds the number of entries in the zip, which is read once at creation.
			notes = zip.size();
			active = new Boolean(false);
			author = new Author("");
			genre = "";
		} catch (Exception e) {
			WordPod.showError(e);
		} finally {
			try {
				if (zip != null)
					zip.close();
			} catch (IOException e) {
				WordPod.showError(e);
			}
		}
	}

	/**
	 * The path depends only on the title text, which is why titles must stay unique.
	 */
	private File getBookFile(Title title) {
		return new File(OS.getOS().userAppDir(), title + ".zip");
	}

	public File getFile() {
		return getBookFile(title);
	}

	public ZipFile getZipFile() throws ZipException, IOException {
		return new ZipFile(getFile());
	}

	public Boolean isActive() {
		return active;
	}

	public Title getTitle() {
		return title;
	}

	public Author getAuthor() {
		return author;
	}

	public String getGenre() {
		return genre;
	}

	public Integer getYear() {
		return year;
	}

	public Integer getNotes() {
		return notes;
	}

	/**
	 * The title is rejected if it is null, empty or already used by another book; setting the
	 * current title again does nothing.
	 */
	public void setTitle(Title title) {
		if  (title == null || title.toString().length() == 0) {
			WordPod.showError("A book must have a title.");
			return;
		}

		if (this.title.toString().equals(title.toString()))
			return;

		if (titles.contains(title.toString())) {
			WordPod.showError("A book with that title already exists.");
			return;
		}

		// The file is renamed first, and the set and field change only if that rename succeeds, so
		// the set and the file name stay in step.
		if (getFile().renameTo(getBookFile(title))) {
			titles.remove(this.title.toString());
			this.title = title;
			titles.add(title.toString());
		} else {
			WordPod.showError(
				"Could not rename file " + this.title + " to " + title + "."
			);
		}
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public void setAuthor(Author author) {
		if (author == null)
			author = new Author("");
		this.author = author;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public void setYear(Integer year) {
		this.year = year;
	}

	public void setNotes(Integer notes) {
		this.notes = notes;
	}

	/**
	 * The title is released for reuse only if the file was actually deleted.
	 */
	public void delete() {
		if (getFile().delete())
			titles.remove(title.toString());
		else
			WordPod.showError("Could not delete file " + title + ".");
	}

	/**
	 * Order is author, then year with missing years first, then title.
	 */
	public int compareTo(Book b) {
		int result;

		result = author.compareTo(b.author);
		if (result != 0)
			return result;

		result = compareObjects(year, b.year);
		if (result != 0)
			return result;

		return title.compareTo(b.title);
	}

	/**
	 * Treats null as smaller than any value and two nulls as equal, so books without a year sort
	 * before dated ones.
	 */
	private int compareObjects(Comparable a, Comparable b) {
		if (a == null && b == null)
			return 0;
		if (a == null)
			return -1;
		if (b == null)
			return 1;
		return a.compareTo(b);
	}

	private String removeThe(String s) {
		if (s.toLowerCase().startsWith("the "))
			return s.substring(4);
		else
			return s;
	}

	private String lastWord(String s) {
		s = s.trim();
		return s.substring(s.lastIndexOf(' ') + 1);
	}

	/**
	 * Static fields are not restored by serialization, so each deserialized book registers its
	 * title again to keep later uniqueness checks correct.
	 */
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		titles.add(title.toString());
	}
}
