/*
 * Orders contacts by the first character of their display name alone, ignoring case.
 */
package au.com.belvifen.emotit;

import au.com.belvifen.emotit.objects.Contact;

import java.util.Comparator;

// comparator for contacts ascending order

public class ContactsComparatorAsc implements Comparator<Contact>
{
	@Override
    public int compare(Contact lhs, Contact rhs)
    {
		// separate first letter 
		String lhsfl = lhs.displayName.substring(0,1);
		String rhsfl = rhs.displayName.substring(0,1);
        // "Adam" and "anna" compare equal, since only "A" and "a" are compared.
        return lhsfl.compareToIgnoreCase(rhsfl);
    }
}
