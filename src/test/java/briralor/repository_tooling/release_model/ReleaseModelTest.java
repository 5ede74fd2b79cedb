/*
 * Tests HeuristicReleaseModel loaded with the bundled release-model ontology. Each test adds
 * individuals through the model's add methods and reads them back with SPARQL through select. They
 * check inferred classes, extracted version names, a write-then-load round trip, that removals
 * show up in the next query, and reasoning over inverse properties and sameAs. setUp gives every
 * test a fresh model holding one project and one person.
 */
package briralor.repository_tooling.release_model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import com.hp.hpl.jena.query.ParameterizedSparqlString;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.RDFNode;

public class ReleaseModelTest {

	/**
	 * select uses this namespace as the rm: prefix and appends an identifier to it to form an IRI,
	 * so identifiers returned by the add methods act as local names under it.
	 */
	private static final String NS = "http://briralor.github.io/ontologies/release-model#";

	/**
	 * Recreated by setUp before each test, so nothing added in one test reaches another; project
	 * and person hold the identifiers returned for the shared project and person.
	 */
	private HeuristicReleaseModel rm;
	private String project;
	private String person;

	@Before
	public void setUp() throws Exception {
		rm = new HeuristicReleaseModel();
		// The ontology is loaded before anything is added, because the class, inverse and sameAs
		// checks below rely on its axioms.
		rm.loadModel(ReleaseModel.class.getResourceAsStream("/release-model.owl"));
		project = rm.addProject("demo");
		person = rm.addPerson("Ann", "ann@example.org");
	}

	/** The values of ?v, local names or lexical forms, with ?s set to the individual s. */
	private static Set<String> select(ReleaseModel model, String where, String s) {
		// The where pattern must use ?s and ?v: setIri binds ?s to the one individual, so each
		// query returns the values of ?v for that individual alone.
		ParameterizedSparqlString query = new ParameterizedSparqlString("PREFIX rm: <" + NS + "> SELECT ?v WHERE { " + where + " }");
		query.setIri("s", NS + s);
		Set<String> values = new HashSet<String>();
		ResultSet rs = model.querySparql(query.toString());
		while(rs.hasNext()) {
			RDFNode v = rs.next().get("v");
			// Literals give their lexical form and resources their local name, so results compare
			// directly with class names such as "Bug" or with identifiers returned by the add
			// methods.
			values.add(v.isLiteral() ? v.asLiteral().getLexicalForm() : v.asResource().getLocalName());
		}
		return values;
	}

	@Test
	public void statusPriorityAndEventClasses() {
		// Status "OPEN" and priority "MAJOR" yield OpenChangeRequest and MajorChangeRequest, while
		// "open" and "Major" on the next request yield neither, so this mapping is case-sensitive.
		String bug = rm.addBug(project, null, "OPEN", "MAJOR", List.of(), List.of(), "A-1", "s", null, "1", List.of());
		Set<String> classes = select(rm, "?s a ?v", bug);
		assertTrue(classes.containsAll(Set.of("Bug", "OpenChangeRequest", "MajorChangeRequest")));
		String request = rm.addFeatureRequest(project, null, "open", "Major", List.of(), List.of(), "A-2", "s", null, "1", List.of());
		classes = select(rm, "?s a ?v", request);
		assertFalse(classes.contains("OpenChangeRequest") || classes.contains("MajorChangeRequest"));

		// Event fields and values match in any case: "Status" to "RESOLVED" and "status" to
		// "Closed" both get their specific classes, and a closed event is also a
		// ChangeRequestEvent.
		assertTrue(select(rm, "?s a ?v", rm.addIssueEvent("1", "Status", "open", "RESOLVED", null)).contains("ChangeRequestResolvedEvent"));
		classes = select(rm, "?s a ?v", rm.addIssueEvent("1", "status", "open", "Closed", person));
		assertTrue(classes.containsAll(Set.of("ChangeRequestClosedEvent", "ChangeRequestEvent")));
		// A priority change whose new value reads "resolved" stays a generic event, so the
		// resolved class needs the field to be status.
		classes = select(rm, "?s a ?v", rm.addIssueEvent("1", "priority", "minor", "resolved", null));
		assertTrue(classes.contains("ChangeRequestEvent"));
		assertFalse(classes.contains("ChangeRequestResolvedEvent"));
	}

	@Test
	public void versionNamesAreExtracted() {
		// From "refs/tags/v1.2.3-rc" the ref prefix, the leading v and the "-rc" suffix are
		// dropped; branches lose "refs/heads/" and release versions lose "release-".
		assertEquals(Set.of("1.2.3"), select(rm, "?s rm:name ?v", rm.addTag("refs/tags/v1.2.3-rc")));
		assertEquals(Set.of("master"), select(rm, "?s rm:name ?v", rm.addBranch("refs/heads/master")));
		assertEquals(Set.of("2.x"), select(rm, "?s rm:release-number ?v", rm.addReleaseVersion("release-2.x")));
	}

	@Test
	public void writtenModelLoadsIntoHeuristicModel() throws Exception {
		String file = rm.addSourceCodeFile("src/main/java/A.java", "1", "10");
		String commit = rm.addChangeSet(project, person, List.of(), "A-1", "fix", "100", "c1", List.of(file));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		rm.writeModel(out);

		// A fresh model loaded only from the written bytes, without the ontology file, must still
		// hold the commit's id, its committer's name and its changed file.
		HeuristicReleaseModel loaded = new HeuristicReleaseModel();
		loaded.loadModel(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(Set.of("c1"), select(loaded, "?s rm:commit-id ?v", commit));
		assertEquals(Set.of("Ann"), select(loaded, "?s rm:isCommitedBy ?p . ?p rm:name ?v", commit));
		assertEquals(Set.of("src/main/java/A.java"), select(loaded, "?s rm:hasResource ?r . ?r rm:resource-name ?v", commit));
	}

	@Test
	public void changesAreSeenByTheNextQuery() {
		String commit = rm.addChangeSet(project, person, List.of(), "A-1", "msg", "100", "c1", List.of());
		String issue = rm.addBug(project, null, null, null, List.of(), List.of(), "A-1", "s", null, "1", List.of());
		// Giving the issue key "A-1" makes the commit a LinkedCommit; once the key is removed, the
		// next query must show UnlinkedCommit and no LinkedCommit, so no stale inferred class
		// remains.
		assertTrue(select(rm, "?s a ?v", commit).contains("LinkedCommit"));
		rm.removeIssueKeyFromCommit(commit);
		Set<String> classes = select(rm, "?s a ?v", commit);
		assertTrue(classes.contains("UnlinkedCommit"));
		assertFalse(classes.contains("LinkedCommit"));

		rm.addLinkBetweenIssueAndCommit(commit, issue);
		// The link is read with the issue as subject and returns the commit's identifier; after
		// removal the same query returns an empty set.
		assertEquals(Set.of(commit), select(rm, "?s rm:isExplicitlyLinked ?v", issue));
		rm.removeExplicityLinked(commit);
		assertEquals(Set.of(), select(rm, "?s rm:isExplicitlyLinked ?v", issue));
	}

	@Test
	public void inverseAndSameAsAreReasoned() {
		String tag = rm.addTag("refs/tags/v1.0");
		String version = rm.addReleaseVersion("1.0");
		rm.addBranchTagHasVersion(tag, version);
		// Only tag-to-version was added, so finding the tag from the version shows that the
		// inverse property is inferred.
		assertEquals(Set.of(tag), select(rm, "?s rm:hasBranchTag ?v", version));

		String alias = rm.addPerson("A. Smith", null);
		rm.addSameAs(alias, person);
		// The alias has no email of its own and gets the person's address through sameAs.
		assertTrue(select(rm, "?s rm:email-address ?v", alias).contains("ann@example.org"));
	}
}
