// Stand-in for the eG agent's UpgradeHelper interface, through which the agent
// calls an upgrade helper; the agent itself can't be had here.
public interface UpgradeHelper {

	public void preInstallProcessing();

	public void filePreProcessing(String filePath);

	public void filePostProcessing(String filePath);

	public void postInstallProcessing();
}
