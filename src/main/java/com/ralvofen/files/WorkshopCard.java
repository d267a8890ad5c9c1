/*
 * Gives access to a workshop card's identification and builds file names for it. The constructor
 * ties a DataController to the workshop card file set, and the getters read fields from one
 * identification record that is parsed on first use and then cached. getFilename combines those
 * fields, the issuing state code and a UTC timestamp into one of three file name layouts.
 */
package com.ralvofen.files;

import android.text.TextUtils;

import com.ralvofen.files.dataModel.CardNumber;
import com.ralvofen.files.dataModel.DataController;
import com.ralvofen.files.dataModel.WorkshopCardIdentification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WorkshopCard {
	private DataController dataController;
	
	public WorkshopCard(FileContents fileContents) {
		this.dataController = new DataController(TachographFile.FILE_TYPE_WORKSHOP_CARD, fileContents);
	}
	
	/**
	 * Filled on first use and never reset, so every later getter reuses the same object.
	 */
	private WorkshopCardIdentification workshopCardIdentification;
	/**
	 * Occurrence 2 wins over occurrence 0 when both parse; if neither does, an empty instance is
	 * cached, whose fields stay null, so the getters below then return null.
	 */
	private WorkshopCardIdentification getWorkshopCardIdentification() {
		if (workshopCardIdentification == null) {
			workshopCardIdentification = (WorkshopCardIdentification) getDataModel("0520", 2);
		}
		if (workshopCardIdentification == null) {
			workshopCardIdentification = (WorkshopCardIdentification) getDataModel("0520", 0);
		}
		if (workshopCardIdentification == null) {
			workshopCardIdentification = new WorkshopCardIdentification();
		}
		return workshopCardIdentification;
	}
	public CardNumber getCardNumber() {
		if (getWorkshopCardIdentification() != null) {
			return getWorkshopCardIdentification().cardNumber;
		} else {
			return new CardNumber();
		}
	}
	public String getCardHolderFirstNames() {
		if (getWorkshopCardIdentification() != null) {
			return getWorkshopCardIdentification().cardHolderFirstNames;
		} else {
			return "";
		}
	}
	public String getCardHolderSurname() {
		if (getWorkshopCardIdentification() != null) {
			return getWorkshopCardIdentification().cardHolderSurname;
		} else {
			return "";
		}
	}
	public Object getDataModel(String fileID, int fileOccurrence) {
		return dataController.getDataModel(fileID, fileOccurrence);
	}
	
	/**
	 * filenameType 0, 1 and 2 pick the .ddd, .c1b and .tgd layouts, and any other value returns
	 * null; each layout formats the date in UTC, so the name does not depend on the device's time
	 * zone.
	 */
	public String getFilename(final Date date, final int filenameType) {
		List<String> names = new ArrayList<String>();
				
		switch (filenameType) {
			case 0 : 
				SimpleDateFormat sdf0 = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.ENGLISH);
				sdf0.setTimeZone(TimeZone.getTimeZone("UTC"));
				names.add("W");
				names.add(sdf0.format(date));
				// Takes only the first character, or an empty string when the first names are
				// empty, which then leaves two adjacent underscores in the name.
				names.add(getCardHolderFirstNames().substring(0, Math.min(1, getCardHolderFirstNames().length())));
				names.add(trimEnd(getCardHolderSurname()));
				names.add(getCardNumber().toString());
				return TextUtils.join("_", names) + ".ddd";
			
			case 1 :
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyMMddHHmm", Locale.ENGLISH);
				sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Pads the state code to three characters with underscores, so a two-letter code
				// "AB" becomes "AB_" and the unseparated name keeps a fixed prefix width.
				names.add(padRight(NationAlpha.GetNationAlpha(getWorkshopCardIdentification().cardIssuingMemberState), 3, '_'));
				names.add(getCardNumber().ownerIdentification);
				names.add(sdf1.format(date));
				return TextUtils.join("", names) + ".c1b";
				
			case 2 :
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.ENGLISH);
				sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
				names.add("C");
				names.add(getCardNumber().toString());
				names.add(NationAlpha.GetNationAlpha(getWorkshopCardIdentification().cardIssuingMemberState));
				names.add(sdf2.format(date));
				return TextUtils.join("_", names) + ".tgd";
		}
		
		return null;
	}
	/**
	 * Drops trailing whitespace only; leading whitespace stays, and an all-whitespace input gives
	 * "".
	 */
	public String trimEnd(String inputString) {
	    int len = inputString.length();

	    while ((len > 0) && (Character.isWhitespace(inputString.charAt(len - 1)))) {
	        len--;
	    }
	    
	    return inputString.substring(0, len);
	}
	/**
	 * "%1$-3s" left-justifies to the given width, then every space is replaced, including spaces
	 * already in the input; longer inputs are not cut.
	 */
	public static String padRight(String stringToPad, int size, char padChar) {
		return String.format("%1$-" + size + "s", stringToPad).replace(' ', padChar);
	}
}
