/*
 * Holds the launcher metadata that get fetches as JSON and maps onto the public fields with Gson,
 * and it drives the library download pass. files lists the entries, and vars supplies the ${name}
 * substitutions each DownloadEntity applies through parseVars. downloadAll fetches entries that
 * are missing or whose hash differs. getClassPath returns the local files allowed on this OS,
 * which exist only after downloadAll has run.
 */
package ovh.crystallauncher.crystalwrapper.datamodel.download;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import ovh.crystallauncher.crystalwrapper.utils.net.URLConnectionReader;

public class DownloadRepository {
	public String	entryClass;

	public String	jvmRevision;

	public List<DownloadEntity>	files;
	public HashMap<String, String> vars;

	static final Logger logger = Logger.getLogger(DownloadRepository.class.getName());

	/**
	 * Replaces each ${key} with its value, one key at a time; e.g. vars {ver=2} turns "lib-${ver}"
	 * into "lib-2". A null vars map throws here.
	 */
	public String parseVars(String val) {
		for (String v : vars.keySet()) {
			val = val.replace("${" + v + "}", vars.get(v));
		}
		return val;
	}

	public void downloadAll() {
		for (DownloadEntity f : this.files) {
			if (f.isAllowed()) {
				if (f.isDownloadNeeded(this)) {
					logger.log(Level.INFO, "Downloading file: {0}", f.name);
					f.get(this);
				} else {
					logger.log(Level.INFO, "Skipping already existing file: {0}", f.name);
				}
			} else {
				logger.log(Level.INFO, "Skipping unecessary file: {0}", f.name);
			}
		}

	}

	public File[] getClassPath() {
		ArrayList<File> arr = new ArrayList<>();
		for (DownloadEntity f : this.files) {
			if (f.isAllowed()) {
				arr.add(f.getFile(this));
			}
		}
		return arr.toArray(File[]::new);
	}

	public static DownloadRepository get() throws Exception {
		// Any network or parse failure propagates to the caller.
		return new Gson().fromJson(URLConnectionReader.getText("https://dl.appsite.example/launcherNX/metadata.json"), DownloadRepository.class);
	}
}
