package briralor.repository_tooling.release_model_tooling.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Similarity of two changed-file lists, used to decide whether an unlinked commit resembles a
 * linked one.
 */
public class ResourceListSimilarity {
	
	/**
	 * True if the similarity of both lists is greater than 0.66.
	 * @param elementsA
	 * @param elementsB
	 * @return
	 */
	public static boolean similarity(List<String> elementsA, List<String> elementsB) {
		// Example: 2 of 3 files shared gives 0.667, which passes; 1 of 2 gives 0.5, which does
		// not.
		return getSimilarity(elementsA, elementsB) > 0.66;
	}
	
	/**
	 * Filters into new lists, so the caller's lists are not changed by the removal in
	 * getSimilarity.
	 */
	public static boolean similaritySrcOnly(List<String> elementsA, List<String> elementsB) {
		return similarity(filterSrc(elementsA), filterSrc(elementsB));
	}
	
	/**
	 * A name counts as source if "src/main/java" or "src/test/java" occurs anywhere in it. Null is
	 * never source.
	 */
	private static boolean isSrc(String name) {
		return name != null && 
				(name.indexOf("src/main/java") > -1 || 
				 name.indexOf("src/test/java") > -1);
	}
	
	private static List<String> filterSrc(List<String> elements) {
		List<String> tmpElements = new ArrayList<String>();
		for(String element : elements) {
			if(isSrc(element)) {
				tmpElements.add(element);
			}
		}
		return tmpElements;
	}
	
	/**
	 * Compare two file name lists.
	 * The score is the share of the files of the larger list that also occur in the other list.
	 * Entries "/dev/null" are removed from both lists first.
	 * @param elementsA File names
	 * @param elementsB File names
	 * @return
	 */
	public static double getSimilarity(List<String> elementsA, List<String> elementsB) {
		// Removes in place: the caller's lists lose their "/dev/null" entries.
		elementsA.removeAll(Arrays.asList("/dev/null"));
		elementsB.removeAll(Arrays.asList("/dev/null"));
		
		// If either list is empty after removal, the result is 0.
		if(elementsA.size() > 0 && elementsB.size() > 0) {
			double counter = 0;
			
			List<String> base;
			List<String> other;
			// On equal sizes elementsB is the base. Dividing by the larger list means extra files
			// on either side lower the score. Duplicates in the base are counted each time.
			if(elementsA.size() > elementsB.size()) {
				base = elementsA;
				other = elementsB;
			} else {
				base = elementsB;
				other = elementsA;
			}
			
			for(String file : base) {
				if(other.contains(file)) {
					counter++;
				}
			}
			
			
			
			return counter / (base.size());
		}
		
		return 0;
	}
	
	public static double getSimilaritySrcOnly(List<String> elementsA, List<String> elementsB) {
		return getSimilarity(filterSrc(elementsA), filterSrc(elementsB));
	}
}
