/*
 * Supplies the Audio550401 screen's fixed resources and names to the Audio550399 base by
 * overriding its hooks. Each hook either returns a constant or delegates straight to static
 * members of Audio550401_PlaylistManager. Because of that, the playlist shared through
 * setManagerPlaylist and getManagerPlaylist is held by that manager class, not by this screen
 * instance.
 */
package com.mivorio.dev455392.app990339;

import android.content.Intent;

/**
 * The Audio550399 screen with a playlist of its own: its tracks, title and row layout, its
 * playlist path and files, its playlist manager and its track-info helpers.
 */
public class Audio550401
    extends Audio550399
{
    @Override
    protected int getTitleId()
    {
        return R.string.Audio550401_activity_title;
    }

    @Override
    protected int getTrackFilesId()
    {
        return R.array.Audio550401_track_files;
    }

    @Override
    protected int getTrackTitlesId()
    {
        return R.array.Audio550401_track_titles;
    }

    @Override
    protected int getTrackDescriptionsId()
    {
        return R.array.Audio550401_track_descriptions;
    }

    /**
     * Each entry here is a track type: the lower-cased name of an AudioItem.Type, so asset, remote
     * or live_stream.
     */
    @Override
    protected int getTrackTypesId()
    {
        return R.array.Audio550401_track_types;
    }

    @Override
    protected int getRowLayoutId()
    {
        return R.layout.audio_list_row_audio550401;
    }

    @Override
    protected String getPlaylistPath()
    {
        return "Audio550401/playlist_1";
    }

    @Override
    protected String getPlaylistFileName()
    {
        return "Audio550401_playlist.json";
    }

    @Override
    protected String getCacheFileName()
    {
        return "Audio550401_cache.dat";
    }

    @Override
    protected Class<?> getManagerClass()
    {
        return Audio550401_PlaylistManager.class;
    }

    @Override
    protected String getManagerPrefix()
    {
        return Audio550401_PlaylistManager.getActionPrefix();
    }

    /**
     * The manager reads the status with this screen as its context; the screen keeps no status of
     * its own.
     */
    @Override
    protected PlaylistStatus getManagerStatus()
    {
        return Audio550401_PlaylistManager.getStatus(this);
    }

    @Override
    protected Intent newLoadIntent(String filename)
    {
        return Audio550401_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * A static setter, so every Audio550401 screen instance sees the same playlist after this
     * call.
     */
    @Override
    protected void setManagerPlaylist(Playlist p)
    {
        Audio550401_PlaylistManager.setSharedPlaylist(p);
    }

    @Override
    protected Playlist getManagerPlaylist()
    {
        return Audio550401_PlaylistManager.getSharedPlaylist();
    }

    /**
     * Each of these three factories builds a new helper bound to this screen and one item, so a
     * result is reported against the item it was requested for.
     */
    @Override
    protected AudioItemListener createAudioListener(AudioItem item)
    {
        return new Audio550401AudioListener(this, item);
    }

    @Override
    protected TrackInfoCallback createTrackInfoCallback(AudioItem item)
    {
        return new Audio550401TrackInfoCallback(this, item);
    }

    @Override
    protected Runnable createRefresher(AudioItem item)
    {
        return new Audio550401Refresher(this, item);
    }
}
