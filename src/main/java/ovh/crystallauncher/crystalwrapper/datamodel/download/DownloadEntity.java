/*
 * Describes one downloadable jar from the repository metadata. It decides whether the jar applies
 * to this machine, where it is stored and whether it must be fetched. Paths and URLs pass their
 * fields through DownloadRepository.parseVars, so the repository's vars must be filled before
 * getFile or get runs. get builds the URL and passes the target file, resolved hash and size to
 * DownloadUtils.download.
 */
package ovh.crystallauncher.crystalwrapper.datamodel.download;

import java.io.File;

import ovh.crystallauncher.crystalwrapper.utils.Sha1;
import ovh.crystallauncher.crystalwrapper.utils.net.DownloadUtils;
import ovh.crystallauncher.crystalwrapper.utils.os.OSUtils;

public class DownloadEntity {

	public  String name;
	public  String platform;
	public  String root;
	public  String download;
	public  String sha1sum;
	public  long downloadSize;

	/**
	 * Three tests are tried in turn: the literal "all", an exact OS string, or the platform with
	 * the real architecture appended; e.g. if getOSString gave "linux64" and getRealArch "64",
	 * platform "linux" matches by the third test.
	 */
	public boolean isAllowed() {
		return "all".equals(this.platform)
				|| OSUtils.getOSString().equals(this.platform)
				|| OSUtils.getOSString().equals(this.platform + OSUtils.getRealArch());
	}

	public boolean isDownloadNeeded(DownloadRepository repo) {
		File file = this.getFile(repo);
		// Compares case-insensitively against the raw sha1sum, while get passes the
		// parseVars-resolved hash on.
		return !file.exists() || !Sha1.calcSHA1(file).equalsIgnoreCase(this.sha1sum);
	}

	public File getFile(DownloadRepository repo) {
		// Files live in launcherLibraries, relative to the working directory, which is created on
		// first use.
		File base = new File("launcherLibraries");
		if (!base.exists())
			base.mkdirs();
		String resolvedName = repo.parseVars(this.name);
		String resolvedPlatform = repo.parseVars(this.platform);
		// E.g. name "core" and platform "all" give launcherLibraries/core-all.jar.
		return new File(base, resolvedName + "-" + resolvedPlatform + ".jar");
	}

	public void get(DownloadRepository repo) {
		File base = new File("launcherLibraries");
		if (!base.exists())
			base.mkdirs();
		String resolvedRoot = repo.parseVars(this.root);
		String resolvedDownload = repo.parseVars(this.download);
		String sha1 = repo.parseVars(this.sha1sum);
		File target = this.getFile(repo);

		// The resolved root is a template whose {1} placeholder receives the resolved download
		// path.
		String url = resolvedRoot.replace("{1}", resolvedDownload);
		DownloadUtils.download(url, target, sha1, this.downloadSize);
	}
}
