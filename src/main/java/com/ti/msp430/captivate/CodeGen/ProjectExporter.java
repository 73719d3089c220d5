package com.ti.msp430.captivate.CodeGen;

import com.ti.msp430.Common.Directory;
import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.captivate.Cdc.CdcDesignCenter;
import com.ti.msp430.captivate.CdcBeans.Controller;
import com.ti.msp430.captivate.CdcBeans.Sensor;
import com.ti.msp430.captivate.DataView.CaptivateException;
import com.ti.msp430.captivate.DataView.Element;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * ProjectExporter creates working source files based on the design and template
 * source and project files. Each token found in a template file is handled by
 * the callback registered for it.
 * 
 */
public class ProjectExporter {
	public interface Callback {
		void execute();
	}

	protected static String USER_CODE_DIR = "TL_UserCode";
	protected static String USER_CONFIG = "TL_UserConfig";
	protected static String SRC_DIR = "src";

	protected String projectName;

	protected File outDir;
	protected Controller controller;
	protected TreeMap<Integer, Sensor> sensors;
	protected TreeMap<String, Callback> callbacks;
	protected CaptivateException exception = new CaptivateException();

	protected BufferedWriter oStream;
	protected Date dateTime;

	/*
	 * Callbacks below this point are called based on encountering the
	 * associated token.
	 */

	class CDC_COPYRIGHT implements Callback {
		@Override
		public void execute() {
			try {
				URL url = ProjectExporter.class.getResource("Copyright.h");
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(url.openStream()));
				String copyRight;
				while ((copyRight = reader.readLine()) != null) {
					oStream.write(copyRight);
					oStream.newLine();
				}
				reader.close();
			} catch (IOException e) {
				StaticInfo.debug(e.getMessage(), 0);
			}
		}
	}

	class CDC_PROJECTSPEC_PROJECT_NAME implements Callback {
		@Override
		public void execute() {
			writeBuf(String.format("   name=\"%s\"", projectName));
		}
	}

	class CDC_PROJECTSPEC_DEVICE_NAME implements Callback {
		@Override
		public void execute() {
			writeBuf(String.format("   device=\"%s\"",
					controller.getDeviceName()));
		}
	}

	class CDC_PROJECTSPEC_SOURCE_FILES implements Callback {
		@Override
		public void execute() {

			File dir = getSrcDest();
			String path = dir.getAbsolutePath().replaceAll("\\\\", "/");
			StaticInfo
					.debug("        Update project spec with file copy statements ",
							1);
			ArrayList<File> files = new ArrayList<File>();
			Directory.listFiles(dir, files);
			for (File file : files) {
				String filePath = file.getAbsolutePath().replaceAll("\\\\",
						"/");
				String fileParent = file.getParent().replaceAll("\\\\", "/");
				// CCS/IAR project folders and .lib/.r43 files are left out of the projectspec copy
				// list. The path + "/" prefix keeps "CCS" from matching the start of other
				// directory names.
				if (filePath.contains(path + "/CCS")
						|| filePath.contains(path + "/IAR")
						|| filePath.endsWith(".lib")
						|| filePath.endsWith(".r43")) { // Skip IAR and CCS
														// specific files.
					StaticInfo.debug("    Skip " + filePath,
							2);
					continue;
				} else {
					StaticInfo.debug("    Copy " + filePath,
							2);
				}

				String pathTrimmed = filePath.replaceAll(Pattern.quote(path + "/"), "");
				String parentTrimmed = fileParent.replaceAll(Pattern.quote(path + "/"), "");
				String entry;
				// Files in subdirectories also get targetDirectory, so they keep their relative
				// folder when copied. Files at the root use only the path.
				if (pathTrimmed.contains("/")) {
					entry = String
							.format("    <file action=\"copy\" path=\"../%s\" targetDirectory=\"%s\" />",
									pathTrimmed, parentTrimmed);
				} else {
					entry = String
							.format("    <file action=\"copy\" path=\"../%s\" />",
									pathTrimmed);
				}
				writeBuf(entry);
			}
		}
	}

	class CDC_IAR_EWW_EWP_PATH implements Callback {
		@Override
		public void execute() {
			writeBuf(String.format("   <path>$WS_DIR$/%s.ewp</path>",
					projectName));
		}
	}

	class CDC_IAR_EWD_DDF_PATH implements Callback {
		@Override
		public void execute() {
			writeBuf(String.format(
					"                    <state>$TOOLKIT_DIR$/config/%s.ddf</state>",
					controller.getDeviceName().toLowerCase()));
		}
	}

	class CDC_IAR_EWP_CHIP_SELECT implements Callback {
		@Override
		public void execute() {
			writeBuf(String.format("          <state>%s\t%s</state>",
					controller.getDeviceName(), controller.getDeviceName()));
		}
	}

	class CDC_IAR_EWP_XCL implements Callback {
		@Override
		public void execute() {
			// The linker file name is the lower-cased device name with "msp" replaced by "lnk".
			String lnkFileName = controller.getDeviceName().toLowerCase()
					.replace("msp", "lnk");
			writeBuf(String.format(
					"          <state>$TOOLKIT_DIR$/config/%s.xcl</state>",
					lnkFileName));
		}
	}

	/**
	 * Write the .c and .h files in the source directory and all subdirectories
	 * to the IAR project file. File names are written relative to the source
	 * directory and subdirectories become nested groups.
	 */
	class CDC_IAR_EWP_SOURCE_FILES implements Callback {
		@Override
		public void execute() {
			File dir = getSrcDest();
			StaticInfo.debug("        Update EWP file with source files",
					1);
			String srcDir = dir.getAbsolutePath().replaceAll("\\\\", "/");

			// The optional trailing slash lets the root directory key itself reduce to an empty
			// path.
			String prefixHeading = Pattern.quote(srcDir) + "/?";
			String prefixNoHeading = Pattern.quote(srcDir + "/");

			TreeMap<String, ArrayList<File>> groups = Directory
					.getFileTree(dir);
			// This holds the folder path of the last group written, so nested <group> tags can be
			// opened and closed incrementally. It relies on getFileTree returning directories in
			// sorted order, so that a parent comes before its children.
			String[] prevFolder = { "" };

			Set<String> keys = groups.keySet();
			for (String dirPath : keys) {
				String path = dirPath.replaceAll("\\\\", "/").replaceAll(
						prefixHeading, "");
				ArrayList<String> outList = new ArrayList<String>();
				for (File file : groups.get(dirPath)) {
					String filePath = file.getAbsolutePath().replaceAll(
							"\\\\", "/");
					if (filePath.endsWith(".h") || filePath.endsWith(".c")) {
						String pathTrimmed = filePath.replaceAll(
								prefixNoHeading, "");
						outList.add(String
								.format("  <file><name>$PROJ_DIR$/../%s</name></file>",
										pathTrimmed));
					}
				}

				if (outList.size() > 0) {

					// A top-level directory gives an empty path, which splits to {""}. The empty
					// entries are skipped when opening and closing groups below.
					String[] folders = path.trim().split("/");
					// Find the first level where the previous and the current folder paths differ.
					// For example, prev {"a","b"} and current {"a","c"} give index 1, so one group
					// is closed and "c" is opened.
					int index = prevFolder.length;
					for (int i = 0; i < prevFolder.length; i++) {
						if (i >= folders.length
								|| !prevFolder[i].equals(folders[i])) {
							index = i;
							break;
						}
					}

					for (int i = index; i < prevFolder.length; i++) {
						if (!prevFolder[i].equals(""))
							writeBuf("</group>");
					}
					for (int i = index; i < folders.length; i++) {
						if (!folders[i].equals(""))
							writeBuf(String.format("<group><name>%s</name>",
									folders[i]));

					}
					prevFolder = folders;

					for (String fileEntry : outList)
						writeBuf(fileEntry);
				}
			}

			// Every remaining level is closed here. Empty entries were never opened, so a
			// prevFolder of {""} from a root-only tree writes no "</group>".
			for (int i = 0; i < prevFolder.length; i++) {
				if (!prevFolder[i].equals(""))
					writeBuf("</group>");
			}
		}
	}

	class CDC_DATE implements Callback {
		@Override
		public void execute() {
			try {
				oStream.newLine();
				oStream.write(String
						.format("// Generated by Captivate Design Center v%s on %s",
								StaticInfo.getVersion(), dateTime.toString()));
				oStream.newLine();
				oStream.newLine();
			} catch (IOException e) {
				exception.messages.add(e.getMessage());
				StaticInfo.debug(e.getMessage(), 0);
			}
		}
	}

	/**
	 * Constructor. Callbacks are instantiated.
	 */
	public ProjectExporter(File outDir, String projectName, Controller controller) {
		this.outDir = outDir;
		this.projectName = projectName;
		this.controller = controller;

		this.sensors = new TreeMap<Integer, Sensor>();
		if (controller != null) {
			for (Sensor sensor : controller.getConnectedSensors().values())
				this.sensors.put(sensor.getId(), sensor);
		}

		callbacks = new TreeMap<String, Callback>();
		callbacks.put("<CDC_COPYRIGHT>", new CDC_COPYRIGHT());
		callbacks.put("<CDC_DATE>", new CDC_DATE());
		callbacks.put("<CDC_PROJECTSPEC_PROJECT_NAME>",
				new CDC_PROJECTSPEC_PROJECT_NAME());
		callbacks.put("<CDC_PROJECTSPEC_DEVICE_NAME>",
				new CDC_PROJECTSPEC_DEVICE_NAME());
		callbacks.put("<CDC_PROJECTSPEC_SOURCE_FILES>",
				new CDC_PROJECTSPEC_SOURCE_FILES());
		callbacks.put("<CDC_IAR_EWW_EWP_PATH>", new CDC_IAR_EWW_EWP_PATH());
		callbacks.put("<CDC_IAR_EWD_DDF_PATH>", new CDC_IAR_EWD_DDF_PATH());
		callbacks.put("<CDC_IAR_EWP_CHIP_SELECT>",
				new CDC_IAR_EWP_CHIP_SELECT());
		callbacks.put("<CDC_IAR_EWP_XCL>", new CDC_IAR_EWP_XCL());
		callbacks.put("<CDC_IAR_EWP_SOURCE_FILES>",
				new CDC_IAR_EWP_SOURCE_FILES());

	}

	/**
	 * Write a line to buffer stream
	 */
	protected void writeBuf(String line) {
		try {
			oStream.write(line);
			oStream.newLine();
		} catch (IOException e) {
			exception.messages.add(e.getMessage());
			StaticInfo.debug(e.getMessage(), 0);
		}
	}

	/**
	 * Replace all characters in a string that wouldn't be valid for a c
	 * language variable, method, or file name. Any character that isn't a
	 * number, an upper or lower case letter or an underscore is replaced by an
	 * underscore. So in the case of a string like "Sensor 1_OneBu!!tton" the
	 * resulting string will be "Sensor_1_OneBu__tton".
	 * 
	 * @param nonC99Name
	 *            a string to be adjusted to make it C99 compatible
	 * 
	 */
	public String makeLegalC99(String nonC99Name) {
		// For example, "Sensor 1_OneBu!!tton" becomes "Sensor_1_OneBu__tton", and "1abc" becomes
		// "a1abc".
		String cName = nonC99Name.replaceAll("[^0-9a-zA-Z_]", "_");
		if (Pattern.matches("^[0-9].*", cName)) {
			cName = "a" + cName; // If the first character is a number, add a
									// character.
		}
		// The exact name "Slider" becomes "aSlider". Names that only contain "Slider" are kept as
		// they are.
		if (Pattern.matches("^Slider$", cName)) {
			cName = "a" + cName; // The bare name Slider gets a prefix too.
		}

		return cName;
	}

	protected String makeElementName(Sensor s, Element e) {
		String name = s.getName() + "_" + e.getName();
		return makeLegalC99(name);
	}

	private File getSrcDest() {
		return new File(outDir.getAbsolutePath());
	}

	protected boolean copyTemplateSource(File templateDir, File destDir) {
		if (!templateDir.exists()) {
			StaticInfo.error("Directory does not exist: "
					+ templateDir.getAbsolutePath());
			return false;

		}

		// An existing destination is deleted completely before the copy, so any earlier edits in
		// it are lost.
		if (destDir.exists()) {
			try {
				Directory.delete(destDir);
			} catch (IOException e) {
				StaticInfo.error("Could not delete: "
						+ destDir.getAbsolutePath());

				return false;
			}
		}

		try {
			StaticInfo.debug("Copy tempate source from "
					+ templateDir.getAbsolutePath() + " to "
					+ destDir.getAbsolutePath(), 1);
			Directory.copy(templateDir, destDir);
		} catch (IOException e) {
			StaticInfo.error("Could not copy: "
					+ templateDir.getAbsolutePath() + " to "
					+ destDir.getAbsolutePath());
			return false;
		}

		return true;
	}

	/**
	 * Process a file within the project. The method assumes that each line
	 * contains a token only or that its contents are to be left unchanged.
	 * 
	 * @param file
	 *            to process. Token is assumed to be first in line.
	 * @return false when the file could not be read or written; the original is then kept.
	 */
	protected boolean processFile(File file) {
		StaticInfo.debug("    Processing: " + file.getAbsolutePath(),
				1);
		// An I/O error is collected in exception.messages, logged, and returns false at once.
		// Output goes to a sibling file with "_new" appended. The original is deleted and the
		// new file is renamed over it only after the input has been fully read and written.
		// Both files are closed however the copy ends.
		try (FileInputStream fileIn = new FileInputStream(
					file.getAbsolutePath());
				FileWriter fileOut = new FileWriter(file.getAbsoluteFile()
					+ "_new")) {
			oStream = new BufferedWriter(fileOut);

			DataInputStream in = new DataInputStream(fileIn);
			BufferedReader inputFile = new BufferedReader(
					new InputStreamReader(in));
			String line;
			// Only the first whitespace-separated word of a line, trimmed and upper-cased, is
			// taken as the token. A line whose first word starts with "<CDC" is replaced entirely
			// by its callback's output, "//CDC" lines are dropped, and every other line is copied
			// unchanged.
			while ((line = inputFile.readLine()) != null) {
				// An empty or blank line yields an empty token, which matches neither prefix and
				// so is copied through.
				String token = line.trim().split("\\s+")[0].toUpperCase();
				if (token.startsWith("<CDC")) {
					Callback callback = callbacks.get(token);
					if (callback != null)
						callback.execute();
					else
						StaticInfo.debug(
								"   ERROR: Unrecognized token '" + token + "'",
								0);
				} else if (!token.startsWith("//CDC")) {
					oStream.write(line);
					oStream.newLine();
				}

			}
			in.close();
			oStream.close();
		} catch (IOException e) {
			exception.messages.add(e.getMessage());
			StaticInfo.debug(e.getMessage(), 0);
			return false;
		}

		try {
			// This runs only when the copy loop above succeeded, so a partly written "_new" file
			// never replaces the original.
			if (file.delete()) {
				File newFile = new File(file.getAbsoluteFile() + "_new");
				if (!newFile.renameTo(file)) {
					StaticInfo.debug("Rename failed" + newFile.getAbsolutePath(), 0);
				}
			} else {
				StaticInfo.debug("Delete failed" + file.getAbsolutePath(), 0);
			}
		} catch (Exception e) {
			exception.messages.add(e.getMessage());
			StaticInfo.debug(e.getMessage(), 0);
		}
		return true;
	}
	
	protected boolean processCcsProjectSpec(String srcPath){
		File ccsDcFile = new File(srcPath+"/CCS/DesignCenter.projectspec");
		File ccsProjFile = new File(srcPath+"/CCS/"+projectName+ ".projectspec");
		// Any previous project-named spec is removed first so the rename does not fail because the
		// target exists. If the rename fails anyway, processFile runs on a file that may not
		// exist.
		ccsProjFile.delete();
		if(!ccsDcFile.renameTo(ccsProjFile)){
			StaticInfo.debug("Rename failed" + ccsProjFile.getAbsolutePath(), 0);
		}
		StaticInfo.debug("Create project spec: "+ccsProjFile.getAbsolutePath(), 1);
		return processFile(ccsProjFile);
	}
	
	protected boolean processIarProjectSpec(String projPath){
		
		// All three IAR files are renamed first and then processed, each as a separate pass.
		String[] extensions = {".ewp",".eww",".ewd"};
		for(String ext : extensions){
			File dcFile = new File(projPath+"/IAR/DesignCenter"+ext);
			File projFile = new File(projPath+"/IAR/"+projectName+ ext);
			projFile.delete();
			if(!dcFile.renameTo(projFile)){
				StaticInfo.debug("Rename failed" + projFile.getAbsolutePath(), 0);
			}
		}
		StaticInfo.debug("Process IAR project files",1);
		for(String ext : extensions){
			File projFile = new File(projPath+"/IAR/"+projectName+ ext);
			StaticInfo.debug("Process IAR project file: "+ projFile.getAbsolutePath(), 1);
			processFile(projFile);
		}
		
		return true;
	}

	/**
	 * Export CCS and IAR projects based on template sources and generated code.
	 * ProjectExporter sets up the destination directory and calls processFile
	 * on source files including those that are generated. The path to the
	 * template source is based on the device template directory registered with
	 * CdcDesignCenter and the controller source template directory. The
	 * destination directory is outDir.
	 * 
	 * @throws CaptivateException
	 */
	public void export() throws CaptivateException {

		// The timestamp is taken once per export, so every <CDC_DATE> token in this run prints the
		// same time.
		dateTime = new Date();
		File templateSrc = new File(CdcDesignCenter.cdcinstance()
				.getDeviceDir() + "/" + controller.getSourceTemplateDir());
		File destSrc = getSrcDest();

		// When the template copy fails, nothing else is written, not even the Design Center files.
		if (!copyTemplateSource(templateSrc, destSrc)) {
			// Errors already reported.
			return;
		}
		
		processCcsProjectSpec(destSrc.getAbsolutePath());
		
		processIarProjectSpec(destSrc.getAbsolutePath());
		

		StaticInfo.debug(String.format("Process generated code %s",USER_CODE_DIR), 1);
		File genSrc = new File(destSrc.getAbsolutePath() + "/" + USER_CODE_DIR);
		// listFiles returns null if the user code directory is absent, which makes this loop throw
		// NullPointerException. Only its top-level .c/.h files are processed.
		for (File file : genSrc.listFiles()) {
			if (file.getAbsolutePath().matches(".*\\.[ch]$")) {
				if (!processFile(file))
					throw exception;
			}
		}
		
		// Copy Design Center files.
		File destdir = new File(destSrc + File.separator + "DesignCenterFiles");
		destdir.mkdir();
		File destFile = new File(destdir.getAbsolutePath()
				+ File.separator
				+ CdcDesignCenter.instance().getDesignCenterModel());
		CdcDesignCenter.instance().saveDesign(destFile);
		
		File connectionFile = new File(destdir.getAbsolutePath()	+ File.separator + "MCU_Connections.csv");

		Controller.instance().saveConnectionCsv(connectionFile);
	}
	
	/**
	 * Update the 2 user config files and save the Design Center files.
	 * 
	 * @throws CaptivateException
	 */
	public void updateUserConfig() throws CaptivateException {
		dateTime = new Date();
		File destSrc = getSrcDest();
		String path = String.format("%s/%s", destSrc.getAbsolutePath(),USER_CODE_DIR);
		String templateSrcPath = String.format("%s/%s/%s",CdcDesignCenter.cdcinstance().getDeviceDir(),controller.getSourceTemplateDir(),USER_CODE_DIR);
		ArrayList<String> files = new ArrayList<String>();
		files.add(USER_CONFIG+".c");
		files.add(USER_CONFIG+".h");
		for(String file : files){
			File sourceFile = new File(templateSrcPath+"/"+file);
			File destFile = new File(path+"/"+file);
			// Each config file is copied on its own. Here copyTemplateSource deletes and replaces
			// just that one destination file.
			if(copyTemplateSource(sourceFile, destFile)){
				if(!processFile(destFile))
					throw exception;
			}
		}
		
		// Copy Design Center files.
		File destdir = new File(destSrc + File.separator + "DesignCenterFiles");
		File destFile = new File(destdir.getAbsolutePath()
				+ File.separator
				+ CdcDesignCenter.instance().getDesignCenterModel());
		CdcDesignCenter.instance().saveDesign(destFile);
		
		File connectionFile = new File(destdir.getAbsolutePath()	+ File.separator + "MCU_Connections.csv");

		Controller.instance().saveConnectionCsv(connectionFile);
		
	}

}
