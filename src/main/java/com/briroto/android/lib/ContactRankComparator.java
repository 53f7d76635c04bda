/*
 * Orders contacts by a combined key of contact type rank and per-contact sort rank, and breaks
 * ties by normalized address.
 */
package com.briroto.android.lib;

/*package*/ class ContactRankComparator implements ContactComparator
{
	@Override
	public int compare(GContact o1, GContact o2)
	{
		return compareContacts(o1, o2);
	}

	public int compareContacts(GContact c1, GContact c2)
	{
		// Type rank dominates while sort ranks stay below 100: a phone with sort rank 7 scores 7,
		// an email with sort rank 0 scores 100, so the phone sorts first.
		int t1 = (100 * typeRank(c1.getType())) + c1.getSortRank();
		int t2 = (100 * typeRank(c2.getType())) + c2.getSortRank();
		int order = t1 - t2;

		if (0 == order)
		{
			// Order by address.
			order = c1.getNormalizedAddress().compareTo(c2.getNormalizedAddress());
		}

		return order;
	}

	private static int typeRank(int type)
	{
		int rank = 4;   // Default, lowest priority
		switch (type)
		{
			case GCP.CONTACT_PHONE:
				rank = 0;
				break;

			case GCP.CONTACT_EMAIL:
				rank = 1;
				break;

			case GCP.CONTACT_FACEBOOK:
				rank = 2;
				break;

			case GCP.CONTACT_POSTAL:
				rank = 3;
				break;
		}
		return rank;
	}
}
