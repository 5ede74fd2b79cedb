package briralor.repository_tooling.release_model_tooling;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void refusalsWriteNothing() throws Exception {
		File in = tmp.newFolder("in");
		File out = tmp.newFolder("out");
		Files.writeString(new File(in, "demo.rdf").toPath(),
				"<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"/>");

		Main.main(new String[] { "loner", in.getPath() });
		Main.main(new String[] { "other", in.getPath(), out.getPath() });
		Main.main(new String[] { "loner", new File(in, "demo.rdf").getPath(), out.getPath() });
		assertEquals(0, out.list().length);
	}
}
