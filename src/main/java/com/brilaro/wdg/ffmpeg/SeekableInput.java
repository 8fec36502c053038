/*
 * Random-access media source with fseek-style positioning and a known total size.
 */
package com.brilaro.wdg.ffmpeg;

/**
 * A source of media data which can seek (whence as in fseek: 0 set, 1 current, 2 end; 0x10000 asks for the size).
 */
public interface SeekableInput extends InputAbstraction {
    long seek(long pos, int whence);

    long filesize();
}
