package com.briroto.android.lib;

import java.util.Comparator;

/*package*/ interface ContactComparator extends Comparator<GContact> 
{
}
