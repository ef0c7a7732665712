/*
 * Single-method callback that passes the implementer a PresetMessage object on a yes answer.
 */
package au.com.belvifen.emotit.listeners;

import au.com.belvifen.emotit.objects.PresetMessage;

public interface DeletePresetMessageWarningDialogListener {
    public void onYesClick(PresetMessage pm);
}
