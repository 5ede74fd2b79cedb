/*
 * Tests ResourceListSimilarity on lists of file paths. getSimilarity gives the shared count over
 * the larger list's size after dropping /dev/null, similarity applies a threshold to it, and the
 * SrcOnly variants first keep Java source paths.
 */
package briralor.repository_tooling.release_model_tooling.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ResourceListSimilarityTest {

	private static List<String> list(String... names) {
		// Returns a modifiable ArrayList rather than the fixed-size view from Arrays.asList.
		return new ArrayList<String>(Arrays.asList(names));
	}

	@Test
	public void thresholdIsTakenOnTheLargerList() {
		// 2 of 3 passes while 1 of 2 fails, so the threshold lies above 0.5 and at or below 2/3.
		assertTrue(ResourceListSimilarity.similarity(list("a", "b", "c"), list("a", "b")));
		assertFalse(ResourceListSimilarity.similarity(list("a", "b"), list("a")));
		assertEquals(1.0 / 3, ResourceListSimilarity.getSimilarity(list("a"), list("a", "b", "c")), 1e-9);
	}

	@Test
	public void devNullIsLeftOut() {
		// After every /dev/null is removed both lists are {a}, giving 1.0; the duplicates do not
		// count toward size.
		assertEquals(1.0, ResourceListSimilarity.getSimilarity(list("a", "/dev/null", "/dev/null"), list("/dev/null", "a")), 1e-9);
		// Lists that are empty after removal give 0.0.
		assertEquals(0.0, ResourceListSimilarity.getSimilarity(list("/dev/null"), list("/dev/null")), 1e-9);
	}

	@Test
	public void srcOnlyKeepsJavaSourcePaths() {
		List<String> a = list("src/main/java/A.java", "src/test/java/ATest.java", "pom.xml", "src/main/resources/a.xml");
		List<String> b = list("src/main/java/A.java", "src/test/java/ATest.java", "README.md");
		// On all paths 2 of 4 match, 0.5, which fails; keeping only the two Java source paths on
		// each side gives 1.0.
		assertFalse(ResourceListSimilarity.similarity(a, b));
		assertEquals(1.0, ResourceListSimilarity.getSimilaritySrcOnly(a, b), 1e-9);
		assertTrue(ResourceListSimilarity.similaritySrcOnly(a, b));
	}
}
