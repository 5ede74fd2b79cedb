/*
 * Wraps a Jena ontology model in a cycle of loading, writing, creating individuals and querying.
 * loadModel reads RDF into a fresh base model and then calls the subclass hook
 * initModelProperties, which must set NS before any individual is created. Subclasses add
 * individuals through createIndividual and clear the reasoned flag on each change. querySparql
 * runs SELECT queries against a second, rule-inferencing model layered over the base, which is
 * rebuilt only when that flag is false.
 */
package briralor.repository_tooling.release_model;

import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFactory;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.UUID;

public abstract class AbstractReleaseModel {

    protected String NS  = null;
    protected OntModel model;
    protected OntModel modelReasoned;
    protected Boolean reasoned;

    public void loadModel(InputStream is) throws Exception {
        // Each load replaces both models and clears the flag, so nothing from a previous load
        // reaches later queries.
        this.model = ModelFactory.createOntologyModel(OntModelSpec.OWL_DL_MEM_TRANS_INF);
        this.modelReasoned = null;
        this.reasoned = false;
        try {
            this.model.read(is, null);
        } catch (Exception e) {
            throw new Exception("Error during open input stream: "+e.getMessage());
        }
        this.initModelProperties();
    }

    public void writeModel(OutputStream os) {
        this.model.write(os);
    }

    // setup of common properties, global methods, etc.
    protected abstract void initModelProperties();

    protected Individual createIndividual(String ontClass) {
        this.reasoned = false;
        // The IRI is NS plus the class name, a dash and a random UUID, e.g. NS + "Bug-" + UUID;
        // the class is looked up in NS, not created.
        return this.model.createIndividual(this.NS + getUniqueId(ontClass),
                this.model.getOntClass(this.NS + ontClass));
    }

    private String getUniqueId(String type) {
        return MessageFormat.format("{0}-{1}", type, UUID.randomUUID());
    }

    private OntModel getReasonedModel(){
        if(!this.reasoned) {
            this.modelReasoned = ModelFactory.createOntologyModel(OntModelSpec.OWL_MEM_RULE_INF, model);
            this.reasoned = true;
        }
        return this.modelReasoned;
    }

    public ResultSet querySparql(String sparqlQueryString){
        Query sparqlQuery = QueryFactory.create(sparqlQueryString);
        QueryExecution qe = QueryExecutionFactory.create(sparqlQuery, getReasonedModel());
        // Copied, so the execution can be closed before the caller reads the rows.
        ResultSet results = ResultSetFactory.copyResults(qe.execSelect());
        qe.close();
        return results;
    }

}
