/*
 * Plays a parsed song to a set of players through a NoteBlockAPI radio song player that loops the
 * whole song, forwarding membership, play state, tick position and volume calls straight to it,
 * with destroy passed on unchanged.
 */
package com.fennorex.utility.music;

import com.xxmicloxx.NoteBlockAPI.model.RepeatMode;
import com.xxmicloxx.NoteBlockAPI.songplayer.RadioSongPlayer;

import java.util.Set;
import java.util.UUID;

public class RSPWrapper {

    private final RadioSongPlayer rsp;

    public RSPWrapper(SongWrapper song) {
        rsp = new RadioSongPlayer(song.getSong());
        // Repeat mode ALL makes the song start over when it ends instead of stopping.
        rsp.setRepeatMode(RepeatMode.ALL);
    }

    public void destroy() {
        rsp.destroy();
    }

    public Set<UUID> getPlayers(){
        return rsp.getPlayerUUIDs();
    }

    public void addPlayer(UUID player){
        rsp.addPlayer(player);
    }

    public void removePlayer(UUID player){
        rsp.removePlayer(player);
    }

    public boolean isPlaying(){
        return rsp.isPlaying();
    }

    public void setPlaying(boolean playing){
        rsp.setPlaying(playing);
    }

    public short getTick(){
        return rsp.getTick();
    }

    public void setTick(short tick) {
        rsp.setTick(tick);
    }

    public byte getVolume(){
        return rsp.getVolume();
    }

    public void setVolume(byte volume){
        rsp.setVolume(volume);
    }
}
