/*
 * Editor state saved with a project document under the "settings" element: the file picker's
 * source, location and horizontal scroll, plus the active group. Values are kept as strings or an
 * int for serialization and converted on access. getActiveGroup checks the stored id against the
 * owning ProjectDocument held in the transient parent field, so parent must be set before it is
 * called.
 */
package de.brilaro.cewe.wdyppm.v20141215;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import std.Optional;
import std.datasource.abstractions.dao.Id;

@Root(name = "settings")
public class EditorSettings implements Hashable {
	@Attribute
	String			filePickerSrc;

	@Attribute
	String	filePickerUri;
	@Attribute
	int						filePickerScrollPositionHorizontal;
	@Attribute
	String					activeGroupId;

	/**
	 * Falls back to the first group when the stored id is unset or not in the document, e.g. an
	 * unknown id with groups [A, B] gives A. It returns null when the document has no groups, and
	 * returns g unchanged when the document has it.
	 */
	public GroupId getActiveGroup() {
		GroupId g = GroupId.fromString(activeGroupId);
		if (g != null && !parent.hasGroup(g)) {
			if (parent.groups != null && parent.groups.size() > 0) {
				return parent.groups.get(0).getId();
			} else {
				return null;
			}
		} else if (g == null) {
			if (parent.groups != null && parent.groups.size() > 0) {
				return parent.groups.get(0).getId();
			}
		}

		return g;
	}
	
	public ProjectDocument getParentDocument(){
		return parent;
	}

	/**
	 * Not serialized and not copied by createCopy; the owning document sets it.
	 */
	transient ProjectDocument	parent;

	public void setActiveGroup(GroupId group) {
		if (group == null) {
			activeGroupId = null;
		} else {
			activeGroupId = group.name();
		}
	}

	/**
	 * A stored value that fails to parse gives null instead of an exception.
	 */
	public Id getFilePickerUri() {
		if (filePickerUri == null) {
			return null;
		}
		Optional<Id> om = Id.parse(filePickerUri);
		if (om.isPresent()) {
			return om.get();
		}
		return null;
	}

	public void setFilePickerUri(Id filePickerUri) {
		if (filePickerUri == null) {
			this.filePickerUri = null;
		} else {
			this.filePickerUri = filePickerUri.toString();
		}
	}

	public String getFilePickerSrc() {
		return filePickerSrc;
	}

	public void setFilePickerSrc(String filePickerSrc) {
		this.filePickerSrc = filePickerSrc;
	}

	public int getFilePickerScrollPositionHorizontal() {
		return filePickerScrollPositionHorizontal;
	}

	public void setFilePickerScrollPositionHorizontal(int filePickerScrollPositionHorizontal) {
		this.filePickerScrollPositionHorizontal = filePickerScrollPositionHorizontal;
	}

	@Override
	public void hash(HashCalculator c) {
		c.update(filePickerSrc);
		c.update(filePickerUri);
		c.update(filePickerScrollPositionHorizontal);
		c.update(activeGroupId);
	}

	/**
	 * A null input gives null. parent isn't copied, so the copy needs its document before
	 * getActiveGroup is called.
	 */
	public static EditorSettings createCopy(EditorSettings editorSettings) {
		if (editorSettings == null) {
			return null;
		}
		EditorSettings other = new EditorSettings();
		other.activeGroupId = editorSettings.activeGroupId;
		other.filePickerScrollPositionHorizontal = editorSettings.filePickerScrollPositionHorizontal;
		other.filePickerSrc = editorSettings.filePickerSrc;
		other.filePickerUri = editorSettings.filePickerUri;
		return other;
	}

}
