/*
 * Runs Main end to end on models built in memory. Bugs with resolution events, persons and commits
 * with changed files are added to a ReleaseModel. run writes the model as RDF into a temporary
 * input folder and calls Main.main with a heuristic name, the input folder and the output folder.
 * The tests then compare the results text file and the candidates read from the output RDF with
 * expected links. Refusals are checked by asserting that the output folder stays empty.
 */
package briralor.repository_tooling.release_model_tooling;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.hp.hpl.jena.query.ParameterizedSparqlString;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;

import briralor.repository_tooling.release_model.HeuristicReleaseModel;
import briralor.repository_tooling.release_model.ReleaseModel;

public class MainTest {

	private static final String NS = "http://briralor.github.io/ontologies/release-model#";

	/**
	 * Gives each test new "in" and "out" folders, removed after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ReleaseModel rm;
	private String project;

	@Before
	public void setUp() throws Exception {
		// A plain ReleaseModel is enough to build the input; outputs are read back with
		// HeuristicReleaseModel in candidates.
		rm = new ReleaseModel();
		rm.loadModel(ReleaseModel.class.getResourceAsStream("/release-model.owl"));
		project = rm.addProject("demo");
	}

	/**
	 * Each timestamp becomes a status event from open to resolved, so bug("A-3", "500", "600") is
	 * resolved twice and bug("B-1") has no events. The key fills both string arguments after the
	 * event list, and candidates reads it back as rm:issue-id.
	 */
	private void bug(String key, String... resolvedAt) {
		List<String> events = new ArrayList<String>();
		for(String timestamp : resolvedAt) {
			events.add(rm.addIssueEvent(timestamp, "status", "open", "resolved", null));
		}
		rm.addBug(project, null, "RESOLVED", null, List.of(), events, key, key, null, "0", List.of());
	}

	/**
	 * Each path becomes a new source-code-file resource; a null issueId leaves the commit without
	 * an issue key.
	 */
	private void commit(String person, String issueId, String message, String timestamp, String commitId, String... files) {
		List<String> resources = new ArrayList<String>();
		for(String file : files) {
			resources.add(rm.addSourceCodeFile(file, "1", "10"));
		}
		rm.addChangeSet(project, person, List.of(), issueId, message, timestamp, commitId, resources);
	}

	/**
	 * Writes the model as in/demo.rdf, beside a broken file and an earlier output file, runs the
	 * program and returns its result folder, which must hold only demo's two files.
	 */
	private File run(String type) throws Exception {
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		rm.writeModel(new FileOutputStream(new File(in, "demo.rdf")));
		Files.writeString(new File(in, "broken.rdf").toPath(), "not rdf");
		Files.copy(new File(in, "demo.rdf").toPath(), new File(in, "old-output.rdf").toPath());
		Main.main(new String[] { type, in.getPath(), out.getPath() });
		// Output names come from the input's base name and the type, such as "results-demo.txt"
		// and "demo-loner-output.rdf"; no other file may appear.
		assertEquals(Set.of("results-demo.txt", "demo-" + type + "-output.rdf"), Set.of(out.list()));
		return out;
	}

	private static Set<String> results(File out) throws Exception {
		// Each line has the form "issue-id;commit-id"; reading the lines into a set ignores their
		// order.
		return new HashSet<String>(Files.readAllLines(new File(out, "results-demo.txt").toPath()));
	}

	/** Each candidate of the class as the commit-ids and issue-ids of its elements. */
	private static Set<Set<String>> candidates(File output, String candidateClass) throws Exception {
		HeuristicReleaseModel model = new HeuristicReleaseModel();
		model.loadModel(new FileInputStream(output));
		// Commit elements contribute their commit-id and Bug elements their issue-id, so a loner
		// candidate reads as {c1, A-1}.
		ParameterizedSparqlString query = new ParameterizedSparqlString("PREFIX rm: <" + NS + "> SELECT ?c ?v WHERE { "
				+ "?c a ?class ; rm:hasCandidateElement ?e . { ?e rm:commit-id ?v } UNION { ?e a rm:Bug ; rm:issue-id ?v } }");
		query.setIri("class", NS + candidateClass);
		Map<String, Set<String>> elements = new HashMap<String, Set<String>>();
		ResultSet rs = model.querySparql(query.toString());
		while(rs.hasNext()) {
			QuerySolution qs = rs.next();
			elements.computeIfAbsent(qs.getResource("c").getURI(), c -> new HashSet<String>()).add(qs.getLiteral("v").getString());
		}
		// Candidate identity is dropped, so two candidates with the same elements would count
		// once.
		return new HashSet<Set<String>>(elements.values());
	}

	@Test
	public void refusalsWriteNothing() throws Exception {
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		rm.writeModel(new FileOutputStream(new File(in, "demo.rdf")));

		// The three calls lack the output folder, name an unknown type, and pass a file where the
		// input folder belongs; none may write anything.
		Main.main(new String[] { "loner", in.getPath() });
		Main.main(new String[] { "other", in.getPath(), out.getPath() });
		Main.main(new String[] { "loner", new File(in, "demo.rdf").getPath(), out.getPath() });
		assertEquals(0, out.list().length);
	}

	@Test
	public void lonerLinksCommitsThatMentionAnIssueResolvedOnce() throws Exception {
		String p = rm.addPerson("P", null);
		String q = rm.addPerson("Q", null);
		bug("A-1", "200");
		// c1 at 100 names A-1, resolved once at 200, and is expected to be linked.
		commit(p, null, "fix A-1", "100", "c1");
		bug("A-2", "400");
		// c2 names A-2 but is not expected in the results; P's commit c3 at 300 falls between c2
		// and A-2's resolution at 400.
		commit(p, null, "A-2 done", "250", "c2");
		commit(p, null, "refactoring", "300", "c3");
		// A-3 has two resolution events, so c4 is not linked to it.
		bug("A-3", "500", "600");
		commit(q, null, "A-3 again", "450", "c4");
		bug("A-12", "150");
		// "fixes A-12" contains "A-1", yet only A-12;c12 is expected, so keys must match whole.
		commit(q, null, "fixes A-12", "90", "c12");

		File out = run("loner");
		assertEquals(Set.of("A-1;c1", "A-12;c12"), results(out));
		assertEquals(Set.of(Set.of("c1", "A-1"), Set.of("c12", "A-12")), candidates(new File(out, "demo-loner-output.rdf"), "H1T0Candidate"));
	}

	@Test
	public void phantomLinksCommitsThatChangeTheSameFiles() throws Exception {
		String p = rm.addPerson("P", null);
		String q = rm.addPerson("Q", null);
		bug("B-1");
		// L is linked to B-1 through its issue key and changes a, b and c.
		commit(p, "B-1", "B-1 start", "100", "L", "a.java", "b.java", "c.java");
		commit(p, null, "more", "200", "U1", "a.java", "b.java", "c.java");
		// U1 is by the same person with the same files, so it is expected to be linked. U2 shares
		// only a.java out of three files, a similarity of 1/3.
		commit(p, null, "other", "300", "U2", "a.java", "x.java");
		// U3 changes the same files but is by Q, not P, and is not expected.
		commit(q, null, "same files", "400", "U3", "a.java", "b.java", "c.java");

		File out = run("phantom");
		assertEquals(Set.of("B-1;U1"), results(out));
		assertEquals(Set.of(Set.of("L", "U1")), candidates(new File(out, "demo-phantom-output.rdf"), "H1T2Candidate"));
	}
}
