/*
 * Exposes typed EXIF reading; reading may throw FileSystemException.
 */
package com.brilaro.wdg.vfs;

public interface AbstractionTypedExifRead {
    com.brilaro.wdg.MetaTags.IExifRead getExif() throws de.brilaro.vfs.FileSystemException;
}
