/*
 * Acts as an upgrade helper for an agent installation, called around the installation of each file
 * and again after the install. When eg_agent.jar is replaced, the pre-processing step renames the
 * current jar to eg_agent.jar.old. The post-processing step then merges the old and new jars into
 * a temporary jar that takes the place of eg_agent.jar, so filePreProcessing must run for that
 * file before filePostProcessing. After installation the code checks a JRE_new folder by running
 * its java -version, and either runs JreUpgrade.bat or removes both the script and the folder. All
 * steps append their messages to agent/logs/autoupgrade.log.
 */
import com.eg.EgConfigInfo;
import com.eg.EgDateInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class ega_win2019_725_1I implements UpgradeHelper {

	/**
	 * Paths are built by plain concatenation such as egInstallDir + "lib", so this value is
	 * expected to end with the file separator.
	 */
	private String egInstallDir = null;
	private String egAgentAutoUpgradeOut = null;

	public static final String fileSeparator = System.getProperty("file.separator");

	public ega_win2019_725_1I(String eg_install_dir) {
		egInstallDir = eg_install_dir;
		egAgentAutoUpgradeOut = egInstallDir + "agent" + fileSeparator + "logs" + fileSeparator + "autoupgrade.log";
	}

	/**
	 * Method to do pre install processing.
	 *
	 */
	public void preInstallProcessing() {
		//Nothing to do here
	}

	/**
	 * Method to do file pre processing.
	 *
	 * @param filePath - file path relative to eg install dir.
	 */
	public void filePreProcessing(String filePath) {
		// Only the file name is compared, so any relative path whose last element is eg_agent.jar
		// triggers the backup.
		if ((new File(egInstallDir + filePath)).getName().equals("eg_agent.jar")) {
			backupTheFile(filePath);
		}
	}

	/**
	 * Method to do file post processing.
	 *
	 * @param filePath - file path relative to eg install dir.
	 */
	public void filePostProcessing(String filePath) {
		if ((new File(egInstallDir + filePath)).getName().equals("eg_agent.jar")) {
			updateEgAgentJar();
		}
	}

	/**
	 * Renames rather than copies, so the installer can write a fresh eg_agent.jar in place; if the
	 * rename fails, two ERROR lines ask for a manual update and no .old file exists for the merge.
	 */
	private void backupTheFile(String filePath) {
		File oldFile = new File(egInstallDir + filePath);
		File newFile = new File(egInstallDir + filePath + ".old");
		if (oldFile.renameTo(newFile))
			writeToAgentAutoUpgradeLog("", "", "Has been renamed to " + newFile.toString());
		else {
			writeToAgentAutoUpgradeLog("ERROR", "ega_win2019_725_1I:backupTheFile()", "Could not rename existing " + oldFile);
			writeToAgentAutoUpgradeLog("ERROR", "ega_win2019_725_1I:backupTheFile()", "Please manually update the file " + oldFile);
		}
	}

	/**
	 * Opens the log in append mode on each call and writes type, a space, then className and
	 * message with no separator, so ("", "", "x") appends " x". Synchronized so that lines from
	 * concurrent callers do not interleave.
	 */
	private synchronized void writeToAgentAutoUpgradeLog(String type, String className, String message) {
		new EgDateInfo().egetDate();
		new EgConfigInfo("agent");
		PrintWriter writer;
		try {
			writer = new PrintWriter(new FileWriter(egAgentAutoUpgradeOut, true));
		} catch (Exception e) {
			System.err.println("writeToAgentAutoUpgradeLog: Cannot open log file ");
			return;
		}
		writer.println(type + " " + className + message);
		writer.close();
	}

	/**
	 * Builds lib/eg_agent_tmp.jar from both jars and then swaps it in. For example, old {A, B_ex,
	 * C} and new {A, B_ex, D} give the new A and D with the old B_ex and C. The manifest comes
	 * from the new jar. Errors are logged and not rethrown.
	 */
	private void updateEgAgentJar() {

		try {
			File fnew = new File(egInstallDir + "lib" + fileSeparator + "eg_agent_tmp.jar");
			if (!fnew.exists()) {
				fnew.createNewFile();
			}

			File fold = new File(egInstallDir + "lib" + fileSeparator + "eg_agent.jar.old");
			// Without the renamed backup there is nothing to merge, so the installed jar is left
			// as it is.
			if (!fold.exists()) {
				writeToAgentAutoUpgradeLog("ERROR", "ega_win2019_725_1I:addICTestsToAgentJar()", "  eg_agent.jar.old does not exist");
				writeToAgentAutoUpgradeLog("ERROR", "ega_win2019_725_1I:addICTestsToAgentJar()", "  eg_agent.jar.old does not exist");
				return;
			}


			JarInputStream in = new JarInputStream(new FileInputStream(egInstallDir + "lib" + fileSeparator + "eg_agent.jar"));
			Manifest manifest = in.getManifest();
			Hashtable newClasses = new Hashtable();
			JarEntry entry = null;
			// Records every entry name of the new jar; the table serves as a set of the entries
			// still to be taken from the new jar.
			while ((entry = in.getNextJarEntry()) != null) {
				newClasses.put(entry.getName(), entry.getName());
				in.closeEntry();
			}
			in.close();
			//			 now read in from the old jar, copying all _ex classes
			//			 and all entries missing from the new jar into the temp jar.
			JarInputStream oin = new JarInputStream(new FileInputStream(egInstallDir + "lib" + fileSeparator + "eg_agent.jar.old"));
			FileOutputStream tmpOut = new FileOutputStream(egInstallDir + "lib" + fileSeparator + "eg_agent_tmp.jar");
			JarOutputStream jarOut = manifest == null ? new JarOutputStream(tmpOut) : new JarOutputStream(tmpOut, manifest);



			while ((entry = oin.getNextJarEntry()) != null) {
				String className = entry.getName();
				// Old entries ending in _ex.class always win, and entries the new jar lacks are
				// kept. Removing the name from the table stops the second pass from writing it
				// again, which would otherwise produce a duplicate entry.
				if ((className.endsWith("_ex.class")) || (newClasses.get(className) == null)) {
					newClasses.remove(className);
					jarOut.putNextEntry(new JarEntry(className));
					byte[] data = new byte[1024];
					int i = 0;
					//	 Loop while copying data
					while ((i = oin.read(data, 0, data.length)) != -1) {
						jarOut.write(data, 0, i);
					}
					oin.closeEntry();
					jarOut.closeEntry();
				}
			}
			oin.close();

			JarInputStream nin = new JarInputStream(new FileInputStream(egInstallDir + "lib" + fileSeparator + "eg_agent.jar"));
			while ((entry = nin.getNextJarEntry()) != null) {
				String className = entry.getName();

				// Skips names that the old jar already supplied.
				if (newClasses.get(className) == null)
					continue;
				jarOut.putNextEntry(new JarEntry(className));
				byte[] data = new byte[1024];
				int i = 0;
				// Loop while copying data
				while ((i = nin.read(data, 0, data.length)) != -1) {
					jarOut.write(data, 0, i);
				}
				nin.closeEntry();
				jarOut.closeEntry();
			}
			nin.close();
			jarOut.close();

			// delete the original eg_agent.jar.(new) and rename the
			// eg_agent_tmp.jar to eg_agent.jar

			File forig = new File(egInstallDir + "lib" + fileSeparator + "eg_agent.jar");
			// The original is deleted before the rename because renameTo can fail when the target
			// exists. The .old file is deleted only after a successful rename, so it remains
			// available for recovery if the rename fails.
			boolean result = forig.delete();
			writeToAgentAutoUpgradeLog("", "", "deleting eg_agent.jar file....." + result);

			if (fnew.renameTo(forig)) {
				writeToAgentAutoUpgradeLog("", "", "Newly created eg_agent_tmp.jar has been renamed to eg_agent.jar" );
				result = fold.delete();
				writeToAgentAutoUpgradeLog("", "", "deleting eg_agent_old.jar file....." + result);
			} else
				writeToAgentAutoUpgradeLog("ERROR", "ega_win2019_725_1I:addICTestsToAgentJar()", "Could not rename " + fnew + " to " + forig);
		}
		catch (InterruptedIOException intException) {
			writeToAgentAutoUpgradeLog("ERROR", "ega_win2019_725_1I:addICTestsToAgentJar()", intException.toString());
		} catch (FileNotFoundException fnfe) {
			writeToAgentAutoUpgradeLog("ERROR", "ega_win2019_725_1I:addICTestsToAgentJar()", fnfe.toString());
		} catch (IOException e) {
			writeToAgentAutoUpgradeLog("ERROR", "ega_win2019_725_1I:addICTestsToAgentJar()", e.toString());
		}

	}

	/**
	 * Runtime.exec starts the process without waiting for it, so the caller continues while the
	 * command runs.
	 */
	private void executeCommand(String cmd) {
		try {
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			e.printStackTrace();
			writeToAgentAutoUpgradeLog("ERROR", "ega_win2019_725_1I:executeCommand()", e.toString());
		}
	}

	/**
	 * Method do handle post install processing.
	 */
	public void postInstallProcessing() {
		String javaCmd = "";
		boolean jre_flag = false;
		// The batch script receives the install directory without a trailing separator, for
		// example C:\eg\ becomes C:\eg.
		String egInstallDir4Bat = egInstallDir;
		if (egInstallDir4Bat.endsWith(fileSeparator))
			egInstallDir4Bat = egInstallDir4Bat.substring(0, egInstallDir4Bat.length() - 1);

		String newJREDir = egInstallDir + "JRE_new";
		String jdk_ver = getJDKVersion(newJREDir);
		// jre_flag ends up true when JRE_new reports no version, fails validation or differs in
		// bitness from the current JRE. In each of these cases the upgrade script and JRE_new are
		// removed instead of being run.
		if (jdk_ver != null && jdk_ver.length() > 0) {

			if (isValidVersion(newJREDir)) {

				if (isSameJRE(egInstallDir + "JRE", newJREDir)) {
					if (new File(egInstallDir + "bin" + fileSeparator + "JreUpgrade.bat").exists()) {
						javaCmd = "cmd.exe /c " + egInstallDir + "bin" + fileSeparator + "JreUpgrade.bat " + egInstallDir4Bat;
						executeCommand(javaCmd);
					}
				}
				else
					jre_flag = true;
			} else
				jre_flag = true;
		} else {
			jre_flag = true;
		}

		//need to delete the jreupgrade file
		if (jre_flag) {
			File file = new File(egInstallDir + "bin" + fileSeparator + "JreUpgrade.bat");
			if (file.exists())
				file.delete();

			file = new File(newJREDir);
			if (file.exists())
				deleteDir(file);
		}
		//delete the helper class
		File file = new File(egInstallDir + "ega_win2019_725_1I.class");
		if (file.exists()) {
			file.delete();
		}
		writeToAgentAutoUpgradeLog("", "", "Deleted helper class ega_win2019_725_1I.class");
	}

	/**
	 * Returns true once any "java version" or "openjdk version" line shows up on the new JRE's
	 * stderr, where java -version writes its output. Any exception, including a null result from
	 * executeCmd, gives false.
	 */
	public boolean isValidVersion(String newJREDir) {
		BufferedReader[] wkr = null;
		String inputLine = "";
		String validVersion = "";

		try {
			String jdk_ver = getJDKVersion(egInstallDir + "jre");

			wkr = executeCmd(newJREDir + File.separator + "bin" + File.separator + "java -version");

			while ((inputLine = wkr[2].readLine()) != null) {
				if (inputLine.startsWith("java version") || inputLine.startsWith("openjdk version")) {

					String version = "";
					StringTokenizer st = new StringTokenizer(inputLine, "\"");
					int tokenCount = st.countTokens();
					//Remove what comes before the double double-qoute
					st.nextToken();
					for (int i = 1; i < tokenCount; i++) {
						version = version + st.nextToken();
					}
					validVersion = version;
				}
			}

			wkr[2].close();
			wkr = null;

			if (validVersion == null || validVersion.length() <= 0) {
				return false;
			}

		} catch (Exception ex) {
			return false;
		}

		return true;
	}

	/**
	 * "Same" here means the same bitness string from getJreInfo, compared without regard to case.
	 */
	public boolean isSameJRE(String oldJREDir, String newJREDir) {

		String jre_old = getJreInfo(oldJREDir);
		String jre_new = getJreInfo(newJREDir);

		if (jre_old.equalsIgnoreCase(jre_new)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Defaults to "32bit" and switches to "64bit" only when a line starting with Java HotSpot or
	 * OpenJDK contains 64-Bit. A failure to launch also yields "32bit".
	 */
	public String getJreInfo(String jrepath) {
		String inputLine = "";
		String result = "32bit";
		BufferedReader bReader = null;
		Runtime runtime = null;
		Process process = null;
		try {
			runtime = Runtime.getRuntime();
			process = runtime.exec("cmd.exe /c " + jrepath + File.separator + "bin" + File.separator + "java -version");
			bReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

			while ((inputLine = bReader.readLine()) != null) {
				if (inputLine.startsWith("Java HotSpot")) {
					if (inputLine.indexOf("64-Bit") > -1) {
						result = "64bit";
						break;
					}
				}
				else if (inputLine.startsWith("OpenJDK")) {
					if (inputLine.indexOf("64-Bit") > -1) {
						result = "64bit";
						break;
					}
				}
			}

		} catch (Exception ex) {
			result = "32bit";
		} finally {
			try {
				if (bReader != null) {
					bReader.close();
					bReader = null;
				}
				if (process != null) {
					process = null;
				}
				if (runtime != null) {
					runtime = null;
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	// Search for jdk version in a particular JDK.
	public String getJDKVersion(String jrepath) {
		BufferedReader[] wkr = null;
		String jdk_ver = null;
		String inputLine = "";

		try {
			wkr = executeCmd(jrepath + File.separator + "bin" + File.separator + "java -version");

			while ((inputLine = wkr[2].readLine()) != null) {
				if (inputLine.startsWith("java version") || inputLine.startsWith("openjdk version")) {
					String version = "";
					StringTokenizer st = new StringTokenizer(inputLine, "\"");
					int tokenCount = st.countTokens();
					//Remove what comes before the double double-qoute
					st.nextToken();
					for (int i = 1; i < tokenCount; i++) {
						version = version + st.nextToken();
					}
					jdk_ver = version;
				}
			}

			wkr[2].close();
			wkr = null;

		} catch (Exception ex) {
			return null;
		}

		return jdk_ver;
	}

	/**
	 * Slot 0 of the returned array is left null, slot 1 holds stdout and slot 2 holds stderr. On a
	 * failure to launch, null is returned, so callers must guard against it.
	 */
	public static BufferedReader[] executeCmd(String cmd) {
		Runtime rt = Runtime.getRuntime();
		Process proc = null;
		BufferedReader stdIn = null;
		BufferedReader stdErr = null;
		BufferedReader[] returnVar = new BufferedReader[3];
		try {
			proc = rt.exec(cmd);
			stdIn = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			stdErr = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			returnVar[1] = stdIn;
			returnVar[2] = stdErr;
			return returnVar;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Deletes depth-first because a directory must be empty before it can be deleted, and stops
	 * with false at the first child that cannot be removed.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}

}
