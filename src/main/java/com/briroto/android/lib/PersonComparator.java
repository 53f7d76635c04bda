package com.briroto.android.lib;

import java.util.Comparator;

/*package*/ interface PersonComparator extends Comparator<GPerson> {}
