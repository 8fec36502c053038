/*
 * Adapts a PropertiesVideo to the ResourceHolder interface: the holder id is read from and written
 * to the video URI of the wrapped object, and the target bitrate is passed through from it
 * unchanged.
 */
package de.brilaro.cewe.wdyppm.v1;

import javax.annotation.Nullable;

import std.datasource.abstractions.dao.Id;

/**
 * {@link ProjectResourceAccess.ResourceHolder} for a video resource.
 */
public class VideoResourceHolder implements ProjectResourceAccess.ResourceHolder {
    private PropertiesVideo mPropertiesVideo;


    public VideoResourceHolder(PropertiesVideo propertiesVideo) {
        mPropertiesVideo = propertiesVideo;
    }

    @Override
    public void setId(@Nullable Id id) {
        mPropertiesVideo.setVideoURI(id);
    }

    @Override
    @Nullable
    public Id getId() {
        return mPropertiesVideo.getVideoURI();
    }

    public int getTargetBitrate() {
        return mPropertiesVideo.getTargetBitrate();
    }

}
