package com.ralvofen.files;

import android.text.TextUtils;

import com.ralvofen.files.dataModel.CurrentDateTime;
import com.ralvofen.files.dataModel.DataController;
import com.ralvofen.files.dataModel.VUDownloadActivityData_G1;
import com.ralvofen.files.dataModel.VUDownloadActivityData_G2;
import com.ralvofen.files.dataModel.VUDownloadablePeriod;
import com.ralvofen.files.dataModel.VehicleIdentification;
import com.ralvofen.files.dataModel.VehicleIdentificationNumber;
import com.ralvofen.files.dataModel.VehicleRegistrationNumber;
import com.ralvofen.system.TimeReal;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Read-only view of a vehicle unit download. Most getters try the section 7621 record first and
 * then 7601, so a file holding both reports the 7621 values.
 */
public class VehicleUnit {
	/* private variables */
	private DataController dataController;
	public boolean isSpecial;

	/* Constructor */
	public VehicleUnit(FileContents fileContents, boolean isSpecial) {
		dataController = new DataController( TachographFile.FILE_TYPE_VEHICLE_UNIT, fileContents );
		this.isSpecial = isSpecial;
	}

	/* Getter for VehicleUnit class */

	/**
	 * extract VU downloadable period
	 *
	 * @return VU downloadable period class
	 */
	public DownloadablePeriod getDownloadablePeriod() {
		// Returns null when neither section holds a downloadable period.
		VUDownloadablePeriod vuDownloadablePeriod = (VUDownloadablePeriod)dataController.getDataModel( "7621", "VuDownloadablePeriod", 0 );

		if (vuDownloadablePeriod != null) {
			return new DownloadablePeriod( vuDownloadablePeriod.minDownloadableTime, vuDownloadablePeriod.maxDownloadableTime );
		}
		vuDownloadablePeriod = (VUDownloadablePeriod)dataController.getDataModel( "7601", "VuDownloadablePeriod", 0 );

		if (vuDownloadablePeriod != null) {
			return new DownloadablePeriod( vuDownloadablePeriod.minDownloadableTime, vuDownloadablePeriod.maxDownloadableTime );
		}
		return null;
	}

	/**
	 * extract Download activity data
	 *
	 * @return Download activity data
	 */
	public DownloadActivityData getDownloadActivityData() {
		// The casts require DataController to return the G2 model for 7621 and the G1 model for
		// 7601; any other type throws ClassCastException.
		VUDownloadActivityData_G2 vuDownloadActivityData_G2 = (VUDownloadActivityData_G2)dataController.getDataModel( "7621", "VuDownloadActivityData", 0 );

		if (vuDownloadActivityData_G2 != null) {
			return new DownloadActivityData( vuDownloadActivityData_G2.downloadingTime );
		}
		VUDownloadActivityData_G1 vuDownloadActivityData_G1 = (VUDownloadActivityData_G1)dataController.getDataModel( "7601", "VuDownloadActivityData", 0 );

		if (vuDownloadActivityData_G1 != null) {
			return new DownloadActivityData( vuDownloadActivityData_G1.downloadingTime );
		}
		return null;
	}

	/**
	 * extract current date time
	 *
	 * @return current date time
	 */
	public TimeReal getCurrentDateTime() {
		// Returns TimeReal.minValue rather than null when neither section has the value.
		CurrentDateTime currentDateTime = (CurrentDateTime)getDataModel( "7621", "CurrentDateTime", 0 );

		if (currentDateTime != null) {
			return currentDateTime.currentDateTime;
		}
		currentDateTime = (CurrentDateTime)getDataModel( "7601", "CurrentDateTime", 0 );

		if (currentDateTime != null) {
			return currentDateTime.currentDateTime;
		}
		return TimeReal.minValue;
	}

	/**
	 * extract VIN number
	 *
	 * @return VIN number , or empty if not found
	 */
	public String getVehicleIdentificationNumber() {
		VehicleIdentificationNumber vehicleIdentificationNumber = (VehicleIdentificationNumber)getDataModel( "7621", "VehicleIdentificationNumber", 0 );

		if (vehicleIdentificationNumber != null) {
			return vehicleIdentificationNumber.vehicleIdentificationNumber;
		}

		VehicleIdentification vehicleIdentification = (VehicleIdentification)getDataModel( "7601", "VehicleIdentification", 0 );

		if (vehicleIdentification != null) {
			return vehicleIdentification.vehicleIdentificationNumber;
		}

		return "";
	}

	/**
	 * extract vehicle registration number
	 *
	 * @return vehicle registration number, or empty if not found
	 */
	public String getVehicleRegistrationNumber() {
		VehicleRegistrationNumber vehicleRegistrationNumber = (VehicleRegistrationNumber)getDataModel( "7621", "VehicleRegistrationNumber", 0 );

		if (vehicleRegistrationNumber != null) {
			return vehicleRegistrationNumber.vehicleRegistrationNumber;
		}

		VehicleIdentification vehicleIdentification = (VehicleIdentification)getDataModel( "7601", "VehicleIdentification", 0 );

		if (vehicleIdentification != null) {
			return vehicleIdentification.vehicleRegistrationNumber;
		}

		return "";
	}

	/**
	 * extract vehicle registration alpha
	 *
	 * @return vehicle registration alpha, or empty if not found
	 */
	public String getVehicleRegistrationNationAlpha() {
		// Only 7601 is consulted, so this is empty for a file without a 7601
		// VehicleIdentification.
		VehicleIdentification vehicleIdentification = (VehicleIdentification)getDataModel( "7601", "VehicleIdentification", 0 );

		if (vehicleIdentification != null) {
			return NationAlpha.GetNationAlpha( vehicleIdentification.vehicleRegistrationNation );
		}

		return "";
	}

	/**
	 * extract data function
	 *
	 * @param sectionNo section number
	 * @param dataDescription name of the data item
	 * @param genNo index of the section occurrence
	 *
	 * @return object with data
	 */
	public Object getDataModel(String sectionNo, String dataDescription, int genNo) {
		return dataController.getDataModel( sectionNo, dataDescription, genNo );
	}

	/**
	 * create filename with the file extension belonging to the naming option.
	 *
	 * @param generationDateTime  The date/time when the download was generated (formatted in UTC).
	 * @param option naming option.
	 *               Option 0: M/S, date time, registration number and VIN, separated by underscores (.ddd)
	 *               Option 1: nation and registration number padded with underscores, followed by the date time (.v1b / .s1b)
	 *               Option 2: V/S, registration number, nation and date time, separated by underscores (.tgd)
	 * @return filename full filename including file extension, or null for an unknown option
	 */
	public String getFilename(Date generationDateTime, int option) {
		// Every option formats the time in UTC with Locale.ENGLISH, so the name does not depend on
		// the device's zone or locale.
		ArrayList<String> items = new ArrayList<>( );

		switch (option) {
			case 0:
				SimpleDateFormat simpleDateFormat_G1 = new SimpleDateFormat( "yyyyMMdd_HHmm", Locale.ENGLISH );
				simpleDateFormat_G1.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

				if (isSpecial)
					items.add( "S" );           // Special Vehicle Unit file
				else
					items.add( "M" );           // Vehicle Unit file

				items.add( simpleDateFormat_G1.format( generationDateTime ) );
				// An empty registration or VIN still adds an item, so the separators stay in
				// place, as in M_<time>__<vin>.
				items.add( getVehicleRegistrationNumber( ).trim( ) );
				items.add( getVehicleIdentificationNumber( ).trim( ) );

				return TextUtils.join( "_", items ) + ".ddd";

			case 2:
				SimpleDateFormat simpleDateFormat_G2 = new SimpleDateFormat( "yyyyMMdd_HHmm", Locale.ENGLISH );
				simpleDateFormat_G2.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

				if (isSpecial)
					items.add( "S" );           // Special Vehicle Unit file
				else
					items.add( "V" );           // Vehicle Unit file

				items.add( getVehicleRegistrationNumber( ).trim( ) );
				items.add( getVehicleRegistrationNationAlpha( ) );
				items.add( simpleDateFormat_G2.format( generationDateTime ) );        // in UTC

				return TextUtils.join( "_", items ) + ".tgd";

			case 1:
				SimpleDateFormat simpleDateFormat_V1B = new SimpleDateFormat( "yyMMddHHmm", Locale.ENGLISH );
				simpleDateFormat_V1B.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

				// This gives a fixed width of 3 + 13 + 10 = 26 characters before the extension.
				// For example, nation D becomes D__ and AB 123 becomes AB_123_______. Longer
				// values are not cut, so the later fields shift.
				items.add( padRight( getVehicleRegistrationNationAlpha( ), 3, '_' ) );
				items.add( padRight( getVehicleRegistrationNumber( ).trim( ), 13, '_' ) );
				items.add( simpleDateFormat_V1B.format( generationDateTime ) );

				// This option marks special files only through the extension.
				return TextUtils.join( "", items ) + (isSpecial ? ".s1b" : ".v1b");
		}
		return null;
	}

	/**
	 * data class for the VU downloadable period
	 */
	public class DownloadablePeriod {
		public TimeReal minDownloadableTime;
		public TimeReal maxDownloadableTime;

		DownloadablePeriod(TimeReal min, TimeReal max) {
			minDownloadableTime = min;
			maxDownloadableTime = max;
		}
	}

	/**
	 * data class for the downloading time
	 */
	public class DownloadActivityData {
		public TimeReal downloadingTime;

		DownloadActivityData(TimeReal s) {
			downloadingTime = s;
		}
	}

	/**
	 * function to pad specific char of specific width
	 *
	 * @param s input string
	 * @param n target width
	 * @param ch char to pad
	 *
	 * @return converted string
	 */
	public static String padRight(String s, int n, char ch) {
		// Pads on the right with spaces up to n, then turns every space, including any inside s,
		// into ch. padRight("A B", 5, '_') gives A_B__. A string longer than n is returned whole.
		return String.format( "%1$-" + n + "s", s ).replace( ' ', ch );
	}

}
