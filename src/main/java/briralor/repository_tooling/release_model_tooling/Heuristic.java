package briralor.repository_tooling.release_model_tooling;

import com.hp.hpl.jena.query.ParameterizedSparqlString;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import briralor.repository_tooling.release_model.HeuristicReleaseModel;
import briralor.repository_tooling.release_model_tooling.helper.ResourceListSimilarity;

/**
 * Runs one of two link-discovery heuristics over the model. Each discovered link is written as
 * "issueKey;changeId" to results-<projectName>.txt in analyzationPath.
 */
public class Heuristic extends AbstractHeuristic {

	private final static Logger log = LogManager.getLogger(Heuristic.class);
	
	private final String projectName;
	private final String analyzationPath;
	private PrintWriter pw;
	/**
	 * 0 selects the loner heuristic; any other value selects the phantom one.
	 */
	private int type;
	
	public Heuristic(HeuristicReleaseModel rm, String projectName,
			String analyzationPath) {
		super(rm);
		this.projectName = projectName;
		this.analyzationPath = analyzationPath;
		type = 0;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	@Override
	public void runHeuristic() {
		try {
			// FileWriter is opened without append, so each run overwrites the project's results
			// file.
			pw = new PrintWriter(new FileWriter(analyzationPath + "/results-" + projectName + ".txt"));
			if(type == 0) {
				runHeuristicType0();
			} else {
				runHeuristicType2();
			}
		} catch (IOException e) {
			log.error(e.getMessage());
		} finally {
			if(pw != null) {
				pw.close();
			}
		}
	}
	
	/**
	 * Heuristic 1: Find Loners.
	 * This heuristic discovers unlinked commits that mention an issue.
	 * The issue must have exactly 1 resolved event, and the person must have no commit
	 * between the unlinked commit and that event.
	 */
	private void runHeuristicType0() {
		log.debug("Loner - Started");
		HashMap<String, String[]> candidates = new HashMap<String, String[]>();
		ResultSet rs_candidates = rm.querySparql(loadSparqlQuery("heuristic/T0"));
		
		// Keys are "<issue>-<commitUnlinked>", built from local names. The same pair can appear in
		// several result rows but is checked only once.
		HashSet<String> processed = new HashSet<String>();
		
		int counter = 0;
		
		//Find all candidates
		while(rs_candidates.hasNext()) {
			QuerySolution qs = rs_candidates.next();

			String commitUnlinked = getUid(qs, "?commitUnlinked");
			String issue = getUid(qs, "?issue");
            String commitId = getString(qs, "?changeid");
            String issueKey = getString(qs, "?issuekey");
			
			//Do not process already processed commit-issue pairs
			if(processed.contains(issue + "-" + commitUnlinked)) {
				continue;
			} else {
				processed.add(issue + "-" + commitUnlinked);
			}

			//Check if there is only one issue event and no commits between that event and creation of the unlinked commit
			ParameterizedSparqlString numEventsQuery = new ParameterizedSparqlString();
			numEventsQuery.setCommandText(loadSparqlQuery("helper/getNumberOfResolvedEventsOfIssue"));
			// Both helper queries take full IRIs, hence getUidWithNS rather than getUid.
			numEventsQuery.setIri("?issue", getUidWithNS(qs, "?issue"));

			ResultSet numEventsRS = rm.querySparql(numEventsQuery.asQuery().toString());
			
			ParameterizedSparqlString numCommitsQuery = new ParameterizedSparqlString();
			numCommitsQuery.setCommandText(loadSparqlQuery("helper/getNumberOfCommitsOfPerson"));
			numCommitsQuery.setIri("?person", getUidWithNS(qs, "?person"));
			// The person's commits are counted in the window from the unlinked commit's timestamp
			// up to the resolved event's timestamp.
			numCommitsQuery.setLiteral("?lowerLimit", getLong(qs, "?commitUnlinkedTimestamp").longValue());
			numCommitsQuery.setLiteral("?upperLimit", getLong(qs, "?issueEventTimestamp").longValue());

			ResultSet numCommitsRS = rm.querySparql(numCommitsQuery.asQuery().toString());

			// Only the first row of each count query is read. If either query returns no row, the
			// pair is dropped.
			if(numEventsRS.hasNext() && numCommitsRS.hasNext()) {

				// Number of resolve issue events
				QuerySolution s_events = numEventsRS.next();

				// Number of commits of person between commit mentions and issue event date
				QuerySolution s_commits = numCommitsRS.next();

				int numEvents = getInteger(s_events, "?count");
				int numCommits = getInteger(s_commits, "?count");
				
				// A pair is accepted only with exactly one resolved event and no commit of the
				// person in the window.
				if(numEvents == 1 && numCommits == 0 && !candidates.containsKey(issue + "-" + commitUnlinked)) {
					// Loner candidates store {commitUnlinked, issue}, while phantom candidates
					// store {commitLinked, commitUnlinked}, so the two add methods receive
					// different layouts.
					candidates.put( issue + "-" + commitUnlinked, new String[] { commitUnlinked, issue } );
					pw.println(issueKey + ";" + commitId);
					counter++;
				}
			}
		}
		
		log.debug(counter + " links discovered");
		log.info("Add candidates to model");
		//Add to model
		for(String[] resources : candidates.values()) {
			if(resources != null) {
				rm.addH1T0Candidate(resources);
			}
		}
		
		log.debug("Loner - Finished");
	}
	
	 /**
	  * Heuristic 1: Find Phantoms.
	  * This heuristic links unlinked commits to issues, based on the similarity of their changed
	  * resources with already linked commits to issues.
	  */
	private void runHeuristicType2() {
		log.debug("Phantom - Started");
		HashMap<String, String[]> h1T2candidates = new HashMap<String, String[]>();
		
		// First, fetch the linked commits with their issues. We will compare the unlinked commits
		// with the changed resources with these commits.
		ResultSet rs_linkedCommits = rm.querySparql(loadSparqlQuery("helper/getLinkedCommits"));
		
		int counter = 0;
		
		while(rs_linkedCommits.hasNext()) {
			QuerySolution qs_linkedCommits = rs_linkedCommits.next();

			String uidCommitLinked = getUid(qs_linkedCommits, "?commitLinked");
			String uidIssue = getUid(qs_linkedCommits, "?issue");
			String issueKey = getString(qs_linkedCommits, "?issueKey");
			String uidCommitLinkedNS = getUidWithNS(qs_linkedCommits, "?commitLinked");
			// The linked commit's resource list is fetched once and reused for every unlinked
			// candidate below.
			List<String> rsListLinked = getResourceList(uidCommitLinkedNS);

			//Fetch commits that fulfill the constraints
			ParameterizedSparqlString unlinkedCandidates = new ParameterizedSparqlString();
			unlinkedCandidates.setCommandText(loadSparqlQuery("heuristic/T2"));
			unlinkedCandidates.setIri("?commitLinked", uidCommitLinkedNS);

			ResultSet rs = rm.querySparql(unlinkedCandidates.asQuery().toString());
			while(rs.hasNext()) {
				QuerySolution qs = rs.next();

				String uidCommitUnlinked = getUid(qs, "?commitUnlinked");
                String commitId = getString(qs, "?changeId");
				// One query per candidate row. The same unlinked commit is fetched again for each
				// linked commit it is paired with.
				List<String> rsListUnlinked = getResourceList(getUidWithNS(qs, "?commitUnlinked"));

				// The key uses the issue, not the linked commit, so an unlinked commit is linked
				// to an issue at most once. The first linked commit of that issue that passes the
				// test is stored. The similarity call also removes "/dev/null" from both lists in
				// place.
				if(ResourceListSimilarity.similarity( rsListLinked, rsListUnlinked ) && !h1T2candidates.containsKey(uidIssue + "-" + uidCommitUnlinked)) {
					h1T2candidates.put(uidIssue + "-" + uidCommitUnlinked, new String[] { uidCommitLinked, uidCommitUnlinked });
                    pw.println(issueKey + ";" + commitId);
					counter++;
				}
			}
		}
		log.debug(counter + " links discovered");
		log.info("Add candidates to model");
		//Add to model
		for(String[] resources : h1T2candidates.values()) {
			if(resources != null) {
				rm.addH1T2Candidate(resources);
			}
		}
		
		log.debug("Phantom - Finished");
	}
	
	/**
	 * Returns the resource names changed by the commit with the given full IRI, in query order;
	 * the list may be empty.
	 */
	private List<String> getResourceList(String commitUuid) {
		List<String> results = new ArrayList<String>();
		
		ParameterizedSparqlString resourcesLinked = new ParameterizedSparqlString();
		resourcesLinked.setCommandText(loadSparqlQuery("heuristic/T2-resources"));
		resourcesLinked.setIri("?commit", commitUuid);
		
		ResultSet rs = rm.querySparql(resourcesLinked.asQuery().toString());
		while(rs.hasNext()) {
			results.add(getString(rs.next(), "?resourceName"));
		}
		
		return results;
	}

}
