package com.mivorio.dev455392.app990339;

/** Receives the outcome of a ShoutcastInfoTask, on the main thread. */
interface AudioItemListener {
    void onShoutcastInfo(ShoutcastInfo info);

    /**
     * The lookup failed: url is the stream URL the task was given, errorCode one of the
     * ShoutcastInfoTask codes (BAD_URL, NO_CONNECTION, NO_STATUS_LINE) or the HTTP response code.
     */
    void onError(String url, int errorCode);
}
