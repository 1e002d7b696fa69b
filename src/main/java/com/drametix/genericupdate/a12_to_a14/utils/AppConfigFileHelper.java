/*
 * Reads a plain-text list of install and uninstall entries into a Config that holds two sets. The
 * list can come from a file on disk or from the entry named app-config.txt inside a zip. The first
 * character of each line picks the set and the rest of the line is the value: "+" adds an install
 * file and "-" adds an uninstall package. Lines with any other first character, and lines shorter
 * than two characters, are ignored. Each call builds a fresh Config and closes its streams after
 * reading.
 */
package com.drametix.genericupdate.a12_to_a14.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppConfigFileHelper {

    private static final String TAG = "AppConfigFileHelper";

    public static final String CONFIG_FILE_NAME = "app-config.txt";

    /**
     * Holds the parsed entries. The sets drop duplicate lines and do not keep file order. The
     * constructor is private, so only the two parsers below create instances.
     */
    public static class Config {
        private final Set<String> mInstallFiles = new HashSet<>();
        private final Set<String> mUninstallPackages = new HashSet<>();

        private Config() {
        }

        public void addInstallFile(String fileName) {
            mInstallFiles.add(fileName);
        }

        public void addUninstallPackage(String packageName) {
            mUninstallPackages.add(packageName);
        }

        /**
         * Returns the field itself, so changes the caller makes to the set change this config.
         */
        public Set<String> getInstallFiles() {
            return mInstallFiles;
        }

        public Set<String> getUninstallPackages() {
            return mUninstallPackages;
        }
    }

    public static Config getConfigFromFile(String appConfigFile) throws IOException {
        FileInputStream fis = new FileInputStream(appConfigFile);
        BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        String line;
        Config config = new Config();
        // For example, "+app.apk" becomes install file "app.apk" and "-com.example" becomes an
        // uninstall package, while a line of just "+" fails the length check and is skipped.
        while ((line = br.readLine()) != null) {
            if (line.length() > 1) {
                String name = line.substring(1);
                switch (line.charAt(0)) {
                    case '+':
                        config.addInstallFile(name);
                        break;
                    case '-':
                        config.addUninstallPackage(name);
                        break;
                }
            }
        }
        br.close();
        fis.close();
        return config;
    }

    /**
     * Returns null when the zip has no matching non-directory entry. Only an entry whose full name
     * equals CONFIG_FILE_NAME matches, so a copy inside a subfolder is not read.
     */
    public static Config getConfigFromZip(String zipFile) throws IOException {
        FileInputStream fis = new FileInputStream(zipFile);
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
        ZipEntry ze;
        Config config = null;
        while ((ze = zis.getNextEntry()) != null) {
            if (!ze.isDirectory() && CONFIG_FILE_NAME.equals(ze.getName())) {
                // Wrapping zis makes the reader see only the current entry's data, ending at that
                // entry's end.
                BufferedReader br = new BufferedReader(new InputStreamReader(zis));
                String line;
                config = new Config();
                while ((line = br.readLine()) != null) {
                    if (line.length() > 1) {
                        String name = line.substring(1);
                        switch (line.charAt(0)) {
                            case '+':
                                config.addInstallFile(name);
                                break;
                            case '-':
                                config.addUninstallPackage(name);
                                break;
                        }
                    }
                }
                // Closing the reader also closes the wrapped zip stream, so the scan must stop at
                // the first match rather than read further entries.
                br.close();
                break;
            }
        }
        zis.close();
        return config;
    }

}
