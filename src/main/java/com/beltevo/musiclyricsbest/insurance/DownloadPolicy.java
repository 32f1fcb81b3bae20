/*
 * Static check, with no instances, of whether a new download may start right now.
 */
package com.beltevo.musiclyricsbest.insurance;

public final class DownloadPolicy
{
    private DownloadPolicy()
    {
    }

    /**
     * Downloads go to external storage, so they are allowed only while it is writable.
     */
    public static boolean isDownloadAllowed()
    {
        return StorageUtils.isWritable();
    }
}
