/*
 * Extends the release model with heuristic candidate groupings and extra relations between
 * individuals that already exist. After the base setup, initModelProperties creates three
 * candidate classes under a common top class, plus the hasCandidateElement, hasVersion,
 * hasBranchTag and isExplicitlyLinked properties. The public methods link individuals by the local
 * names that the ReleaseModel add methods return. Each of them clears the reasoned flag, so the
 * next query sees the change.
 */
package briralor.repository_tooling.release_model;

import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.ObjectProperty;
import com.hp.hpl.jena.ontology.OntClass;

public class HeuristicReleaseModel extends ReleaseModel {

    public static final String CLASS_RELEASEMODEL_THING = "ReleaseModelThing";

    private ObjectProperty opHasCandidateElement;
    public static final String CLASS_H1_T0_CANDIDATE = "H1T0Candidate";
    public static final String CLASS_H1_T1_CANDIDATE = "H1T1Candidate";
    public static final String CLASS_H1_T2_CANDIDATE = "H1T2Candidate";

    private ObjectProperty opHasVersion;
    private ObjectProperty opHasBranchTag;
    private ObjectProperty opIsExplicitlyLinked;

    @Override
    protected void initModelProperties() {
        // This must run first because it sets NS; without it every IRI below would start with the
        // text null.
        super.initModelProperties();

        OntClass top = this.model.createClass(this.NS + CLASS_RELEASEMODEL_THING);

        this.opHasCandidateElement = super.model.createObjectProperty(this.NS + "hasCandidateElement");

        this.model.createClass(this.NS + CLASS_H1_T0_CANDIDATE).addSuperClass(top);
        this.model.createClass(this.NS + CLASS_H1_T1_CANDIDATE).addSuperClass(top);
        this.model.createClass(this.NS + CLASS_H1_T2_CANDIDATE).addSuperClass(top);

        this.opHasVersion = super.model.createObjectProperty(NS + "hasVersion");

        this.opHasBranchTag = super.model.createObjectProperty(NS + "hasBranchTag");
        // Declared inverse, so a hasVersion link from a branch or tag lets the reasoned model also
        // answer hasBranchTag from the version back.
        this.opHasBranchTag.addInverseOf(this.opHasVersion);

        this.opIsExplicitlyLinked = super.model.createObjectProperty(this.NS + "isExplicitlyLinked");
        // Symmetric, so a link stored from commit to issue also holds from issue to commit in
        // queries.
        this.opIsExplicitlyLinked.convertToSymmetricProperty();
    }

    public void addH1T0Candidate(String... resources) {
        this.addCandidate(CLASS_H1_T0_CANDIDATE, resources);
    }

    public void addH1T1Candidate(String... resources) {
        this.addCandidate(CLASS_H1_T1_CANDIDATE, resources);
    }

    public void addH1T2Candidate(String... resources) {
        this.addCandidate(CLASS_H1_T2_CANDIDATE, resources);
    }

    private void addCandidate(String clazz, String... resources) {
        this.reasoned = false;
        Individual candidate = this.createIndividual(clazz);
        for(String resource : resources) {
            // Each name is a local name; with no names the candidate exists but groups nothing.
            candidate.addProperty(this.opHasCandidateElement, this.model.getIndividual(this.NS+resource));
        }
    }

    public void addBranchTagHasVersion(String uuidBranchTag, String uuidVersion) {
        this.reasoned = false;
        Individual branchTag = this.model.getIndividual(this.NS+uuidBranchTag);
        Individual version = this.model.getIndividual(this.NS+uuidVersion);
        branchTag.addProperty(this.opHasVersion, version);
    }

    public void addLinkBetweenIssueAndCommit(String uuidCommit, String uuidIssue) {
        this.reasoned = false;
        Individual commit = this.model.getIndividual(this.NS+uuidCommit);
        commit.addProperty(this.opIsExplicitlyLinked, this.model.getIndividual(this.NS+uuidIssue));
    }

    public void addSameAs(String uuidA, String uuidB){
        this.reasoned = false;
        Individual a = this.model.getIndividual(this.NS+uuidA);
        Individual b = this.model.getIndividual(this.NS+uuidB);
        a.addSameAs(b);
    }

    public void removeExplicityLinked(String uuidCommit) {
        this.reasoned = false;
        Individual commit = this.model.getIndividual(this.NS+uuidCommit);
        // Removes only statements with the commit as subject; links stored with the issue as
        // subject stay and, being symmetric, still link the pair.
        commit.removeAll(this.opIsExplicitlyLinked);
    }

}
