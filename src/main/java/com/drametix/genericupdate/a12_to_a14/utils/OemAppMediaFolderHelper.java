/*
 * Looks through a directory listing for a folder named oem_app and returns its child named media.
 * It returns null when the listing is null or either name is not found, and name matches are
 * exact. FILE_DST is a destination path kept alongside the names.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import java.io.File;
import java.io.IOException;

public class OemAppMediaFolderHelper {

	public static final String OEM_APP_FOLDER_NAME = "oem_app";
	
	public static final String OEM_APP_MEDIA_FOLDER_NAME = "media";

	public static final String FILE_DST = "/oem_app/media/";
	
	/**
	 * Get oem_app/media folder
	 *
	 * @param files: oem_app folder list file
	 */
	public static File getOemAppMediaFolder(File[] files) throws IOException {

		if (files != null) {
			for (File f : files) {
				// The first oem_app entry that contains a media child wins; an oem_app without one
				// lets the scan go on.
				if (f.getName().equals(OEM_APP_FOLDER_NAME)) {
					File[] oemAppMediaFiles = f.listFiles();
					// A file or an unreadable folder under that name has no listing to search.
					if (oemAppMediaFiles == null) {
						continue;
					}
					for (File ff : oemAppMediaFiles) {
						if (ff.getName().equals(OEM_APP_MEDIA_FOLDER_NAME)) {
							return ff;
						}
					}
				}
			}
		}
		return null;
	}
}
