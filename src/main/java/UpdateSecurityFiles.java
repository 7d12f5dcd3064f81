/*
 * Copies the lib/security contents of a source root to a target root, first saving them under the
 * target's lib/security_backup. startUpdate reads the two roots from its arguments, makes sure the
 * backup directory exists, then runs backupFiles and copyFiles in that order. Both walk a
 * directory with a 1024-byte buffer and print failures rather than throw them.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

class UpdateSecurityFiles {
	
	
	public static final String fileSeparator = System.getProperty("file.separator");

	public static void main(String[] args) {
		UpdateSecurityFiles obj = new UpdateSecurityFiles();
		obj.startUpdate(args);
	}
	
	/**
	 * Needs at least two entries, source root then target root; with fewer, an
	 * ArrayIndexOutOfBoundsException is thrown before anything is written.
	 */
	public void startUpdate(String[] dirs) {
		String fromDir = dirs[0];
		String toDir = dirs[1];
		
		String securityDirFrom = fromDir + "/lib/security/";
		String securityDirTo = toDir + "/lib/security/";
		//create backup dir if needed
		try {
			File f = new File(toDir + "/lib/security_backup/");
			if (!f.exists()) {
				f.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		createDirIfNeeded(toDir + "/lib/security_backup/");
		backupFiles(securityDirFrom, toDir +  "/lib/security_backup/");
		copyFiles(securityDirFrom, securityDirTo);
	}
	
	/**
	 * Overwrites each top-level file in destDir with the same-named file from srcDir, while
	 * subdirectories are created and handed to copyFiles, so files inside them are only written
	 * when absent. A missing or empty srcDir counts as success, and a failing file is printed and
	 * skipped.
	 */
	public boolean backupFiles(String srcDir, String destDir) {
		try {
			File[] src = new File(srcDir).listFiles();
			if (src == null || src.length <= 0) return true;
			
			for (int i = 0; i < src.length; i++) {
				if (src[i].isDirectory()) {
					// make directory if needed
					createDirIfNeeded(destDir + fileSeparator + src[i].getName());
					copyFiles(srcDir + fileSeparator + src[i].getName(), 
							destDir + fileSeparator + src[i].getName());
				} else {
					try {
						File fTo = new File(destDir + fileSeparator + src[i].getName());
						System.out.println(destDir + fileSeparator + src[i].getName());
						if (!fTo.exists()) fTo.createNewFile();
						BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(fTo));
						BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(srcDir + fileSeparator + src[i].getName()));
						byte[] bytes = new byte[1024];
						int i1 = 0;
						//						 Loop while copying data
						while ((i1 = fileIn.read(bytes, 0, bytes.length)) != -1) {
							fileOut.write(bytes, 0, i1);
						}
						fileOut.flush();
						fileOut.close();
						fileIn.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Recursively mirrors srcDir into destDir but only creates files that do not exist yet, so
	 * existing target files stay untouched. Per-file errors are printed and the walk continues;
	 * false comes only when listing or recursion throws.
	 */
	public boolean copyFiles(String srcDir, String destDir) {
		try {
			File[] src = new File(srcDir).listFiles();
			if (src == null || src.length <= 0) return true;
			
			for (int i = 0; i < src.length; i++) {
				if (src[i].isDirectory()) {
					// make directory if needed
					createDirIfNeeded(destDir + fileSeparator + src[i].getName());
					copyFiles(srcDir + fileSeparator + src[i].getName(), 
							destDir + fileSeparator + src[i].getName());
				} else {
					File fTo = new File(destDir + fileSeparator + src[i].getName());
					System.out.println(destDir + fileSeparator + src[i].getName());
					if (!fTo.exists()) {
						try {
							fTo.createNewFile();
							BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(fTo));
							BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(srcDir + fileSeparator + src[i].getName()));

							byte[] bytes = new byte[1024];
							int i1 = 0;
							//							 Loop while copying data
							while ((i1 = fileIn.read(bytes, 0, bytes.length)) != -1) {
								fileOut.write(bytes, 0, i1);
							}
							fileOut.flush();
							fileOut.close();
							fileIn.close();
						} catch (Exception ex) {
							System.out.println("Error " + ex.getMessage());
						}
					}
				}
			}
		} catch (Exception ex) {
			System.out.println("Error " + ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Also returns true when the path exists as a plain file; otherwise it returns the mkdirs
	 * result, which creates missing parents too.
	 */
	public boolean createDirIfNeeded(String dirName) {
		File f = new File(dirName);
		if (!f.exists()) {
			return f.mkdirs();
		}
		return true;
	}

}
