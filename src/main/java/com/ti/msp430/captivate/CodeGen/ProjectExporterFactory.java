/*
 * Chooses an exporter by the controller's source template directory name: a name containing
 * "MSP430" yields an MSP430ProjectExporter, and anything else logs an error and returns null.
 */
package com.ti.msp430.captivate.CodeGen;

import com.ti.msp430.Common.StaticInfo;
import com.ti.msp430.captivate.CdcBeans.Controller;

import java.io.File;

public class ProjectExporterFactory {

	public static ProjectExporter buildProjectExporter(File destdir, String projectName, Controller controller){
		ProjectExporter exporter=null;
		// The substring test is case-sensitive, so "msp430" falls to the error branch.
		if(controller.getSourceTemplateDir().contains("MSP430")){
			exporter = new MSP430ProjectExporter(destdir,projectName,controller);
		}else{
			StaticInfo.error("Unknown source template type: "+controller.getSourceTemplateDir()+". Cannot create source exporter");
		}
		// Null when no type matched, so callers must check before calling export.
		return exporter;
	}
	
}
