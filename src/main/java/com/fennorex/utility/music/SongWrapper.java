/*
 * Parses an NBS song file once, at construction, and hands out the resulting Song, for example to
 * RSPWrapper.
 */
package com.fennorex.utility.music;

import com.xxmicloxx.NoteBlockAPI.model.Song;
import com.xxmicloxx.NoteBlockAPI.utils.NBSDecoder;

import java.io.File;

public class SongWrapper {

    private final Song song;

    public SongWrapper(File songFile) {
        song = NBSDecoder.parse(songFile);
    }

    public Song getSong(){
        return song;
    }
}
