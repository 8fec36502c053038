/*
 * Stores editor UI state (the active group, a predefined project id, the file picker's source,
 * directory and first visible file, plus three deprecated fields) as XML attributes of a settings
 * element. Ids are kept as plain strings and parsed into GroupId or Id when read, so every setter
 * turns its argument back into a string. getActiveGroup checks the stored group against the parent
 * document and falls back to its first group. hash, createCopy, equals and hashCode all work on
 * the same eight attribute fields and leave out the parent link.
 */
package de.brilaro.cewe.wdyppm.v1;

import de.brilaro.core.lang.HashCalculator;
import de.brilaro.core.lang.Hashable;
import de.brilaro.xml.serializer.reflection.Attribute;
import de.brilaro.xml.serializer.reflection.Root;

import std.Optional;
import std.datasource.abstractions.dao.Id;

@Root(name = "settings")
public class EditorSettings implements Hashable {
    /**
     * Not serialized, not copied by createCopy and not part of equality. getActiveGroup
     * dereferences it without a null check, so it must be set before that call.
     */
    transient ProjectDocument parent;// non sync pls
    @Attribute
    String activeGroupId;
    @Attribute
    String predefinedProjectId;
    @Attribute
    String filePickerSourceId;
    @Attribute
    String filePickerFirstVisibleFile;
    @Attribute
    String filePickerDirectory;
    @Attribute
    @Deprecated
    String filePickerUri;
    @Attribute
    @Deprecated
    String filePickerSrc;
    @Attribute
    @Deprecated//we dont need this anymore
    int filePickerScrollPositionHorizontal;

    /**
     * Parses the stored name. If it is missing or names a group the parent lacks, this returns the
     * id of the parent's first group, or null when the parent has no groups; the stored value
     * itself is left unchanged. Example: activeGroupId "g7" is not in the parent and the groups
     * are [g1, g2], so the result is g1's id.
     */
    public synchronized GroupId getActiveGroup() {
        GroupId activeGroup = GroupId.fromString(activeGroupId);
        if (activeGroup != null && !parent.hasGroup(activeGroup)) {
            if (parent.groups != null && parent.groups.size() > 0) {
                return parent.groups.get(0).getId();
            } else {
                return null;
            }
        } else if (activeGroup == null) {
            if (parent.groups != null && parent.groups.size() > 0) {
                return parent.groups.get(0).getId();
            } else {
                return null;
            }
        }
        return activeGroup;
    }

    /**
     * Gefahr! vorsicht, getActiveGroup kann konsistent invalid sein, diese funktion darf sonst nur in serialize verwendet werden!
     */
    public synchronized GroupId getActiveGroupUnchecked() {
        return GroupId.fromString(activeGroupId);
    }

    public synchronized ProjectDocument getParentDocument() {
        return parent;
    }

    /**
     * Stores the id's name, which getActiveGroup parses back with GroupId.fromString; null clears
     * the selection.
     */
    public synchronized void setActiveGroup(GroupId groupId) {
        if (groupId == null) {
            activeGroupId = null;
        } else {
            activeGroupId = groupId.name();
        }
    }

    public synchronized String getFilePickerSourceId() {
        return filePickerSourceId;
    }

    public synchronized void setFilePickerSourceId(String filePickerSourceId) {
        this.filePickerSourceId = filePickerSourceId;
    }

    /**
     * Yields whatever Id.parse makes of the stored string, including when the field is null.
     */
    public synchronized Optional<Id> getFilePickerDirectory() {
        return Id.parse(filePickerDirectory);
    }

    /**
     * Stored through toString, so reading it back depends on Id.parse accepting that form.
     */
    public synchronized void setFilePickerDirectory(Id id) {
        if (id == null) {
            filePickerDirectory = null;
        } else {
            filePickerDirectory = id.toString();
        }
    }

    /**
     * Same string round trip as the directory field.
     */
    public synchronized Optional<Id> getFilePickerFirstVisibleFile() {
        return Id.parse(filePickerFirstVisibleFile);
    }

    public synchronized void setFilePickerFirstVisibleFile(Id id) {
        if (id == null) {
            filePickerFirstVisibleFile = null;
        } else {
            filePickerFirstVisibleFile = id.toString();
        }
    }

    public synchronized String getPredefinedProjectId() {
        return predefinedProjectId;
    }

    public synchronized void setPredefinedProjectId(String predefinedProjectId) {
        this.predefinedProjectId = predefinedProjectId;
    }

    /**
     * Feeds every attribute, deprecated ones included, in a fixed order; reordering these calls
     * changes the hash of unchanged settings.
     */
    @Override
    public synchronized void hash(HashCalculator hashCalculator) {
        hashCalculator.update(filePickerSrc);
        hashCalculator.update(filePickerUri);
        hashCalculator.update(filePickerScrollPositionHorizontal);
        hashCalculator.update(activeGroupId);
        hashCalculator.update(predefinedProjectId);
        hashCalculator.update(filePickerSourceId);
        hashCalculator.update(filePickerDirectory);
        hashCalculator.update(filePickerFirstVisibleFile);
    }

    /**
     * Locks on the class object, not on other, so the caller must hold other's lock for a
     * consistent copy, as equals does. parent is not copied.
     */
    public static synchronized EditorSettings createCopy(EditorSettings other) {
        if(other == null) {
            return null;
        }
        EditorSettings copy = new EditorSettings();
        copy.activeGroupId = other.activeGroupId;
        copy.filePickerScrollPositionHorizontal = other.filePickerScrollPositionHorizontal;
        copy.filePickerSrc = other.filePickerSrc;
        copy.filePickerUri = other.filePickerUri;
        copy.predefinedProjectId = other.predefinedProjectId;
        copy.filePickerSourceId = other.filePickerSourceId;
        copy.filePickerDirectory = other.filePickerDirectory;
        copy.filePickerFirstVisibleFile = other.filePickerFirstVisibleFile;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // The other object is copied under its own lock, then compared under this object's lock.
        EditorSettings that;
        synchronized (o) {
            that = createCopy((EditorSettings) o);
        }
        // Only one of the two locks is held at any moment, so two threads comparing a and b in
        // opposite directions cannot block each other.
        synchronized (this) {

            // All eight attribute fields are compared, null-safe for the strings, which matches
            // the field set used by hashCode.
            if (filePickerScrollPositionHorizontal != that.filePickerScrollPositionHorizontal)
                return false;
            if (activeGroupId != null ? !activeGroupId.equals(that.activeGroupId) : that.activeGroupId != null)
                return false;
            if (filePickerUri != null ? !filePickerUri.equals(that.filePickerUri) : that.filePickerUri != null)
                return false;
            if (predefinedProjectId != null ? !predefinedProjectId.equals(that.predefinedProjectId) : that.predefinedProjectId != null)
                return false;
            if (filePickerSourceId != null ? !filePickerSourceId.equals(that.filePickerSourceId) : that.filePickerSourceId != null)
                return false;
            if (filePickerDirectory != null ? !filePickerDirectory.equals(that.filePickerDirectory) : that.filePickerDirectory != null)
                return false;
            if (filePickerFirstVisibleFile != null ? !filePickerFirstVisibleFile.equals(that.filePickerFirstVisibleFile) : that.filePickerFirstVisibleFile != null)
                return false;
            return filePickerSrc != null ? filePickerSrc.equals(that.filePickerSrc) : that.filePickerSrc == null;

        }
    }

    @Override
    public synchronized int hashCode() {
        // Uses the same fields as equals with the usual 31 multiplier, so equal settings give
        // equal hash codes; the field order here differs from hash(), which does not matter.
        int result = activeGroupId != null ? activeGroupId.hashCode() : 0;
        result = 31 * result + (filePickerUri != null ? filePickerUri.hashCode() : 0);
        result = 31 * result + (filePickerSrc != null ? filePickerSrc.hashCode() : 0);
        result = 31 * result + (predefinedProjectId != null ? predefinedProjectId.hashCode() : 0);
        result = 31 * result + (filePickerSourceId != null ? filePickerSourceId.hashCode() : 0);
        result = 31 * result + (filePickerDirectory != null ? filePickerDirectory.hashCode() : 0);
        result = 31 * result + (filePickerFirstVisibleFile != null ? filePickerFirstVisibleFile.hashCode() : 0);
        result = 31 * result + filePickerScrollPositionHorizontal;
        return result;
    }
}
