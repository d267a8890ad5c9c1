/*
 * Turns stored file contents into typed record objects. A lookup by file ID and occurrence,
 * optionally with a record type, goes through FileContents, and the content found is decoded
 * according to the file set given to the constructor. Null comes back when no content is found or
 * when its ID, occurrence or record type is not handled.
 */
package com.ralvofen.files.dataModel;

import com.ralvofen.files.FileContent;
import com.ralvofen.files.FileContents;
import com.ralvofen.files.TachographFile;

public class DataController {
	private int type;
	private FileContents fileContents;
	
	public DataController(int fileSet, FileContents fileContents) {
		this.type = fileSet;
		this.fileContents = fileContents;
	}
	
	public Object getDataModel(String fileID, int fileOccurrence) {
		return getDataModel(fileContents.get(fileID, fileOccurrence));
	}
	
	/**
	 * Vehicle unit decoding is chosen by recordType as well as file ID, so this overload narrows
	 * the lookup to one record type.
	 */
	public Object getDataModel(String fileID, String recordType, int fileOccurrence) {
		return getDataModel(fileContents.get(fileID, recordType, fileOccurrence));
	}
	
	private Object getDataModel(FileContent fileContent) {
		if (fileContent == null) return null;
		
		// Any other set yields null.
		switch(type) {
			case TachographFile.FILE_TYPE_DRIVER_CARD:
				return getDriverCardDataModel(fileContent);
			case TachographFile.FILE_TYPE_VEHICLE_UNIT:
				return getVehicleUnitDataModel(fileContent);
			case TachographFile.FILE_TYPE_WORKSHOP_CARD:	
				return getWorkshopCardDataModel(fileContent);
		}
		return null;
	}
	
	/**
	 * Only file ID "0520" at occurrence 0 or 2 is decoded, and both occurrences build the same
	 * class.
	 */
	private Object getDriverCardDataModel(FileContent fileContent) {
		if (fileContent.fileOccurrence == 0) {
			switch( fileContent.fileID ) {
				case "0520":
					return new DriverCardIdentification(fileContent.contents);
			}
		} else if (fileContent.fileOccurrence == 2) {
			switch( fileContent.fileID ) {
				case "0520":
					return new DriverCardIdentification(fileContent.contents);
			}
		}
		return null;
	}
	
	/**
	 * Mirrors the driver card branch: "0520" at occurrence 0 or 2 gives a
	 * WorkshopCardIdentification, everything else gives null.
	 */
	private Object getWorkshopCardDataModel(FileContent fileContent) {
		if (fileContent.fileOccurrence == 0) {
			switch( fileContent.fileID ) {
				case "0520":
					return new WorkshopCardIdentification(fileContent.contents);
			}
		} else if (fileContent.fileOccurrence == 2) {
			switch( fileContent.fileID ) {
				case "0520":
					return new WorkshopCardIdentification(fileContent.contents);
			}
		}
		return null;
	}
	
	/**
	 * The first ID group decodes activity data with the _G1 class and reads the VIN and
	 * registration together, while the second group uses _G2 and separate VIN and registration
	 * records.
	 */
	private Object getVehicleUnitDataModel(FileContent fileContent) {
		switch( fileContent.fileID ) {
			case "7601":
			case "7603":
			case "7604":
			case "7605":
				switch (fileContent.recordType) {
					case "VehicleIdentification" : 
						return new VehicleIdentification(fileContent.contents);
					case "CurrentDateTime" :
						return new CurrentDateTime(fileContent.contents);
					case "VuDownloadablePeriod" :
						return new VUDownloadablePeriod(fileContent.contents);
					case "VuDownloadActivityData" :
						return new VUDownloadActivityData_G1(fileContent.contents);
				}
				// Without this break an unmatched record type in the first group would fall into
				// the second group's switch and could build a record from the wrong layout.
				break;
			case "7621":
			case "7623":
			case "7624":
			case "7625":
				switch (fileContent.recordType) {
					case "VehicleIdentificationNumber" : 
						return new VehicleIdentificationNumber(fileContent.contents);
					case "VehicleRegistrationNumber" :
						return new VehicleRegistrationNumber(fileContent.contents);
					case "CurrentDateTime" :
						return new CurrentDateTime(fileContent.contents);
					case "VuDownloadablePeriod" :
						return new VUDownloadablePeriod(fileContent.contents);
					case "VuDownloadActivityData" :
						return new VUDownloadActivityData_G2(fileContent.contents);
				}
		}
		return null;
	}
}
