/*
 * Single-method callback that passes the implementer the Contact to remove.
 */
package au.com.belvifen.emotit.listeners;

import au.com.belvifen.emotit.objects.Contact;

public interface ParticipantsAdapterListener {
	public void onRemoveParticipant(Contact contact);
}
