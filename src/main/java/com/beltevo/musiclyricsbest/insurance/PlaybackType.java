/*
 * The two ways remote tracks can be played, chosen between them.
 */
package com.beltevo.musiclyricsbest.insurance;

/**
 * How remote tracks are played: streamed, or downloaded first.
 */
public enum PlaybackType
{
    STREAM,
    DOWNLOAD
}
