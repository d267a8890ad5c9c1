/*
 * Checks the filenames TachographFile gives a parsed download for options 0, 1 and 2, and that
 * option 3 gives none. The downloads come from Downloads and every name uses the same DOWNLOADED
 * time, so the time part is always 0830. Bytes that are no known download get the unknown type and
 * no name.
 */
package com.ralvofen.files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The naming job: TachographFile.getFilename for each kind of download and each option */
@RunWith(RobolectricTestRunner.class)
public class TachographFileTest {
	// 2025-03-10 08:30 UTC
	private static final Date DOWNLOADED = new Date(1741595400000L);

	/**
	 * Option 3 is checked as null, the first number past the three options covered.
	 */
	private static void assertNames(byte[] download, String option0, String option1, String option2) {
		TachographFile file = new TachographFile(download);
		assertEquals(option0, file.getFilename(DOWNLOADED, 0));
		assertEquals(option1, file.getFilename(DOWNLOADED, 1));
		assertEquals(option2, file.getFilename(DOWNLOADED, 2));
		assertNull(file.getFilename(DOWNLOADED, 3));
	}

	@Test
	public void namesDriverCards() {
		// Option 0 joins the kind letter, date and time, first-name initial, surname and card
		// number; option 1 is D__, the card number cut to 14 characters, the time as yyMMddHHmm
		// and .c1b; option 2 puts the card number before the time.
		assertNames(Downloads.driverCard("DF00000012345600", "JOHN", "SMITH"),
				"C_20250310_0830_J_SMITH_DF00000012345600.ddd",
				"D__DF0000001234562503100830.c1b",
				"C_DF00000012345600_D_20250310_0830.tgd");
	}

	@Test
	public void namesCardsWhoseHolderHasNoFirstNames() {
		// With no first names the initial is empty, which leaves two underscores before the
		// surname.
		assertEquals("C_20250310_0830__SMITH_DF00000012345600.ddd",
				new TachographFile(Downloads.driverCard("DF00000012345600", "", "SMITH")).getFilename(DOWNLOADED, 0));
		assertEquals("W_20250310_0830__BAKER_DW00000065432100.ddd",
				new TachographFile(Downloads.workshopCard("DW00000065432100", "", "BAKER")).getFilename(DOWNLOADED, 0));
	}

	@Test
	public void namesWorkshopCards() {
		assertNames(Downloads.workshopCard("DW00000065432100", "ANNA", "BAKER"),
				"W_20250310_0830_A_BAKER_DW00000065432100.ddd",
				"D__DW000000654322503100830.c1b",
				"C_DW00000065432100_D_20250310_0830.tgd");
	}

	@Test
	public void namesVehicleUnits() {
		// For vehicle units the registration takes the card number's place; in option 1 its spaces
		// become underscores and it is padded to 13 characters, giving B_AB_1234____.
		assertNames(Downloads.vehicleUnit("WDB9634031L123456", "B AB 1234", false),
				"M_20250310_0830_B AB 1234_WDB9634031L123456.ddd",
				"D__B_AB_1234____2503100830.v1b",
				"V_B AB 1234_D_20250310_0830.tgd");
	}

	@Test
	public void namesSpecialVehicleUnits() {
		// Only the trailing 7612 section differs, and it turns M into S, v1b into s1b and V into
		// S.
		assertNames(Downloads.vehicleUnit("WDB9634031L123456", "B AB 1234", true),
				"S_20250310_0830_B AB 1234_WDB9634031L123456.ddd",
				"D__B_AB_1234____2503100830.s1b",
				"S_B AB 1234_D_20250310_0830.tgd");
	}

	@Test
	public void givesNoNameToOtherFiles() {
		// Plain text matches no section layout, so the type is unknown and option 0 gives no name.
		TachographFile file = new TachographFile("Notes kept on the key".getBytes());
		assertEquals(TachographFile.FILE_TYPE_UNKNOWN, file.getFileType());
		assertNull(file.getFilename(DOWNLOADED, 0));
	}
}
