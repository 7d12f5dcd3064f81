/*
 * Checks that UpdateSecurityFiles.main, given a source folder and a target folder, backs up the
 * source's lib/security tree into the target's lib/security_backup and copies into the target's
 * lib/security only the files the target lacks. A source with no lib/security folder must leave an
 * empty backup folder and no lib/security. The write and read helpers handle UTF-8 text and are
 * also used by the other test class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateSecurityFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void backsUpFromAndCopiesTheFilesToLacks() throws Exception {
		File from = tmp.newFolder("from");
		File to = tmp.newFolder("to");
		write(new File(from, "lib/security/java.security"), "from java.security");
		write(new File(from, "lib/security/cacerts"), "from cacerts");
		write(new File(from, "lib/security/policy/local_policy.jar"), "from policy");
		// The target already has cacerts, so the check at 58 shows the existing file is kept,
		// while the backup at 54 still holds the source's copy.
		write(new File(to, "lib/security/cacerts"), "to cacerts");

		UpdateSecurityFiles.main(new String[] { from.getPath(), to.getPath() });

		assertEquals("from java.security", read(new File(to, "lib/security_backup/java.security")));
		assertEquals("from cacerts", read(new File(to, "lib/security_backup/cacerts")));
		assertEquals("from policy", read(new File(to, "lib/security_backup/policy/local_policy.jar")));
		assertEquals("from java.security", read(new File(to, "lib/security/java.security")));
		assertEquals("from policy", read(new File(to, "lib/security/policy/local_policy.jar")));
		assertEquals("to cacerts", read(new File(to, "lib/security/cacerts")));
	}

	@Test
	public void copiesNothingWithoutSecurityFolder() throws Exception {
		File from = tmp.newFolder("from");
		File to = tmp.newFolder("to");

		UpdateSecurityFiles.main(new String[] { from.getPath(), to.getPath() });

		// list() returns null for a missing folder, so this also requires that the backup folder
		// be created even when there is nothing to copy.
		assertEquals(0, new File(to, "lib/security_backup").list().length);
		assertFalse(new File(to, "lib/security").exists());
	}

	static void write(File f, String text) throws Exception {
		// mkdirs creates every missing parent, so nested paths such as lib/security/policy work.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
