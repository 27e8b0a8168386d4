/*
 * Brings client modules up to date with the server's "installer" module: it fetches the list of
 * installed modules, picks the ones to install, downloads each one's zip packet and unpacks it
 * into a local library folder. updateModules drives the process and stops at the first module that
 * fails. Requests go through the panel's getDocument and getBytes helpers.
 */
package seltevo.billing.module.common;

import seltevo.billing.common.VersionInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class Updater extends BGPanel{

    /**
     * Module name used for both the module list request and the packet request.
     */
    private static final String module = "installer";

    /**
     * Returns true only when the list is non-empty and every install succeeded; an empty list
     * returns false, and the first failure or exception ends the loop with false.
     */
    public boolean updateModules(boolean mandatory) {
        boolean result = false;
        Vector<String> installList = needInstallList(mandatory);
        for (int i = 0; i < installList.size(); i++) {
            try {
                if (i == 0) {
                    result = true;
                }
                result = result && installModule(installList.get(i));
                if (!result) {
                    return result;
                }
            } catch (Exception ex){
                ex.printStackTrace();
                return false;
            }
        }
        return result;
    }


    private Vector<String> needInstallList(boolean mandatory) {
        Vector<String> result =  new Vector<>();

        Document modules = getModules();
        // Absolute path, so only items under data/installed_modules of the reply are read; a
        // missing reply yields an empty list.
        NodeList items = modules == null ? null : XMLUtils.selectNodes(modules.getDocumentElement(), "/data/installed_modules/item");
        if (items != null) {
            for (int i = 0; i < items.getLength(); i++){
                Element item = (Element)items.item(i);
                String name = item.getAttribute("name");
                String moduleName = item.getAttribute("module_name");
                String version = item.getAttribute("version");
                String build = item.getAttribute("build");

                // In mandatory mode every listed module is installed regardless of the local
                // version.
                if (mandatory) {
                    result.add(moduleName);
                } else {
                    VersionInfo versionInfo =  VersionInfo.getVersionInfo(name);
                    // A module is reinstalled when it is unknown locally, its version text
                    // differs, or the server build is higher; e.g. same version with server build
                    // 125 against local 120 is installed, while 125 against 125 is skipped.
                    if (versionInfo == null || !versionInfo.getVersion().equals(version) || Utils.parseInt(build) > Utils.parseInt(versionInfo.getBuildNumber())) {
                        result.add(moduleName);
                    }
                }
            }
        }
        return result;
    }

    private Document getModules() {
        Request request = new Request();
        request.setModule(module);
        request.setAction("GetInstalledModules");
        Document doc = getDocument(request);
        return doc;
    }

    /**
     * The target folder comes from the update.folder system property, defaulting to "lib"; &&
     * binds tighter than ||, so mkdir is only tried when no such directory already exists.
     */
    private boolean installModule(String name) throws Exception {
        boolean result = false;
        File libs = new File(System.getProperty("update.folder", "lib"));
        if (libs.exists() && libs.isDirectory() || libs.mkdir()) {
            String libPath = libs.getAbsolutePath();
            Request request = new Request();
            request.setModule(module);
            request.setAction("GetClientPacket");
            request.setAttribute("contentType", "binary");
            request.setAttribute("module_name", name);
            byte[] client_zip = getBytes(request);
            // A null or empty packet returns false without any error message.
            if (client_zip != null && client_zip.length > 0) {
                String basePath = libs.getCanonicalPath() + File.separator;
                ZipInputStream zis =  new ZipInputStream(new ByteArrayInputStream(client_zip));
                ZipEntry ze = null;
                while ((ze = zis.getNextEntry()) != null) {
                    // Each entry is read fully into memory and written over any existing file of
                    // the same name.
                    byte[] jar = Utils.readByBlock(zis);
                    File target = new File(libPath, ze.getName());
                    // Entries whose canonical path resolves outside the target folder abort the
                    // whole install with an IOException.
                    if (!target.getCanonicalPath().startsWith(basePath)) {
                        throw new IOException("Entry " + ze.getName() + " is outside of " + libPath);
                    }
                    FileOutputStream fos = new FileOutputStream(target);
                    try {
                        fos.write(jar);
                    } finally {
                        fos.close();
                    }
                }
                result = true;
            }
        } else {
            System.err.println("Error setup module " + name + " can't find path to lib.");
        }
        return result;
    }
}
