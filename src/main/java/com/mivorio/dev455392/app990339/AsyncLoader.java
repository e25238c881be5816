package com.mivorio.dev455392.app990339;

import android.os.AsyncTask;

/**
 * The common base of the track-info lookups (ShoutcastInfoTask, AssetMetadataTask,
 * StreamMetadataTask): a screen keeps the one running so that it can cancel it.
 */
abstract class AsyncLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
