package briralor.repository_tooling.release_model_tooling;

import com.hp.hpl.jena.query.QuerySolution;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import briralor.repository_tooling.release_model.HeuristicReleaseModel;

/**
 * Base for heuristics over a HeuristicReleaseModel. It holds the model and offers helpers that
 * load SPARQL text from the class path and read typed values from query solutions.
 */
public abstract class AbstractHeuristic {

	private final static Logger log = LogManager.getLogger(AbstractHeuristic.class);
	
	protected final HeuristicReleaseModel rm;
	
	/**
	 * Leaves rm null, so a subclass that queries the model needs the other constructor.
	 */
	public AbstractHeuristic() {
		this.rm = null;
	}
	
	/**
	 * Constructor, use the release model given in rm,
	 * @param rm
	 */
	public AbstractHeuristic(HeuristicReleaseModel rm) {
		this.rm = rm;
	}
	
	/**
	 * Return the release model given in the constructor.
	 * @return
	 */
	public HeuristicReleaseModel getReleaseModel() {
		return rm;
	}
	
	/**
	 * Run the heuristic
	 */
	public abstract void runHeuristic();
	
	/**
	 * Load SPARQL query, using local name of the query, without file extension (sparql).
	 * @param name of the query
	 * @return the sparql query
	 */
	protected String loadSparqlQuery(String name) {
		StringBuffer result = new StringBuffer();
		try {
			// Example: "heuristic/T0" is read from "sparql/heuristic/T0.sparql" on the system
			// class path, using the platform default charset.
			BufferedReader br = new BufferedReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream("sparql/" + name + ".sparql")));
			String buffer;
			// Each line keeps its line break, so a "#" comment in the query file ends at its own
			// line instead of hiding the rest of the query.
			while( (buffer = br.readLine()) != null ) {
				result.append( (buffer + "\n") );
			}
			br.close();
		} catch(Exception e) {
			// A missing file or read error is only logged. The method then returns the text read
			// so far, which may be empty.
			log.error("", e);
		}
		return result.toString();
	}

    /**
     * Fetch an RDF resource from the given SPARQL result (QuerySolution)
     * @param querySolution
     * @param name
     * @return
     */
    protected String getUid(QuerySolution querySolution, String name) {
        // Local name only, without namespace. It is used in map keys and candidate arrays.
        return querySolution.getResource(name).getLocalName();
    }

    /**
     * Fetch an RDF resource from the given SPARQL result (QuerySolution)
     * @param querySolution
     * @param name
     * @return
     */
    protected String getUidWithNS(QuerySolution querySolution, String name) {
        // Full IRI (namespace plus local name), the form setIri on a ParameterizedSparqlString
        // needs.
        return querySolution.getResource(name).getNameSpace() + querySolution.getResource(name).getLocalName();
    }

	/**
	 * Fetch an long value from the given SPARQL result (QuerySolution)
	 * @param querySolution
	 * @param name
	 * @return
	 */
	protected Long getLong(QuerySolution querySolution, String name) {
		// The variable must be bound to a literal in this solution.
		return querySolution.getLiteral(name).getLong();
	}
	
	/**
	 * Fetch an string value from the given SPARQL result (QuerySolution)
	 * @param querySolution
	 * @param name
	 * @return
	 */
	protected String getString(QuerySolution querySolution, String name) {
		return querySolution.getLiteral(name).getString();	
	}
	
	/**
	 * Fetch an integer value from the given SPARQL result (QuerySolution)
	 * @param querySolution
	 * @param name
	 * @return
	 */
	protected Integer getInteger(QuerySolution querySolution, String name) {
		return querySolution.getLiteral(name).getInt();	
	}
	
	/**
	 * Fetch an boolean value from the given SPARQL result (QuerySolution)
	 * @param querySolution
	 * @param name
	 * @return
	 */
	protected Boolean getBoolean(QuerySolution querySolution, String name) {
		return querySolution.getLiteral(name).getBoolean();	
	}
	
	/**
	 * Log the query solution.
	 * @param header
	 * @param qs
	 */
	protected void logQuerySolution(String header, QuerySolution qs) {
		log.debug("----" + header + "----");
		Iterator<String> names = qs.varNames();
		while(names.hasNext()) {
			String varName = names.next();
			if(qs.get(varName).isResource()) {
				log.debug(varName + ": " + qs.getResource(varName));
			} else if(qs.get(varName).isLiteral()) {
				log.debug(varName + ": " + qs.getLiteral(varName));
			}
		}
	}
	
	protected void logLink(String subject, String link, String object) {
		log.debug(subject + "----" + link + "---->" + object);
	}
	
}
