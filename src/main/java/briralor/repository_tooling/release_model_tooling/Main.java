/*
 * Command-line driver that runs one link-finding heuristic over every RDF model file in a
 * directory. main checks the three arguments and builds a Main, and process picks the input files.
 * processPath then loads each file into a HeuristicReleaseModel, runs Heuristic on it, and writes
 * the changed model to the result directory. Errors are caught and logged per file, so one bad
 * file does not stop the rest.
 */
package briralor.repository_tooling.release_model_tooling;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import briralor.repository_tooling.release_model.HeuristicReleaseModel;
import briralor.repository_tooling.release_model.ReleaseModel;

public class Main {

	private final static Logger log = LogManager.getLogger(Main.class);

	private File rdfDir;
	private String resultPath;
	private String type;

	public static void main(String[] args) {
		File rdfDir;
		File resultDir;
		String type;

		if(args.length == 3) {
			rdfDir = new File(args[1]);
			resultDir = new File(args[2]);
			// Lowercased so "Loner" or "PHANTOM" are accepted too.
			type = args[0].toLowerCase();

			if(!type.equals("loner") && !type.equals("phantom")) {
				log.error("The type has to be either loner or phantom.");
			} else if (!rdfDir.isDirectory() || !resultDir.isDirectory()) {
                log.error("The provided paths are not directories.");
            } else {
                Main m = new Main(type, rdfDir, resultDir);
                m.process();
            }
		} else {
			log.error("usage: java -jar <program>.jar (loner | phantom) <path to rdf files> <path to result directory>");
		}
	}

	private void process() {
		for(File file : rdfDir.listFiles()) {
			// Files ending in "-output.rdf" are this tool's own output and are skipped, so results
			// written into the same directory are not processed again.
			if(file.isFile() && file.getName().endsWith(".rdf") && !file.getName().endsWith("-output.rdf")) {
				// For example, "foo.rdf" gives the project name "foo".
				String projectName = file.getName().substring(0, file.getName().indexOf(".rdf"));
				processPath(file.getAbsolutePath(), projectName);
			}
		}
	}

	public Main(String type, File rdfDir, File resultDir) {
		this.type = type;
		this.rdfDir = rdfDir;
		this.resultPath = resultDir.getAbsolutePath();
	}

	private void processPath(String path, String projectName) {

		//Fetch commit data
		HeuristicReleaseModel rm = new HeuristicReleaseModel();

		try {
			// The input stream is closed as soon as the model is loaded, before the heuristic
			// runs.
			try (FileInputStream is = new FileInputStream(path)) {
				rm.loadModel(is);
			}
			log.info("Started on: " + path);

			//Run the heuristics
			Heuristic h = new Heuristic(rm, projectName, resultPath);
			if(type.equals("loner")) {
				h.setType(0);
			} else {
				// Here type can only be "phantom", and Heuristic runs its phantom search for any
				// type other than 0.
				h.setType(1);
			}

			h.runHeuristic();

			//Write the model to file
			writeModel(rm, resultPath + "/" + projectName + ".rdf", type);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	private static void writeModel(ReleaseModel rm, String path, String stage) {
		// For example, ".../foo.rdf" with stage "loner" becomes ".../foo-loner-output.rdf".
		try (FileOutputStream os = new FileOutputStream(path.replace(".rdf", "-" + stage + "-output.rdf"))) {
			rm.writeModel(os);
		} catch (IOException e) {
			log.error("", e);
		}
	}
}
