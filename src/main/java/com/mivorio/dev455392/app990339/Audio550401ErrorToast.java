/*
 * A Runnable posted after a failed track lookup: it removes the metadata progress dialog, using
 * Audio550399's dialog id, and shows a long error toast.
 */
package com.mivorio.dev455392.app990339;

import android.widget.Toast;

final class Audio550401ErrorToast implements Runnable
{
    Audio550401ErrorToast (final Audio550401 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog (Audio550399.DIALOG_METADATA);
        Toast.makeText (this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio550401 owner;
}
