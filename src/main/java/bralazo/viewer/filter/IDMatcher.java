package bralazo.viewer.filter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Matches IDs against a comma-separated pattern such as "1-10, 29,50-". An open lower end means 1
 * and an open upper end means Integer.MAX_VALUE. An empty list of ranges matches every ID.
 */
public class IDMatcher {
    private static class IDRange implements Comparable<IDRange> {
    	private int start;
    	private int end;
    	
    	public IDRange(int start, int end) {
    		this.start = start;
    		this.end = end;
    	}
    	
    	public int getStart() {
    		return start;
    	}
    	
    	public int getEnd() {
    		return end;
    	}
    	
    	@Override
    	public int compareTo(IDRange other) {
    		// Orders ranges by start, then by end. match(int[]) relies on this order.
    		int s = start - other.start;
    		if (s == 0) {
    			s = end - other.end;
    		}
    		return s;
    	}
    	
    	public boolean equals(Object obj) {
    		if (obj instanceof IDRange) {
    			IDRange other = (IDRange)obj;
    			if (start == other.start && end == other.end) return true;
    		}
    		return false;
    	}
    }
	
    private static final int START = 0;
    private static final int END = 1;
    
    private int[][] rangeList;
    
    public IDMatcher(String pattern) {
        parseRangeIDList(pattern);
    }
    
    /**
     * Walks ids and ranges together. The ids must be in ascending order, because an earlier id is
     * never revisited. Example: with range 1-10 and ids {0, 2, 100}, 0 lies below the range, then
     * 2 lies inside it, so the result is true.
     */
    public boolean match(int[] ids) {
        int idx = 0, rangeIdx = 0, id;

        // An empty id array never matches, even when the pattern is empty.
        if (ids.length == 0) return false;
        if (rangeList.length == 0) return true;

        id = ids[idx++];
        int[] range = rangeList[rangeIdx++];
        for (;;) {
            if (range[START] > id)  {
                if (idx < ids.length) {
                    id = ids[idx++];
                } else {
                    break;
                }
            } else if (id <= range[END]) {
                return true;
            } else {
                if (rangeIdx < rangeList.length) {
                    range = rangeList[rangeIdx++];
                } else {
                    break;
                }
            }
        }

        return false;
    }
    
    /**
     * Check whether the id range set is matched with the ID.
     * 
     * @param eventID
     * @return true if the ID is matched with the ID range set,
     * 		false otherwise
     */
    public boolean match(int eventID) {
        if (rangeList.length == 0) return true;
        
        for (int i = 0; i < rangeList.length; ++i) {
            if (rangeList[i][START] <= eventID && eventID <= rangeList[i][END]) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Interpret the pattern (delimiter is a comma) which defines the 
     * range of IDs, and parse the string to generate {@link IDRange} set.
     * If a pattern includes a non-numeric string, such as "hello world",
     * the string is simply skipped.
     * 
     * @param pattern pattern of comma-separated integers to define the ID range
     */
    private void parseRangeIDList(String pattern) {
        // A pattern whose tokens are all invalid leaves the list empty, so the matcher then
        // accepts every ID.
        ArrayList<IDRange> rangeList = new ArrayList<IDRange>();
        String[] args = pattern.split(",");

        for (int i = 0; i < args.length; ++i) {
        	String s = args[i].trim();
        	if (s.length() == 0) continue;
        	
    		// Only the first '-' splits a token, so "-5" means 1-5 and "-" alone means 1 to
    		// Integer.MAX_VALUE.
    		int idx = s.indexOf('-');
            if (idx >= 0) {
            	String start = s.substring(0, idx).trim();
            	String end = s.substring(idx + 1).trim();
                try {
                    int startInt = 1;
                    // Numbers outside int range throw NumberFormatException and are skipped with
                    // their token.
                    if (start.length() > 0) startInt = Integer.valueOf(start).intValue();
                    
                    int endInt = Integer.MAX_VALUE;
                    if (end.length() > 0) endInt = Integer.valueOf(end).intValue();

                    rangeList.add(new IDRange(startInt, endInt));
                } catch (NumberFormatException e) {
                	// ignore invalid input
                }
            } else {
            	try {
                    int objID =  Integer.valueOf(s).intValue();
                    rangeList.add(new IDRange(objID, objID));
                } catch (NumberFormatException e) {
                	// ignore invalid input
                }
            }
        }

        // The sort is needed for the merge walk in match(int[]).
        Collections.sort(rangeList);
        
        int idx = 0;
        this.rangeList = new int[rangeList.size()][2];
        for (IDRange range: rangeList) {
        	this.rangeList[idx][START] = range.getStart();
        	this.rangeList[idx][END] = range.getEnd();
        	idx++;
        }
    }
}
