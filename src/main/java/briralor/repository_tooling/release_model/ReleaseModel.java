/*
 * Builds a software release model in the ontology: projects, people, issues with their comments
 * and events, commits, branches, tags, changed files and release versions each become an
 * individual with a random IRI, created through createIndividual. Every add method returns the new
 * individual's local name. Other methods take those names back as uuid parameters and resolve them
 * by prefixing NS, so dependent items must be added first, for example people, comments and events
 * before an issue. initModelProperties runs after each load and binds the property handles that
 * the add methods use. Version-like names of branches, tags and releases are normalised by
 * extractVersion.
 */
package briralor.repository_tooling.release_model;

import com.hp.hpl.jena.ontology.DatatypeProperty;
import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.ObjectProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReleaseModel extends AbstractReleaseModel {


    /**
     * Local class names within NS; createIndividual and the status, priority and commit choices
     * look them up in the loaded ontology.
     */
    public static final String CLASS_SOFTWARE_PROJECT = "SoftwareProject";
    public static final String CLASS_BUG = "Bug";
    public static final String CLASS_FEATURE_REQUEST = "FeatureRequest";
    public static final String CLASS_OTHER_REQUEST = "OtherRequest";
    public static final String CLASS_PERSON = "Person";
    public static final String CLASS_OPEN_CR = "OpenChangeRequest";
    public static final String CLASS_CLOSED_CR = "ClosedChangeRequest";
    public static final String CLASS_RESOLVED_CR = "ResolvedChangeRequest";
    public static final String CLASS_REOPENED_CR = "ReopenedChangeRequest";
    public static final String CLASS_CR_COMMENT = "ChangeRequestComment";
    public static final String CLASS_CR_EVENT = "ChangeRequestEvent";
    public static final String CLASS_CR_CLOSED_EVENT = "ChangeRequestClosedEvent";
    public static final String CLASS_CR_RESOLVED_EVENT = "ChangeRequestResolvedEvent";

    public static final String CLASS_CS_LINKED_COMMIT = "LinkedCommit";
    public static final String CLASS_CS_UNLINKED_COMMIT = "UnlinkedCommit";
    public static final String CLASS_BRANCH = "Branch";
    public static final String CLASS_TAG = "Tag";

    public static final String CLASS_RESOURCE = "Resource";
    public static final String CLASS_CONFIG_FILE = "ConfigFile";
    public static final String CLASS_SOURCECODE_FILE = "SourceCodeFile";
    public static final String CLASS_TESTCODE_FILE = "TestCodeFile";

    public static final String CLASS_MAJOR_CR = "MajorChangeRequest";
    public static final String CLASS_MINOR_CR = "MinorChangeRequest";
    public static final String CLASS_TRIVIAL_CR = "TrivialChangeRequest";
    public static final String CLASS_OPTIONAL_CR = "OptionalChangeRequest";
    public static final String CLASS_BLOCKER_CR = "BlockerChangeRequest";
    public static final String CLASS_CRITICAL_CR = "CriticalChangeRequest";

    public static final String CLASS_SIMILAR_TIME = "SimilarTime";
    public static final String CLASS_SIMILAR_RESOURCE = "SimilarResource";

    public static final String CLASS_RELEASE_VERSION = "ReleaseVersion";

    /**
     * Bound in initModelProperties; the add methods use these to attach literal values as plain
     * strings.
     */
    private DatatypeProperty dtpName;
    private DatatypeProperty dtpCommitMessage;
    private DatatypeProperty dtpCommitId;
    private DatatypeProperty dtpCRMessage;
    private DatatypeProperty dtpCRSummary;
    private DatatypeProperty dtpIssueId;
    private DatatypeProperty dtpResourceName;
    private DatatypeProperty dtpMailAddress;
    private DatatypeProperty dtpTimestamp;
    private DatatypeProperty dtpNumberOfLines;
    private DatatypeProperty dtpSectionsChanged;
    private DatatypeProperty dtpComment;
    private DatatypeProperty dtpField;
    private DatatypeProperty dtpFromValue;
    private DatatypeProperty dtpToValue;
    private DatatypeProperty dtpReleaseNumber;

    /**
     * Handles for links between individuals, also bound in initModelProperties.
     */
    private ObjectProperty opHasResource;
    private ObjectProperty opIsCommittedBy;
    private ObjectProperty opIsPartofCSElement;
    private ObjectProperty opIsPartOfSWProjectCS;
    private ObjectProperty opIsPartOfSWProjectCR;
    private ObjectProperty opHasChangeRequestElement;
    private ObjectProperty opIsAssignedTo;
    private ObjectProperty opIsModifiedBy;
    private ObjectProperty opIsFixedInVersion;

    @Override
    protected void initModelProperties() {
        // Set here so that every IRI built after loading uses this namespace, including those
        // built in subclasses.
        this.NS = "http://briralor.github.io/ontologies/release-model#";

        // Properties are looked up, not created, so they must be declared in the loaded ontology
        // for the add methods to attach values under them.
        this.dtpName = this.model.getDatatypeProperty(this.NS + "name");
        this.dtpCommitMessage = this.model.getDatatypeProperty(this.NS + "commit-message");
        this.dtpCommitId = this.model.getDatatypeProperty(this.NS + "commit-id");
        this.dtpCRMessage = this.model.getDatatypeProperty(this.NS + "change-request-message");
        this.dtpCRSummary = this.model.getDatatypeProperty(this.NS + "change-request-summary");
        this.dtpIssueId = this.model.getDatatypeProperty(this.NS + "issue-id");
        this.dtpResourceName = this.model.getDatatypeProperty(this.NS + "resource-name");
        this.dtpMailAddress = this.model.getDatatypeProperty(this.NS + "email-address");
        this.dtpTimestamp = this.model.getDatatypeProperty(this.NS + "timestamp");
        this.dtpNumberOfLines = this.model.getDatatypeProperty(this.NS + "number-of-lines-total");
        this.dtpSectionsChanged = this.model.getDatatypeProperty(this.NS + "number-of-sections");
        this.dtpComment = this.model.getDatatypeProperty(this.NS + "comment");
        this.dtpField = this.model.getDatatypeProperty(this.NS + "field-id");
        this.dtpFromValue = this.model.getDatatypeProperty(this.NS + "from-value");
        this.dtpToValue = this.model.getDatatypeProperty(this.NS + "to-value");
        this.dtpReleaseNumber = this.model.getDatatypeProperty(this.NS + "release-number");

        this.opHasChangeRequestElement = this.model.getObjectProperty(this.NS + "hasChangeRequestElement");
        this.opIsAssignedTo = this.model.getObjectProperty(this.NS + "isAssignedTo");
        this.opIsCommittedBy = this.model.getObjectProperty(this.NS + "isCommitedBy");
        this.opHasResource = this.model.getObjectProperty(this.NS + "hasResource");
        this.opIsPartOfSWProjectCS = this.model.getObjectProperty(this.NS + "isPartOfSoftwareProjectCS");
        this.opIsPartOfSWProjectCR = this.model.getObjectProperty(this.NS + "isPartOfSoftwareProjectCR");
        this.opIsPartofCSElement = this.model.getObjectProperty(this.NS + "isPartOfChangeSetElement");
        this.opIsModifiedBy = this.model.getObjectProperty(this.NS + "isModifiedBy");
        this.opIsFixedInVersion = this.model.getObjectProperty(this.NS + "isFixedInVersion");
    }

    /**
     * Returns e.g. "SoftwareProject-" followed by a UUID; pass this name as uuidProject to the
     * issue and change set methods.
     */
    public String addProject(String name) {
        this.reasoned = false;
        Individual project = this.createIndividual(CLASS_SOFTWARE_PROJECT);
        project.addProperty(this.dtpName, name);
        return project.getLocalName();
    }

    /**
     * Shared core of every issue: id, summary and timestamp are always set, while message and
     * assignee are skipped when null. The project and assignee are resolved from local names in
     * NS, so they must already exist.
     */
    private Individual addIssue(String baseClass, String uuidProject, String uuidAssignee, String issueId,
                                String summary, String message, String timestamp) {
        this.reasoned = false;
        Individual issue = this.createIndividual(baseClass);
        issue.addProperty(this.dtpIssueId, issueId);
        issue.addProperty(this.dtpCRSummary, summary);
        if(message!=null) {
            issue.addProperty(this.dtpCRMessage, message);
        }
        issue.addProperty(this.dtpTimestamp, timestamp);
        issue.addProperty(this.opIsPartOfSWProjectCR, this.model.getIndividual(this.NS+uuidProject));
        if(uuidAssignee!=null) {
            issue.addProperty(this.opIsAssignedTo, this.model.getIndividual(this.NS+uuidAssignee));
        }
        return issue;
    }

    /**
     * Adds status, priority and linked items on top of the core issue. Status and priority are
     * matched exactly and case-sensitively, and a null or unmatched value adds no extra class. For
     * example, status "CLOSED" with priority "BLOCKER" on a Bug gives an individual typed Bug,
     * ClosedChangeRequest and BlockerChangeRequest.
     */
    private Individual addIssue(String baseClass, String uuidProject, String uuidAssignee, String status, String priority,
                            List<String> comments, List<String> events, String issueId, String summary, String message, String timestamp,
                                List<String> uuidsReleaseVersions) {
        this.reasoned = false;
        // The core individual already has its base class; the steps below only add further classes
        // and links.
        Individual issue = this.addIssue(baseClass, uuidProject, uuidAssignee, issueId, summary, message, timestamp);
        if(status!=null) {
            switch(status) {
                case "OPEN":
                    issue.addOntClass(this.model.getOntClass(this.NS + CLASS_OPEN_CR));
                    break;
                case "CLOSED":
                    issue.addOntClass(this.model.getOntClass(this.NS + CLASS_CLOSED_CR));
                    break;
                case "RESOLVED":
                    issue.addOntClass(this.model.getOntClass(this.NS + CLASS_RESOLVED_CR));
                    break;
                case "REOPENED":
                    issue.addOntClass(this.model.getOntClass(this.NS + CLASS_REOPENED_CR));
                    break;
            }
        }
        if(priority!=null) {
            switch (priority) {
                case "MAJOR":
                    issue.addOntClass(this.model.getOntClass(this.NS + CLASS_MAJOR_CR));
                    break;
                case "MINOR":
                    issue.addOntClass(this.model.getOntClass(this.NS + CLASS_MINOR_CR));
                    break;
                case "TRIVIAL":
                    issue.addOntClass(this.model.getOntClass(this.NS + CLASS_TRIVIAL_CR));
                    break;
                case "CRITICAL":
                    issue.addOntClass(this.model.getOntClass(this.NS + CLASS_CRITICAL_CR));
                    break;
                case "BLOCKER":
                    issue.addOntClass(this.model.getOntClass(this.NS + CLASS_BLOCKER_CR));
                    break;
                case "OPTIONAL":
                    issue.addOntClass(this.model.getOntClass(this.NS + CLASS_OPTIONAL_CR));
                    break;
            }
        }
        // None of the three lists may be null, since a for-each over null throws; an empty list
        // adds no links. Events and comments share hasChangeRequestElement and are told apart only
        // by their own classes.
        for(String event : events) {
            issue.addProperty(this.opHasChangeRequestElement, this.model.getIndividual(this.NS+event));
        }
        for(String comment : comments) {
            issue.addProperty(this.opHasChangeRequestElement, this.model.getIndividual(this.NS+comment));
        }
        for(String version : uuidsReleaseVersions) {
            issue.addProperty(this.opIsFixedInVersion, this.model.getIndividual(this.NS+version));
        }
        return issue;
    }

    /**
     * Returns the local name of the new Bug; addFeatureRequest and addOtherRequest below differ
     * only in the base class.
     */
    public String addBug(String uuidProject, String uuidAssignee, String status, String priority,
                         List<String> comments, List<String> events, String issueId, String summary, String message, String timestamp,
                         List<String> uuidsReleaseVersions) {
        this.reasoned = false;
        Individual issue = this.addIssue(CLASS_BUG, uuidProject, uuidAssignee, status, priority, comments, events, issueId, summary, message, timestamp, uuidsReleaseVersions);
        // getLocalName gives the part after NS, the same string that other methods accept as a
        // uuid argument.
        return issue.getLocalName();
    }

    public String addFeatureRequest(String uuidProject, String uuidAssignee, String status, String priority,
                         List<String> comments, List<String> events, String issueId, String summary, String message, String timestamp,
                                    List<String> uuidsReleaseVersions) {
        this.reasoned = false;
        Individual issue = this.addIssue(CLASS_FEATURE_REQUEST, uuidProject, uuidAssignee, status, priority, comments, events, issueId, summary, message, timestamp, uuidsReleaseVersions);
        return issue.getLocalName();
    }

    public String addOtherRequest(String uuidProject, String uuidAssignee, String status, String priority,
                         List<String> comments, List<String> events, String issueId, String summary, String message, String timestamp,
                                  List<String> uuidsReleaseVersions) {
        this.reasoned = false;
        Individual issue = this.addIssue(CLASS_OTHER_REQUEST, uuidProject, uuidAssignee, status, priority, comments, events, issueId, summary, message, timestamp, uuidsReleaseVersions);
        return issue.getLocalName();
    }

    /**
     * Both values are optional: a null or empty string leaves that property off, so a person may
     * end up with neither.
     */
    public String addPerson(String name, String mail) {
        this.reasoned = false;
        Individual person = this.createIndividual(CLASS_PERSON);
        if(name!=null && !name.equals("")) {
            person.addProperty(this.dtpName, name);
        }
        if(mail!=null && !mail.equals("")) {
            person.addProperty(this.dtpMailAddress, mail);
        }
        return person.getLocalName();
    }

    /**
     * Returns a name to pass in the comments list of addBug and its siblings.
     */
    public String addIssueComment(String comment, String timestamp) {
        this.reasoned = false;
        Individual c = this.createIndividual(CLASS_CR_COMMENT);
        c.addProperty(this.dtpComment, comment);
        c.addProperty(this.dtpTimestamp, timestamp);
        return c.getLocalName();
    }

    /**
     * Picks a subclass from the change, comparing field and to case-insensitively. Field "Status"
     * with to "Closed" gives a ChangeRequestClosedEvent and to "resolved" gives a
     * ChangeRequestResolvedEvent; any other field, or a null to, gives a plain ChangeRequestEvent.
     * field must not be null because toLowerCase is called on it.
     */
    public String addIssueEvent(String timestamp, String field, String from, String to, String modifier) {
        this.reasoned = false;
        Individual e;
        if(field.toLowerCase().equals("status") && to != null && to.toLowerCase().equals("closed"))
            e = this.createIndividual(CLASS_CR_CLOSED_EVENT);
        else if(field.toLowerCase().equals("status") && to != null && to.toLowerCase().equals("resolved"))
            e = this.createIndividual(CLASS_CR_RESOLVED_EVENT);
        else
            e = this.createIndividual(CLASS_CR_EVENT);
        // Field and timestamp are always stored, from and to only when present, so an event that
        // clears a field has no to-value.
        e.addProperty(this.dtpField, field);
        e.addProperty(this.dtpTimestamp, timestamp);
        if(from!=null) {
            e.addProperty(this.dtpFromValue, from);
        }
        if(to!=null) {
            e.addProperty(this.dtpToValue, to);
        }
        // The modifier is a Person local name from addPerson.
        if(modifier!=null) {
            e.addProperty(this.opIsModifiedBy, this.model.getIndividual(this.NS+modifier));
        }
        return e.getLocalName();
    }

    /**
     * The commit class comes from issueId: null gives an UnlinkedCommit with no issue-id, and any
     * other value gives a LinkedCommit carrying it. Both lists must be non-null and hold local
     * names of existing individuals; the committer is optional.
     */
    public String addChangeSet(String uuidProject, String uuidCommitter,
                             List<String> uuids_ChangeSetElements, String issueId, String commitMsg,
                                String timestamp, String commitId, List<String> uuids_Resources) {
        this.reasoned = false;
        Individual cs = this.createIndividual(issueId==null ? CLASS_CS_UNLINKED_COMMIT : CLASS_CS_LINKED_COMMIT);
        cs.addProperty(this.dtpTimestamp, timestamp);
        cs.addProperty(this.dtpCommitMessage, commitMsg);
        cs.addProperty(this.dtpCommitId, commitId);
        if(issueId!=null) {
            cs.addProperty(this.dtpIssueId, issueId);
        }
        cs.addProperty(this.opIsPartOfSWProjectCS, this.model.getIndividual(this.NS+uuidProject));
        if(uuidCommitter!=null) {
            cs.addProperty(this.opIsCommittedBy, this.model.getIndividual(this.NS+uuidCommitter));
        }
        // Elements and resources are linked by separate properties; a repeated name adds only one
        // statement, since an RDF model holds a set of triples.
        for(String uuid : uuids_ChangeSetElements) {
            cs.addProperty(this.opIsPartofCSElement, this.model.getIndividual(this.NS+uuid));
        }
        for(String uuid : uuids_Resources) {
            cs.addProperty(this.opHasResource, this.model.getIndividual(this.NS+uuid));
        }
        return cs.getLocalName();
    }

    /**
     * The stored name is the ref with its prefixes stripped and then normalised:
     * "refs/remotes/origin/release-2.3.x" becomes "release-2.3.x" and then "2.3.x", while
     * "refs/heads/master" is stored as "master".
     */
    public String addBranch(String name) {
        this.reasoned = false;
        Individual branch = this.createIndividual(CLASS_BRANCH);
        branch.addProperty(this.dtpName, extractVersion(extractBranchAndTags(name)));
        return branch.getLocalName();
    }

    public String addTag(String name) {
        this.reasoned = false;
        Individual tag = this.createIndividual(CLASS_TAG);
        tag.addProperty(this.dtpName, extractVersion(extractBranchAndTags(name)));
        return tag.getLocalName();
    }

    /**
     * Line and section counts are stored as the given strings, not parsed as numbers; the three
     * public wrappers below only choose the file class.
     */
    private String addResource(String className, String name, String sectionsChanged, String totalLines) {
        this.reasoned = false;
        Individual resource = this.createIndividual(className);
        resource.addProperty(this.dtpResourceName, name);
        resource.addProperty(this.dtpNumberOfLines, totalLines);
        resource.addProperty(this.dtpSectionsChanged, sectionsChanged);
        return resource.getLocalName();
    }

    public String addConfigFile(String name, String sectionsChanged, String totalLines) {
        return this.addResource(CLASS_CONFIG_FILE, name, sectionsChanged, totalLines);
    }

    public String addSourceCodeFile(String name, String sectionsChanged, String totalLines) {
        return this.addResource(CLASS_SOURCECODE_FILE, name, sectionsChanged, totalLines);
    }

    public String addTestCodeFile(String name, String sectionsChanged, String totalLines) {
        return this.addResource(CLASS_TESTCODE_FILE, name, sectionsChanged, totalLines);
    }

    /**
     * The number is normalised, e.g. "v2.0.1-final" is stored as "2.0.1"; the returned name goes
     * in uuidsReleaseVersions of the issue methods.
     */
    public String addReleaseVersion(String version) {
        this.reasoned = false;
        Individual releaseVersion = this.createIndividual(CLASS_RELEASE_VERSION);
        releaseVersion.addProperty(this.dtpReleaseNumber, extractVersion(version));
        return releaseVersion.getLocalName();
    }

    /**
     * String.replace drops every occurrence of each prefix, not only a leading one, applied in
     * list order.
     */
    private String extractBranchAndTags(String value) {
        List<String> patterns = new ArrayList<String>();
        patterns.add("refs/heads/");
        patterns.add("refs/remotes/origin/");
        patterns.add("refs/tags/");
        for(String pattern : patterns) {
            value = value.replace(pattern, "");
        }
        return value;
    }

    /**
     * Returns "master" or "trunk" unchanged; otherwise the first three-part match, then the first
     * two-part match, otherwise the input as given. The three-part pattern is tried first so that
     * "1.2.3" is not cut to "1.2". "release-10.4" yields "10.4" and "2.x" yields "2.x".
     */
    public String extractVersion(String version) {

        final String MAJOR_VERSION = "[0-9]+.([0-9]+|x)";
        final String MINOR_VERSION = "[0-9]+.[0-9]+.([0-9]+|x)";

        Matcher m = Pattern.compile(MINOR_VERSION).matcher(version);

        if("master".equals(version) || "trunk".equals(version)) return version;

        // find searches anywhere in the string, and substring returns just the matched span.
        if (m.find())
            return version.substring(m.start(), m.end());

        m = Pattern.compile(MAJOR_VERSION).matcher(version);

        if (m.find())
            return version.substring(m.start(), m.end());

        return version;
    }

    /**
     * Turns a commit into an unlinked one, found by the local name from addChangeSet; its other
     * links, such as resources and committer, are kept.
     */
    public void removeIssueKeyFromCommit(String commitUuid){
        this.reasoned = false;
        Individual commit = this.model.getIndividual(this.NS+commitUuid);
        // change class from LinkedCommit to UnlinkedCommit
        commit.addOntClass(this.model.getOntClass(this.NS + CLASS_CS_UNLINKED_COMMIT));
        commit.removeOntClass(this.model.getOntClass(this.NS + CLASS_CS_LINKED_COMMIT));
        // UnlinkedCommit may not have the "issue-id" data property
        commit.removeAll(this.dtpIssueId);
    }
}
