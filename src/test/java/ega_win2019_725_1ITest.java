/*
 * Drives the helper only through the UpgradeHelper interface against a temporary install folder.
 * The jar tests check that filePreProcessing moves lib/eg_agent.jar aside to eg_agent.jar.old and
 * leaves other jars alone, and that filePostProcessing then merges the old entries into the new
 * jar. The JRE tests build JRE and JRE_new folders whose release files give OS_ARCH.
 * postInstallProcessing must run bin/JreUpgrade.bat with the install path when the two arches
 * match, and otherwise delete the script and JRE_new. In both cases it must delete the helper's
 * own class file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ega_win2019_725_1ITest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File install;
	private UpgradeHelper helper;

	@Before
	public void setUp() throws Exception {
		install = tmp.newFolder("egurkha");
		new File(install, "agent/logs").mkdirs();
		// The trailing separator matches the usage in the example, where relative paths are
		// appended straight onto the folder.
		helper = new ega_win2019_725_1I(install.getPath() + File.separator);
	}

	@Test
	public void keepsOldExClassesAndOldEntriesTheNewJarLacks() throws Exception {
		File jar = new File(install, "lib/eg_agent.jar");
		File other = new File(install, "lib/eg_util.jar");
		writeJar(jar, "old", "A.class", "old A", "B_ex.class", "old B_ex", "C.class", "old C");
		UpdateSecurityFilesTest.write(other, "util");

		helper.filePreProcessing("lib/eg_agent.jar");
		helper.filePreProcessing("lib/eg_util.jar");
		assertFalse(jar.exists());
		assertTrue(new File(install, "lib/eg_agent.jar.old").exists());
		assertTrue(other.exists());

		// Expected result: A comes from the new jar, B_ex keeps its old content because it ends in
		// _ex.class, C survives because the new jar lacks it, and D is new.
		writeJar(jar, "new", "A.class", "new A", "B_ex.class", "new B_ex", "D.class", "new D");
		helper.filePostProcessing("lib/eg_agent.jar");

		Map<String, String> expected = new TreeMap<String, String>();
		expected.put("A.class", "new A");
		expected.put("B_ex.class", "old B_ex");
		expected.put("C.class", "old C");
		expected.put("D.class", "new D");
		assertEquals(expected, readJar(jar));
		JarInputStream in = new JarInputStream(new FileInputStream(jar));
		// The manifest, and so the version, must come from the new jar, not the old one.
		assertEquals("new", in.getManifest().getMainAttributes().getValue("Implementation-Version"));
		in.close();
		assertFalse(new File(install, "lib/eg_agent.jar.old").exists());
		assertTrue(log().contains("deleting eg_agent_old.jar file.....true"));
	}

	@Test
	public void leavesTheJarAsItIsWithoutAnOldOne() throws Exception {
		File jar = new File(install, "lib/eg_agent.jar");
		writeJar(jar, "new", "A.class", "new A");
		byte[] before = Files.readAllBytes(jar.toPath());

		// No eg_agent.jar.old exists, so the jar must stay byte for byte the same and the log must
		// begin with an error.
		helper.filePostProcessing("lib/eg_agent.jar");

		assertArrayEquals(before, Files.readAllBytes(jar.toPath()));
		assertTrue(log().startsWith("ERROR "));
	}

	@Test
	public void runsJreUpgradeWhenTheNewJreHasTheSameBitness() throws Exception {
		File bat = jreUpgrade("amd64", "amd64");

		helper.postInstallProcessing();

		assertEquals(install.getPath(), upgradedWith());
		assertTrue(bat.exists());
		assertFalse(new File(install, "ega_win2019_725_1I.class").exists());
	}

	@Test
	public void runsJreUpgradeForAnOpenJdkBuild() throws Exception {
		jreUpgrade("amd64", "amd64");
		// A release file with a different JAVA_VERSION and an extra IMPLEMENTOR line must still
		// lead to the run, as long as OS_ARCH matches.
		UpdateSecurityFilesTest.write(new File(install, "JRE_new/release"), "JAVA_VERSION=\"1.8.0_392\"\nOS_ARCH=\"amd64\"\nIMPLEMENTOR=\"Temurin\"\n");

		helper.postInstallProcessing();

		assertEquals(install.getPath(), upgradedWith());
	}

	// the argument that JreUpgrade.bat was run with, once it has run
	private String upgradedWith() throws Exception {
		File mark = new File(install, "upgraded");
		// The script may finish after postInstallProcessing returns, so this polls up to 100 times
		// at 100 ms, about 10 seconds. If the mark never appears, read throws and the test fails.
		for (int i = 0; i < 100 && !mark.exists(); i++) {
			Thread.sleep(100);
		}
		return UpdateSecurityFilesTest.read(mark).trim();
	}

	@Test
	public void discardsTheNewJreOfAnotherBitness() throws Exception {
		File bat = jreUpgrade("amd64", "x86");

		helper.postInstallProcessing();

		assertFalse(bat.exists());
		assertFalse(new File(install, "JRE_new").exists());
		assertFalse(new File(install, "upgraded").exists());
		assertFalse(new File(install, "ega_win2019_725_1I.class").exists());
	}

	// JRE and JRE_new from stubs/jre, bin/JreUpgrade.bat marking its run, the helper's class file
	private File jreUpgrade(String oldArch, String newArch) throws Exception {
		copyJre("JRE", oldArch);
		copyJre("JRE_new", newArch);
		// An empty file is enough, since the tests only check that it gets deleted.
		UpdateSecurityFilesTest.write(new File(install, "ega_win2019_725_1I.class"), "");
		File bat = new File(install, "bin/JreUpgrade.bat");
		// The script writes to mark and then renames it, so upgraded appears only once its text is
		// complete and the poll never reads a partial file.
		UpdateSecurityFilesTest.write(bat, "echo \"$1\" > \"$1/mark\" && mv \"$1/mark\" \"$1/upgraded\"\n");
		return bat;
	}

	private void copyJre(String name, String arch) throws Exception {
		File java = new File(install, name + "/bin/java");
		java.getParentFile().mkdirs();
		// The path is relative to the working directory. COPY_ATTRIBUTES carries over file
		// attributes such as permission bits.
		Files.copy(new File("stubs/jre/bin/java").toPath(), java.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		UpdateSecurityFilesTest.write(new File(install, name + "/release"), "JAVA_VERSION=\"1.8.0_281\"\nOS_ARCH=\"" + arch + "\"\n");
	}

	private String log() throws Exception {
		return UpdateSecurityFilesTest.read(new File(install, "agent/logs/autoupgrade.log"));
	}

	private static void writeJar(File jar, String version, String... nameAndText) throws Exception {
		jar.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
		manifest.getMainAttributes().putValue("Implementation-Version", version);
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
		// Arguments come in name and text pairs. An odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nameAndText.length; i += 2) {
			out.putNextEntry(new JarEntry(nameAndText[i]));
			out.write(nameAndText[i + 1].getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
	}

	private static Map<String, String> readJar(File jar) throws Exception {
		Map<String, String> entries = new TreeMap<String, String>();
		// JarInputStream consumes the manifest itself, so the map never holds
		// META-INF/MANIFEST.MF, which is why the expected map omits it.
		JarInputStream in = new JarInputStream(new FileInputStream(jar));
		JarEntry entry;
		while ((entry = in.getNextJarEntry()) != null) {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int i;
			while ((i = in.read(data, 0, data.length)) != -1) {
				text.write(data, 0, i);
			}
			entries.put(entry.getName(), text.toString("UTF-8"));
		}
		in.close();
		return entries;
	}
}
