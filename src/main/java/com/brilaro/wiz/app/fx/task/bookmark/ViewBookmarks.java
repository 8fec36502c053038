/*
 * A JavaFX panel that keeps a list of repository bookmarks in bookmarks.xml under the app's home
 * folder. It shows one row per bookmark, and each row has a context menu for deleting, revealing,
 * exporting or opening that repository. A toolbar menu adds repositories from a local folder, a
 * wiz archive or a zip file. Each bookmark stores the path of a .wiz metadata folder, and its
 * display name is that folder's parent. Adding or removing a bookmark always saves the file first
 * and then rebuilds the list, so row indexes stay the same as bookmark indexes.
 */
package com.brilaro.wiz.app.fx.task.bookmark;

import com.brilaro.wiz.Archive;
import com.brilaro.wiz.Options;
import com.brilaro.wiz.Wiz;
import com.brilaro.wiz.app.fx.Util;
import com.brilaro.wiz.app.fx.WizApp;
import com.brilaro.wiz.app.fx.task.explorer.ViewTools;

import io.Files;
import io.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import std.Lang;
import std.Panic;
import std.datasource.abstractions.dao.Path;

public class ViewBookmarks extends VBox {
	private final WizApp app;
	/**
	 * In-memory copy of the saved bookmarks. Its order must match the rows of the list, because
	 * every cell action looks up a bookmark by the cell's index.
	 */
	private Bookmarks bookmarks;

	private ListView<String> list;

	public ViewBookmarks(WizApp app) {
		this.app = app;
		// The bookmarks are loaded before the list is built, so that refreshList further down has
		// data to show.
		bookmarks = readBookmarks();
		setFillWidth(true);

		MenuButton addNew = new MenuButton("+ new Repository");

		MenuItem open = new MenuItem("Add existing local repository");
		open.setOnAction(e -> {
			addRepoFromDir();
		});
		addNew.getItems().add(open);

		MenuItem addFromZip = new MenuItem("Add from Zip or Wiz-Archive");
		addFromZip.setOnAction(e -> {
			addRepoFromZip();
		});
		addNew.getItems().add(addFromZip);

		HBox hbox = new HBox();
		hbox.setAlignment(Pos.TOP_RIGHT);
		hbox.setPadding(new Insets(8, 8, 8, 8));
		hbox.getChildren().add(addNew);
		getChildren().add(hbox);

		list = new ListView<>();
		list.setStyle("-fx-border-color: white;");
		// Each cell builds its own context menu. The handlers read cell.getIndex() only when
		// clicked, so a recycled cell acts on whatever row it currently shows.
		list.setCellFactory(view -> {
			ListCell<String> cell = new ListCell<>();

			ContextMenu contextMenu = new ContextMenu();
			MenuItem del = new MenuItem("Delete");
			del.setOnAction(e -> {
				performDelete(cell.getIndex());
			});
			contextMenu.getItems()
					.addAll(new MenuItem[] { del });

			MenuItem revealInFinder = new MenuItem("Reveal in Finder");
			revealInFinder.setOnAction(e -> {
				revealInFinder(cell.getIndex());
			});
			contextMenu.getItems()
					.addAll(new MenuItem[] { revealInFinder });

			MenuItem exportBare = new MenuItem("Export bare repository as Zip");
			exportBare.setOnAction(e -> {
				exportBareRepositoryAsZip(cell.getIndex());
			});
			contextMenu.getItems()
					.addAll(new MenuItem[] { exportBare });

			MenuItem exportBareWiz = new MenuItem("Export bare repository as wiz archive (recommended)");
			exportBareWiz.setOnAction(e -> {
				exportBareRepositoryAsWizArchives(cell.getIndex());
			});
			contextMenu.getItems()
					.addAll(new MenuItem[] { exportBareWiz });

			MenuItem openInToolbox = new MenuItem("Open in Toolbox");
			openInToolbox.setOnAction(e -> {
				openInToolBox(cell.getIndex());
			});
			contextMenu.getItems()
					.addAll(new MenuItem[] { openInToolbox });

			cell.textProperty().bind(cell.itemProperty());

			// Only non-empty cells get the menu, so blank rows below the last bookmark offer no
			// action that would index past the bookmark list.
			cell.emptyProperty().addListener((obs, wasEmpty, isNowEmpty) -> {
				if (isNowEmpty) {
					cell.setContextMenu(null);
				} else {
					cell.setContextMenu(contextMenu);
				}
			});

			// Selecting a row hands its .wiz folder to the app for display. The isEmpty check
			// skips blank cells, which have no matching bookmark.
			cell.selectedProperty().addListener((value, s, newValue) -> {
				if (!cell.isEmpty() && newValue) {
					Bookmark b = bookmarks.getBookmarks().get(cell.getIndex());
					app.showRepository(new File(b.getFolder()));
				}
			});

			return cell;
		});

		// This must run after the list is created, because refreshList replaces its items.
		refreshList();
		getChildren().addAll(list);
		VBox.setVgrow(list, Priority.ALWAYS);
	}

	/**
	 * Use file chooser to load an arbitrary file (zip or wiz archive).
	 */
	private void addRepoFromZip() {
		FileChooser chooser = new FileChooser();
		File file = chooser.showOpenDialog(null);
		if (file == null) {
			return;
		}

		// The file is tested as a wiz archive first, and only a non-archive is unpacked as a zip.
		if (!archiveConvert(file)) {
			zipDeflate(file);
		}
	}

	/**
	 * Tries to convert the arbitrary file from a wiz archive into a repository. If the file is not a wiz archive,
	 * simply return false.
	 *
	 * @return true if successfully converted the wiz archive, otherwise false if the file is not
	 * a wiz archive.
	 */
	private boolean archiveConvert(File file) {
		try {
			if (Archive.isArchive(Options.OptionsBuilder.createDefaultV1().create(), file)) {
				// The exists check looks at the inner .wiz folder. For /x/r.bin it tries
				// /x/r.bin.wiz/.wiz, then /x/r.bin.wiz1/.wiz, then /x/r.bin.wiz2/.wiz, and so on.
				File folder = new File(file.getParentFile(), file.getName() + ".wiz" + "/.wiz");
				int i = 1;
				while (folder.exists()) {
					folder = new File(file.getParentFile(), file.getName() + ".wiz" + i + "/.wiz");
					i++;
				}
				Files.mkdirs(folder);
				Archive.asWiz(Options.OptionsBuilder.createDefaultV1().create(), file, folder, Archive.ConvertOption.Copy);
				// The bookmark points at the .wiz folder, so its name becomes the parent folder
				// name, for example "r.bin.wiz".
				addBookmark(folder);
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setTitle("Create a new Wiz repository");
				alert.setHeaderText("Deflation complete");
				alert.setContentText("Deflated to " + folder);
				alert.showAndWait();
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			throw new Panic(e);
		}
	}

	private void zipDeflate(File file) {
		File folder;
		try {
			// Names differ from archiveConvert here: a.zip becomes a.zip.wiz, then a.zip.wiz.1,
			// a.zip.wiz.2, and the exists check is on the outer folder.
			folder = new File(file.getParentFile(), file.getName() + ".wiz");
			int i = 1;
			while (folder.exists()) {
				folder = new File(file.getParentFile(), file.getName() + ".wiz." + i);
				i++;
			}

			Files.mkdirs(folder);

			// The trailing separator keeps a sibling such as a.zip.wiz.1 from passing the prefix
			// test for a.zip.wiz. Entries like "../x" whose canonical path leaves the folder stop
			// the import, and files extracted before them remain.
			String folderCanonical = folder.getCanonicalPath() + File.separator;

			try (ZipFile zipFile = new ZipFile(file)) {
				Enumeration<? extends ZipEntry> entries = zipFile.entries();

				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();

					String zipName = entry.getName();

					// getSize() returns -1 when the size is unknown, and such entries are still
					// extracted, since only zero is skipped.
					if (entry.getSize() == 0) {
						// skip directories and empty entries
						continue;
					}

					File dst = new File(folder, zipName);
					if (!dst.getCanonicalPath().startsWith(folderCanonical)) {
						throw new IOException("zip entry is outside of the target folder: " + zipName);
					}
					// Parents are created for each entry because directory entries themselves are
					// skipped.
					Files.mkdirs(dst.getParentFile());
					try (FileOutputStream out = new FileOutputStream(dst)) {
						Streams.transfer(zipFile.getInputStream(entry), out);
					}
				}
			}

			// A zip without a top-level .wiz is treated as bare repository contents and moved into
			// a new .wiz. The children are listed before mkdirs, so .wiz is never moved into
			// itself.
			File wizData = new File(folder, ".wiz");
			if (!wizData.exists()) {
				List<File> files = Files.listChildren(folder);
				Files.mkdirs(wizData);
				Path folderPath = Path.fromFile(folder);

				for (File f : files) {
					Path childPath = Path.fromFile(f);
					// For folder/packs the relative path is "packs", so the target is
					// folder/.wiz/packs.
					Path dstSubPath = childPath.relativeTo(folderPath);

					Files.move(f, new File(wizData, dstSubPath.toString()), Files.MoveOption.MoveOrIgnore);
				}
			}

			addBookmark(new File(folder, ".wiz"));

			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setTitle("Create a new Wiz repository");
			alert.setHeaderText("Deflation complete");
			alert.setContentText("Deflated to " + folder);
			alert.showAndWait();
		} catch (IOException e) {
			throw new Panic(e);
		}
	}

	/**
	 * A folder counts as bare only when it has both a packs directory and a wiz.idx file.
	 */
	private boolean isBare(File file) {
		File packs = new File(file, "packs");
		File index = new File(file, "wiz.idx");
		return packs.isDirectory() && index.isFile();
	}

	private void addRepoFromDir() {
		DirectoryChooser chooser = new DirectoryChooser();
		File file = chooser.showDialog(null);
		if (file == null) {
			return;
		}

		// Three cases follow. An existing .wiz is bookmarked directly. A bare layout can be
		// converted by moving its contents into .wiz. Any other folder gets a bookmark to a .wiz
		// path that this method does not create.
		File dotWiz = new File(file, ".wiz");
		if (!dotWiz.isDirectory()) {
			if (isBare(file)) {
				Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
				alert.setTitle("Import a bare Wiz repository");
				alert.setHeaderText("The location looks like a bare repository.");
				alert.setContentText("Do you want to convert it into a Non-bare repository?");
				Optional<ButtonType> result = alert.showAndWait();
				if (result.get() == ButtonType.OK) {
					try {
						// The listing comes before mkdirs so the new .wiz is not among the files
						// moved.
						List<File> files = Files.listChildren(file);
						Files.mkdirs(dotWiz);
						Path folderPath = Path.fromFile(file);

						for (File f : files) {
							Path childPath = Path.fromFile(f);
							Path dstSubPath = childPath.relativeTo(folderPath);

							Files.move(f, new File(dotWiz, dstSubPath.toString()), Files.MoveOption.MoveOrIgnore);
						}
					} catch (IOException e) {
						throw new Panic(e);
					}
					// A bookmark is added only after the conversion is confirmed. Declining leaves
					// the folder and the bookmarks unchanged.
					addBookmark(dotWiz);
				}
			} else {
				Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
				alert.setTitle("Create a new Wiz repository");
				alert.setHeaderText("The location does not yet contain a wiz repository.");
				alert.setContentText("Do you want to create a new one?");
				Optional<ButtonType> result = alert.showAndWait();
				if (result.get() == ButtonType.OK) {
					addBookmark(dotWiz);
				}
			}
		} else {
			addBookmark(dotWiz);
		}
	}

	private void revealInFinder(int index) {
		Bookmark b = bookmarks.getBookmarks().get(index);
		// The .wiz folder's parent is opened, which shows the working folder rather than the
		// metadata folder. JavaFX's host services open it: AWT's Desktop takes the GTK lock that
		// the JavaFX thread already holds and never returns.
		app.getHostServices().showDocument(new File(b.getFolder()).getParentFile().toURI().toString());
	}

	/**
	 * The bookmarked .wiz folder is opened with default V1 options and passed to the explorer
	 * tools.
	 */
	private void openInToolBox(int index) {
		Bookmark b = bookmarks.getBookmarks().get(index);
		File dir = new File(b.getFolder());
		try {
			ViewTools.showExplorerTools(Wiz.createOrOpen(Options.OptionsBuilder.createDefaultV1().create(), dir));
		} catch (IOException e) {
			throw new Panic(e);
		}
	}

	private void exportBareRepositoryAsWizArchives(int index) {
		try {
			FileChooser chooser = new FileChooser();
			File file = chooser.showSaveDialog(null);
			if (file != null) {
				Bookmark b = bookmarks.getBookmarks().get(index);
				File dotWiz = new File(b.getFolder());
				// The chosen save file receives the repository in wiz archive form, which
				// archiveConvert can later turn back into a repository.
				Archive.asArchive(Wiz.createOrOpen(Options.OptionsBuilder.createDefaultV1().create(), dotWiz), file);

				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.setTitle("Exported bare wiz repository into a zip file");
				alert.setHeaderText("Export complete");
				alert.setContentText("Written to " + file);
				alert.showAndWait();

				// Opens the folder that contains the exported file, not the file itself.
				app.getHostServices().showDocument(file.getParentFile().toURI().toString());
			}
		} catch (IOException e) {
			throw new Panic(e);
		}

	}

	private void exportBareRepositoryAsZip(int index) {
		try {
			FileChooser chooser = new FileChooser();
			File file = chooser.showSaveDialog(null);
			if (file == null) {
				return;
			}

			File dotWiz = new File(bookmarks.getBookmarks().get(index).getFolder());
			// Entry names are relative to .wiz, so the zip root holds the bare contents. On
			// re-import, zipDeflate moves them back into a .wiz folder.
			List<File> all = Files.listRecursive(dotWiz);
			Path fromPath = Path.fromFile(dotWiz);
			try (FileOutputStream fout = new FileOutputStream(file);
					ZipOutputStream out = new ZipOutputStream(fout)) {
				for (File child : all) {
					// wiz.lock files are left out of the zip.
					if (child.getName().equals("wiz.lock")) {
						continue;
					}
					Path path = Path.fromFile(child);
					Path rel = path.relativeTo(fromPath);
					// Joining with "/" gives zip-style separators on every OS. For .wiz/packs/p1
					// the name is "packs/p1".
					String name = rel.join("/");
					boolean isFile = true;
					if (child.isDirectory()) {
						// The trailing slash is what marks an entry as a directory in the zip.
						name += "/";
						isFile = false;
					}
					ZipEntry entry = new ZipEntry(name);

					entry.setLastModifiedTime(FileTime.fromMillis(child.lastModified()));
					entry.setSize(isFile ? child.length() : 0);
					// STORED entries need their size and CRC set before putNextEntry, or
					// ZipOutputStream throws. That is why each file is read twice: once here for
					// the checksum and once below for the copy.
					entry.setMethod(ZipEntry.STORED);
					if (isFile) {
						try (FileInputStream inputStream = new FileInputStream(child)) {
							// setCrc rejects values outside 0 to 0xFFFFFFFF. The int checksum is
							// therefore widened as unsigned, so a high-bit value such as -1
							// becomes 4294967295 instead of a negative long.
							entry.setCrc(Integer.toUnsignedLong(Lang.getInt(Streams.crc32(inputStream))));
						}
					} else {
						entry.setCrc(0);
					}

					out.putNextEntry(entry);
					if (isFile) {
						try (FileInputStream inputStream = new FileInputStream(child)) {
							Streams.transfer(inputStream, out);
						}
					}
				}
			}

			Alert alert = new Alert(Alert.AlertType.INFORMATION);
			alert.setTitle("Exported bare wiz repository into a zip file");
			alert.setHeaderText("Export complete");
			alert.setContentText("Written to " + file);
			alert.showAndWait();

			app.getHostServices().showDocument(file.getParentFile().toURI().toString());
		} catch (IOException       e) {
			throw new Panic(e);
		}

	}


	/**
	 * Reading and writing share the same path under the app's home folder. A fresh Bookmarks is
	 * passed to Util.read together with the file.
	 */
	private Bookmarks readBookmarks() {
		File file = new File(app.getFolderHome(), "bookmarks.xml");
		return Util.read(file, new Bookmarks());
	}

	private void writeBookmarks(Bookmarks b) {
		File file = new File(app.getFolderHome(), "bookmarks.xml");
		Util.write(file, b);
	}

	/**
	 * The rows are rebuilt from bookmark names in list order. Then the app is asked to ensure each
	 * bookmarked folder is open, which happens on every refresh, including the first.
	 */
	private void refreshList() {
		List<String> names = new ArrayList<>();
		for (Bookmark b : bookmarks.getBookmarks()) {
			names.add(b.getName());
		}
		ObservableList<String> lst = FXCollections.observableArrayList(names);
		list.setItems(lst);
		for (Bookmark b : bookmarks.getBookmarks()) {
			app.ensureOpen(new File(b.getFolder()));
		}
	}

	/**
	 * For /home/u/proj/.wiz the stored folder is that absolute path and the name is "proj". The
	 * same folder is not checked for and can be added twice.
	 */
	private void addBookmark(File file) {
		Bookmark b = new Bookmark();
		b.setFolder(file.getAbsolutePath());
		b.setName(file.getParentFile().getName());
		bookmarks.getBookmarks().add(b);

		writeBookmarks(bookmarks);
		refreshList();
	}

	private void performDelete(int index) {

		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Confirm remove");
		alert.setHeaderText("Are you sure you want to remove the following items, and all of their children?");
		alert.setContentText("This will remove one or more repository entries, so please choose whether to just remove the bookmarks or to permanently trash these repositories as well.");

		ButtonType buttonTypeNew = new ButtonType("Delete permanently");
		ButtonType buttonTypeCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
		ButtonType buttonRemoveJustBookmarks = new ButtonType("Remove just Bookmarks");

		alert.getButtonTypes()
				.setAll(buttonTypeNew, buttonTypeCancel, buttonRemoveJustBookmarks);

		Optional<ButtonType> result = alert.showAndWait();

		boolean trashAll = false;
		// Only "Delete permanently" sets trashAll. "Remove just Bookmarks" keeps it false, and
		// Cancel leaves the method with nothing changed.
		if (result.get() == buttonTypeNew) {
			trashAll = true;
		} else if (result.get() == buttonTypeCancel) {
			return;
		} else if (result.get() == buttonRemoveJustBookmarks) {
			trashAll = false;
		}

		// The bookmark is removed and saved before the app is told to drop the repository. The
		// index comes from the cell at the moment the menu was used.
		Bookmark del = bookmarks.getBookmarks().remove(index);
		writeBookmarks(bookmarks);
		refreshList();
		app.remove(new File(del.getFolder()));
		if (trashAll) {
			try {
				// The parent of .wiz is deleted, so for /home/u/proj/.wiz the whole /home/u/proj
				// folder goes, working files included.
				Files.delete(new File(del.getFolder()).getParentFile());
			} catch (Files.AccessDeniedException e) {
				throw new Panic(e);
			}
		}
	}

}
