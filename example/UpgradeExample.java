import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Does the eG agent's part in an upgrade: creates the helper with the install
 * folder and calls it around the copying of each new file.
 *
 * Usage: UpgradeExample <install dir>/ <folder of new files> <relative path>...
 */
public class UpgradeExample {

	/**
	 * Arguments from index 2 on are paths relative to both the install folder and the folder of
	 * new files.
	 */
	public static void main(String[] args) throws Exception {
		String egInstallDir = args[0];
		UpgradeHelper helper = new ega_win2019_725_1I(egInstallDir);
		helper.preInstallProcessing();
		for (int i = 2; i < args.length; i++) {
			helper.filePreProcessing(args[i]);
			// The target is built by joining strings, so the install folder must end with a
			// separator, as the usage line shows.
			Files.copy(new File(args[1], args[i]).toPath(), new File(egInstallDir + args[i]).toPath(), StandardCopyOption.REPLACE_EXISTING);
			helper.filePostProcessing(args[i]);
		}
		helper.postInstallProcessing();
	}
}
