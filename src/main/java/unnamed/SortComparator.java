package unnamed;

import java.util.Comparator;

public final class SortComparator implements Comparator<Object> {
	public final int mode;
	public SortComparator(int b) {mode=b;}
	public int compareSpanEntries(Segment a,Segment b){
		// Mode 5 orders by position; any other mode orders by bottom.
		switch (mode) {
		case 5:
			return Integer.compare(a.left, b.left);
		default:
			return Integer.compare(a.bottom, b.bottom);
		}}
	public int compareSegments(Segment a,Segment b){
		switch (mode) {
		case 0:
			return Integer.compare(a.left, b.left);
		case 1:
			return Integer.compare(a.bottom, b.bottom);
		default:
			return Integer.compare(a.left, b.left);
		}}
	@Override
	public int compare(Object p0,Object p1){
		// The mode selects both the key and the element type. Elements of another type throw
		// ClassCastException. Modes 0 and 2 sort by position, mode 1 by bottom, and unknown modes by
		// int[0].
		switch (mode) {
		
		case 0:
			return compareSegments((Segment) p0,(Segment) p1);
		case 1:
			return compareSegments((Segment) p0,(Segment) p1);
		case 2:
			return compareSegments((Segment) p0,(Segment) p1);
		case 3:
			return Double.compare(((Bounds) p0).left ,((Bounds) p1).left );
		case 4:
			return Double.compare(((RangeData) p0).top ,((RangeData) p1).top );
		case 5:
			return compareSpanEntries((Segment) p0,(Segment) p1);
		case 6:
			return compareSpanEntries((Segment) p0,(Segment) p1);
		case 7:
			return Integer.compare(((SelectionState) p0).top ,((SelectionState) p1).top );
		default:
			return Integer.compare(((int[]) p0)[0] ,((int[]) p1)[0] );
			
		}}
	}
