/*
 * Single-method callback that passes the implementer a Conversation object on a yes answer.
 */
package au.com.belvifen.emotit.listeners;

import au.com.belvifen.emotit.objects.Conversation;

public interface DeleteConversationWarningDialogListener {
    public void onYesClick(Conversation conversation);
}
