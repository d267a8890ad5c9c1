/*
 * Parses a raw tachograph download into a FileContents collection of named byte slices and decides
 * whether it is a driver card, workshop card or vehicle unit file. Each constructor stores the
 * bytes and calls setFileType, which checks the first five bytes, runs readCardFile or
 * readVehicleUnitFile to fill fileContents, and then looks for a key entry to fix the type. Card
 * files are read as a flat run of sections, each with its own length header. Vehicle unit files
 * are walked section by section, using fixed layouts and counted record blocks. The lazily built
 * DriverCard, WorkshopCard and VehicleUnit views each receive the same fileContents, and errors
 * caught while reading sections are stored in the static FileParseException instead of being
 * thrown.
 */
package com.ralvofen.files;

import com.ralvofen.system.ByteArray;
import com.ralvofen.system.RalvofenException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class TachographFile {
    /* File type */
    public static final int FILE_TYPE_UNKNOWN 	= 0;    /** Unknown file type */
    public static final int FILE_TYPE_DRIVER_CARD 	= 1;    /** Driver card file */
    public static final int FILE_TYPE_VEHICLE_UNIT 	= 2;    /** Vehicle Unit file */
    public static final int FILE_TYPE_WORKSHOP_CARD = 3;    /** Workshop card file */

    /* Equipment type */
    public static final int EQUIPMENT_TYPE_RESERVED = 0; 	/** Reserved */
    public static final int EQUIPMENT_TYPE_DRIVER_CARD = 1;	/** Driver card */
    public static final int EQUIPMENT_TYPE_WORKSHOP_CARD = 2;    /** Workshop card */
    public static final int EQUIPMENT_TYPE_CONTROL_CARD = 3;    /** Control card */
    public static final int EQUIPMENT_TYPE_COMPANY_CARD = 4;    /** Company card */
    
    /**
     * Static, so it is shared by every instance and holds the outcome of the most recent parse.
     * The readers set it to null on success, and setFileType sets it to an exception when no type
     * is recognised.
     */
    public static Exception FileParseException = null;

    /* private variables */
    private byte[] data;
    /**
     * Holds one of the FILE_TYPE_ constants and is set only by setFileType; it stays
     * FILE_TYPE_UNKNOWN when recognition fails.
     */
    private int type;
    private boolean isSpecial; // true for Special Vehicle Unit file; false for Vehicle Unit file
    /**
     * Rebuilt from scratch by each reader, so it reflects only the last format tried. It is the
     * single source that the card and vehicle unit views are built from.
     */
    private FileContents fileContents;

    private DriverCard driverCard;
    private WorkshopCard workshopCard;
    private VehicleUnit vehicleUnit;


    /**
     * constructor for TachographFile with raw byte array
     *
     * @param data raw byte array
     */
    public TachographFile(byte[] data) {
        // The array is kept as given and every reader slices into it, so a caller changing it
        // after construction would change what later getters see.
        this.data = data;

        // Parsing happens inside the constructor, so after construction getFileType and
        // FileParseException already hold the result.
        this.setFileType();
    }

    /**
     * constructor for TachographFile with file selection
     *
     * @param file disk file
     *
     * @throws IOException
     */
    public TachographFile(File file) throws IOException {
        // Only a regular file is read; a directory or missing path leads to FileNotFoundException.
        if (file.isFile()) {
            FileInputStream fin = new FileInputStream(file);
            // The buffer is sized from the file length cast to int, so the whole download is held
            // in memory at once.
            data = new byte[(int) file.length( )];
            fin.read(data, 0, (int) file.length( ));
            fin.close( );
            this.setFileType();
        }
        else
            throw new FileNotFoundException( );
    }

    /**
     * get the DriverCard data
     *
     * @return DriverCard class
     */
    public DriverCard getDriverCard() { 
        // Built on first call and then cached; later calls return the same object even if the type
        // is not a driver card.
        if (driverCard == null)
            driverCard = new DriverCard( fileContents ); 
        return driverCard;
    }

    /**
     * get the WorkshopCard data
     *
     * @return WorkshopCard class
     */
    public WorkshopCard getWorkshopCard() {
        if (workshopCard == null)
            workshopCard = new WorkshopCard( fileContents ); 
        return workshopCard;
    }

    /**
     * get the VehicleUnit data
     *
     * @return VehicleUnit class
     */
    public VehicleUnit getVehicleUnit() {
        // The isSpecial flag set while walking the vehicle unit sections is handed over here, so
        // it must be called after setFileType has run.
        if (vehicleUnit == null)
            vehicleUnit = new VehicleUnit( fileContents, isSpecial ); 
        return vehicleUnit;
    }

    /**
     * get the filename of TachographFile
     *
     * @param dateTime date time
     * @param option naming option, passed on to the card or vehicle unit
     *
     * @return filename, or null for an unknown file type
     */
    public String getFilename(Date dateTime, int option) {
        // The getter is chosen by the detected type, so only the view that matches the file is
        // built; FILE_TYPE_UNKNOWN falls through to null.
        switch (getFileType()) {
            case FILE_TYPE_DRIVER_CARD:
                return getDriverCard().getFilename(dateTime, option);
            case FILE_TYPE_VEHICLE_UNIT:
                return getVehicleUnit().getFilename(dateTime, option);
            case FILE_TYPE_WORKSHOP_CARD:
                return getWorkshopCard().getFilename(dateTime, option);
        }
        return null;
    }

    /**
     * get the type of TachographFile
     *
     * @return type of TachographFile
     */
    public int getFileType() {
        return type;
    }

    /**
     * inside TachographFile class, identify the file type
     */
    private void setFileType() {
        String type0501 = "0501";
        String type0002 = "0002";

        String type7601 = "7601";
        String type7621 = "7621";

        // The first two bytes are read as a hex string section identifier. The next byte is a
        // generation number and the two bytes after that are a value, matching the five byte
        // header readCardFile walks.
        String fileType = ByteArray.toHexString( data, 0, 2 );
        long genNo = ByteArray.toUInt32(data, 2, 1);
        long secNo = ByteArray.toUInt32(data, 3, 2);

        // A card file must open with one of two exact headers, for example identifier 0002 with
        // generation 0 and value 25. Any other opening under those identifiers goes straight to
        // the unknown case.
        if ((fileType.equals( type0002 ) && genNo == 0 && secNo == 25) || (fileType.equals( type0501 ) && genNo == 0 && secNo == 10)) {
            readCardFile( );
            // The first byte of the section 0501 generation 0 content decides between driver and
            // workshop card. Any other equipment value, or a missing section, falls through and
            // the type ends as unknown.
            FileContent fileContent = fileContents.get( type0501, 0 );

            if (fileContent != null) {
                // Only values 1 and 2 are mapped here; control and company card values also end as
                // FILE_TYPE_UNKNOWN.
                int equipmentType = ByteArray.toUInt8( fileContent.contents, 0 );

                if (equipmentType == EQUIPMENT_TYPE_DRIVER_CARD) {
                    this.type = TachographFile.FILE_TYPE_DRIVER_CARD;
                    return;
                }
                else if (equipmentType == EQUIPMENT_TYPE_WORKSHOP_CARD) {
                    this.type = TachographFile.FILE_TYPE_WORKSHOP_CARD;
                    return;
                }
            }
        }
        else if (fileType.equals( type7601 ) || fileType.equals( type7621 )) {
            // Either identifier routes to the vehicle unit reader, which then looks for an entry
            // from the 7601 layout or from a 7621 record array.
            readVehicleUnitFile( );
            FileContent fileContent = fileContents.get( type7601, "VehicleIdentification", 0 );

            if (fileContent != null) {
                this.type = TachographFile.FILE_TYPE_VEHICLE_UNIT;
                return;
            }

            fileContent = fileContents.get( type7621, "VehicleRegistrationNumber", 0 );

            if (fileContent != null) {
                this.type = TachographFile.FILE_TYPE_VEHICLE_UNIT;
                return;
            }
        }

        // This overwrites any more specific error the reader stored, so a failed read is reported
        // here as this message.
        FileParseException = new RalvofenException( "Not a tachograph file." );

        this.type = TachographFile.FILE_TYPE_UNKNOWN;
    }

    /**
     * inside TachographFile class, read the file content of Driver Card file and Workshop Card file
     *
     * @return boolean
     */
    private boolean readCardFile() {
        // startPos always points at the next five byte section header: a two byte identifier, a
        // one byte generation and a two byte content length.
        int startPos = 0;
        String sectionNo = "";
        int genNo = 0;
        // A fresh collection is made so that leftovers from an earlier parse never mix in.
        fileContents = new FileContents( );

        try {
            // The loop ends exactly at the array end when the section lengths add up. A length
            // that runs past the end makes the slice or header read fail, and the catch then
            // records the error.
            while (startPos < data.length) {
                int b = 0;

                sectionNo = ByteArray.toHexString( data, startPos + b, 2 );
                b += 2;
                genNo = ByteArray.toUInt8( data, startPos + b );
                b += 1;
                int contentLength = ByteArray.toUInt16( data, startPos + b );
                b += 2;

                // The declared content length becomes fileLength, and exactly that many bytes are
                // sliced after the header.
                FileContent fileContent = new FileContent( sectionNo, genNo, contentLength );
                fileContent.contents = ByteArray.subbyte( data, startPos + b, fileContent.fileLength );

                b += fileContent.fileLength;

                fileContents.Add( fileContent );

                // Advances by header plus content. For example, a section with length 25 occupies
                // 30 bytes, so the next header starts 30 bytes later.
                startPos += b;
            }
        } catch (Exception e) {
            // sectionNo and genNo still hold the header of the section that failed, which pins the
            // error to a position in the file.
            FileParseException = new RalvofenException( String.format( "Error in Card file in section %s - %s.", sectionNo, genNo ), e );

            return false;
        }

        FileParseException = null;

        return true;
    }

    /**
     * inside TachographFile class, read the file content of Vehicle Unit file
     *
     * @return boolean
     */
    private boolean readVehicleUnitFile() {
        int startPos = 0;
        String sectionNo = "";
        int genNo = 0;
        // Counts 7622 occurrences so that each one is stored under its own index, 0, 1, 2 and so
        // on, instead of overwriting the previous one.
        int workshopNo = 0;
        fileContents = new FileContents( );
        // Reset before the walk; only a 7612 or 7619 section sets it back to true.
        isSpecial = false;

        try {
            while (startPos < data.length) {
                int b = 0;

                // Each vehicle unit section starts with only a two byte identifier. The length of
                // what follows is worked out by the matching reader, so every reader must consume
                // its section exactly.
                sectionNo = ByteArray.toHexString( data, startPos + b, 2 );
                b += 2;

                switch (sectionNo) {
                    case "7601":
                        // The fixed layout readers return the number of bytes consumed relative to
                        // their start, which is added to b.
                        b += read_7601( startPos + b );
                        break;
                    case "7602":
                        // Each 7602 occurrence is stored under the current genNo. The counter is
                        // then bumped so that repeated daily sections stay separate.
                        b += read_7602( startPos + b, genNo );
                        genNo++;
                        break;
                    case "7603":
                        b += read_7603( startPos + b );
                        break;
                    case "7604":
                        b += read_7604( startPos + b );
                        break;
                    case "7605":
                        b += read_7605( startPos + b );
                        break;

                    // record array sections; read_RecordArray returns an absolute position
                    case "7621":
                        // read_RecordArray returns an absolute position, so startPos is subtracted
                        // to turn it back into a step. For example, if startPos is 1000 and it
                        // returns 1500, b becomes 500 and startPos lands on 1500.
                        b = read_RecordArray(sectionNo, startPos + b) - startPos;
                        break;
                    case "7622":
                        b = read_RecordArray(sectionNo, startPos + b, workshopNo) - startPos;
                        workshopNo++;
                        break;
                    case "7623":
                    case "7624":
                    case "7625":
                        b = read_RecordArray(sectionNo, startPos + b) - startPos;
                        break;

                    // special sections
                    case "7612":
                        b += read_7612(startPos + b);
                        isSpecial = true;
                        break;
                    case "7619":
                        b += read_7619(startPos + b);
                        isSpecial = true;
                        // A 7619 section is a counted speed block followed by record arrays. The
                        // absolute end position is taken from the record arrays, which start where
                        // read_7619 stopped.
                        b = read_RecordArray(sectionNo, startPos + b) - startPos;
                        break;

                    default:
                        // An unknown identifier stops the walk: startPos is pushed past the array
                        // end, so everything after it is ignored without an error.
                        b = data.length;
                }
                startPos += b;
            }

            FileParseException = null;
        } catch (Exception e) {
            FileParseException = new RalvofenException( String.format( "Error in Vehicle Unit file in section %s.", sectionNo ), e );

            return false;
        }

        return true;
    }

    /**
     * Reads the fixed 7601 layout and returns the bytes consumed. The fixed items before the
     * counted blocks take 194+194+32+4+8+1+58 = 491 bytes. With both counts zero, the section body
     * is 491+1+1+128 = 621 bytes.
     */
    private int read_7601(int startPos) {
        int b = 0, c;
        FileContent fileContent;

        // MemberStateCertificate
        fileContent = new FileContent("7601", "MemberStateCertificate", 194);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.fileLength);
        b += fileContent.fileLength;
        fileContents.Add(fileContent);

        // VuCertificate
        fileContent = new FileContent("7601", "VuCertificate", 194);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.fileLength);
        b += fileContent.fileLength;
        fileContents.Add(fileContent);

        // VehicleIdentification
        fileContent = new FileContent("7601", "VehicleIdentification", 32);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.fileLength);
        b += fileContent.fileLength;
        fileContents.Add(fileContent);

        // CurrentDateTime
        fileContent = new FileContent("7601", "CurrentDateTime", 4);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.fileLength);
        b += fileContent.fileLength;
        fileContents.Add(fileContent);

        // VuDownloadablePeriod
        fileContent = new FileContent("7601", "VuDownloadablePeriod", 8);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.fileLength);
        b += fileContent.fileLength;
        fileContents.Add(fileContent);

        // CardSlotsStatus
        fileContent = new FileContent("7601", "CardSlotsStatus", 1);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.fileLength);
        b += fileContent.fileLength;
        fileContents.Add(fileContent);

        // VuDownloadActivityData
        fileContent = new FileContent("7601", "VuDownloadActivityData", 58);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.fileLength);
        b += fileContent.fileLength;
        fileContents.Add(fileContent);

        // A one byte count c precedes c records of 98 bytes each, so the slice length is c*98. For
        // example, c = 2 consumes 1+196 bytes.
        c = ByteArray.toUInt8(data, startPos + b);
        b++;
        fileContent = new FileContent("7601", "VuCompanyLocksData", c, 98);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.noOfRecords * fileContent.fileLength);
        b += fileContent.noOfRecords * fileContent.fileLength;
        fileContents.Add(fileContent);

        c = ByteArray.toUInt8(data, startPos + b);
        b++;
        fileContent = new FileContent("7601", "VuControlActivityData", c, 31);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.noOfRecords * fileContent.fileLength);
        b += fileContent.noOfRecords * fileContent.fileLength;
        fileContents.Add(fileContent);

        // Signature
        fileContent = new FileContent("7601", "Signature", 128);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.fileLength);
        b += fileContent.fileLength;
        fileContents.Add(fileContent);

        return b;
    }

    private int read_7602(int startPos, int genNo) {
        int b = 0, c;
        FileContent fileContent;

        // Every 7602 entry carries genNo so that entries from different daily sections can be
        // fetched by index.
        fileContent = new FileContent("7602", "DayOfActivity", genNo, 1, 7);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.fileLength);
        b += fileContent.fileLength;
        fileContents.Add(fileContent);

        // The record counts in this section differ in width: two bytes here, two bytes for the
        // next block, one byte for place data and two bytes for specific conditions. Changing one
        // width shifts every later slice.
        c = ByteArray.toUInt16(data, startPos + b);
        b += 2;
        fileContent = new FileContent("7602", "VuCardIWData", genNo, c, 129);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.noOfRecords * fileContent.fileLength);
        b += fileContent.noOfRecords * fileContent.fileLength;
        fileContents.Add(fileContent);

        c = ByteArray.toUInt16(data, startPos + b);
        b += 2;
        fileContent = new FileContent("7602", "VuActivityDailyData", genNo, c, 2);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.noOfRecords * fileContent.fileLength);
        b += fileContent.noOfRecords * fileContent.fileLength;
        fileContents.Add(fileContent);

        c = ByteArray.toUInt8(data, startPos + b);
        b += 1;
        fileContent = new FileContent("7602", "VuPlaceDailyWorkPeriodData", genNo, c, 28);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.noOfRecords * fileContent.fileLength);
        b += fileContent.noOfRecords * fileContent.fileLength;
        fileContents.Add(fileContent);

        c = ByteArray.toUInt16(data, startPos + b);
        b += 2;
        fileContent = new FileContent("7602", "VuSpecificConditionData", genNo, c, 5);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.noOfRecords * fileContent.fileLength);
        b += fileContent.noOfRecords * fileContent.fileLength;
        fileContents.Add(fileContent);

        // Signature
        fileContent = new FileContent("7602", "Signature", genNo, 1, 128);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.fileLength);
        b += fileContent.fileLength;
        fileContents.Add(fileContent);

        return b;
    }

    /**
     * Four counted blocks and one fixed block, then a signature. With all counts zero this
     * consumes 1+1+9+1+1+128 = 141 bytes.
     */
    private int read_7603(int startPos) {
        int b = 0, c;
        FileContent fileContent;

        // Remark: Fault Data
        c = ByteArray.toUInt8(data, startPos + b);
        b++;
        fileContent = new FileContent("7603", "VuFaultData", c, 82);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.noOfRecords * fileContent.fileLength);
        b += fileContent.noOfRecords * fileContent.fileLength;
        fileContents.Add(fileContent);

        c = ByteArray.toUInt8(data, startPos + b);
        b++;
        fileContent = new FileContent("7603", "VuEventData", c, 83);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.noOfRecords * fileContent.fileLength);
        b += fileContent.noOfRecords * fileContent.fileLength;
        fileContents.Add(fileContent);

        // VuOverSpeedingControlData
        fileContent = new FileContent("7603", "VuOverSpeedingControlData", 9);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.fileLength);
        b += fileContent.fileLength;
        fileContents.Add(fileContent);

        c = ByteArray.toUInt8(data, startPos + b);
        b++;
        fileContent = new FileContent("7603", "VuOverSpeedingEventData", c, 31);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.noOfRecords * fileContent.fileLength);
        b += fileContent.noOfRecords * fileContent.fileLength;
        fileContents.Add(fileContent);

        c = ByteArray.toUInt8(data, startPos + b);
        b++;
        fileContent = new FileContent("7603", "VuTimeAdjustmentData", c, 98);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.noOfRecords * fileContent.fileLength);
        b += fileContent.noOfRecords * fileContent.fileLength;
        fileContents.Add(fileContent);

        // Signature
        fileContent = new FileContent("7603", "Signature", 128);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.fileLength);
        b += fileContent.fileLength;
        fileContents.Add(fileContent);

        return b;
    }

    private int read_7604(int startPos) {
        int b = 0, c;
        FileContent fileContent;

        // Remark: Detailed Speed Data
        c = ByteArray.toUInt16(data, startPos + b);
        b += 2;
        fileContent = new FileContent("7604", "VuDetailedSpeedData", c, 64);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.noOfRecords * fileContent.fileLength);
        b += fileContent.noOfRecords * fileContent.fileLength;
        fileContents.Add(fileContent);

        // Signature
        fileContent = new FileContent("7604", "Signature", 128);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.fileLength);
        b += fileContent.fileLength;
        fileContents.Add(fileContent);

        return b;
    }

    /**
     * Two fixed items, a one byte count of 167 byte calibration records, then a signature. With
     * one record this consumes 116+20+1+167+128 = 432 bytes.
     */
    private int read_7605(int startPos) {
        int b = 0, c;
        FileContent fileContent;

        // VuIdentification
        fileContent = new FileContent("7605", "VuIdentification", 116);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.fileLength);
        b += fileContent.fileLength;
        fileContents.Add(fileContent);

        // SensorPaired
        fileContent = new FileContent("7605", "SensorPaired", 20);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.fileLength);
        b += fileContent.fileLength;
        fileContents.Add(fileContent);

        c = ByteArray.toUInt8(data, startPos + b);
        b++;
        fileContent = new FileContent("7605", "VuCalibrationData", c, 167);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.noOfRecords * fileContent.fileLength);
        b += fileContent.noOfRecords * fileContent.fileLength;
        fileContents.Add(fileContent);

        // Signature
        fileContent = new FileContent("7605", "Signature", 128);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.fileLength);
        b += fileContent.fileLength;
        fileContents.Add(fileContent);

        return b;
    }

    /**
     * Only a one byte count and its 485 byte records are read here, with no signature. For
     * example, 2 records consume 1+970 = 971 bytes.
     */
    private int read_7612(int startPos) {
        int b = 0, c;
        FileContent fileContent;

        c = ByteArray.toUInt8(data, startPos + b);
        b++;
        fileContent = new FileContent("7612", "VuVDOBrakingEvents", c, 485);
        fileContent.contents = ByteArray.subbyte(data, startPos + b, fileContent.noOfRecords * fileContent.fileLength);
        b += fileContent.noOfRecords * fileContent.fileLength;
        fileContents.Add(fileContent);

        return b;
    }

    /**
     * Reads a two byte count of 64 byte records and no signature; the caller continues straight
     * into record arrays from the returned offset.
     */
    private int read_7619(int startPos) {
        int b = 0, c;
        FileContent fileContent;

        c = ByteArray.toUInt16( data, startPos + b );
        b += 2;
        fileContent = new FileContent( "7619", "VuVDOExtendedSpeedData", c, 64 );
        fileContent.contents = ByteArray.subbyte( data, startPos + b, fileContent.noOfRecords * fileContent.fileLength );
        b += fileContent.noOfRecords * fileContent.fileLength;

        fileContents.Add( fileContent );

        return b;
    }

    private int read_RecordArray(String sectionNo, int startPos) {
            // Record arrays of non-repeating sections are stored under generation 0.
            return read_RecordArray(sectionNo, startPos, 0);
    }

    private int read_RecordArray(String sectionNo, int startPos, int genNo) {
        int recordType;
        String recordTypeStr = "";
        int size = 0;
        // reads record arrays until the signature record; returns the absolute position after it
        do {
            // Each record array header is five bytes: a one byte record type, a two byte record
            // size and a two byte record count.
            recordType = ByteArray.toUInt8(data, startPos);
            int recordSize = ByteArray.toUInt16(data, startPos + 1);
            int noOfRecords = ByteArray.toUInt16(data, startPos + 3);

            // The content length is size times count. For example, a record size of 10 and a count
            // of 3 give 30 bytes, and startPos then moves 35 bytes on.
            size = recordSize * noOfRecords;

            // The numeric record type is turned into the description under which the slice is
            // stored, so lookups such as VehicleRegistrationNumber depend on this mapping.
            recordTypeStr = RecordType.toString(recordType);

            FileContent fileContent = new FileContent(sectionNo, recordTypeStr, genNo, noOfRecords, recordSize);
            fileContent.contents = ByteArray.subbyte(data, startPos + 5, size);

            startPos += size + 5;

            fileContents.Add(fileContent);

        } while (recordTypeStr != "Signature");

        // The returned position is absolute, just past the last array read, which is why the
        // callers subtract their own startPos.
        return startPos;
    }
}
