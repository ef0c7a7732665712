package au.com.belvifen.emotit;

import au.com.belvifen.emotit.objects.Message;

import java.util.Comparator;

// comparator for messages ascending order, returns older than newer

public class MessagesComparatorAsc implements Comparator<Message>
{
	@Override
    public int compare(Message lhs, Message rhs)
    {
		// in ascending order return older date
		return (lhs.getSentAt() < rhs.getSentAt()) ? -1 : (lhs.getSentAt() == rhs.getSentAt()) ? 0 : 1;
    }
}
