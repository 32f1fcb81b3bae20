package com.beltevo.musiclyricsbest.insurance;

import android.os.AsyncTask;

/**
 * A task that loads a cache map from the named file.
 */
public abstract class CacheLoadTask extends AsyncTask<String, Void, AudioCacheMap>
{
}
