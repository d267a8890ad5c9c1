/*
 * Wraps a DataController created for the driver-card file type over the received file contents,
 * reads the card holder's identification from EF 0520 and builds download filenames in three
 * formats. The identification is looked up on first use and cached in a field, so every getter and
 * getFilename share one instance. getFilename combines that identification with NationAlpha,
 * padRight and trimEnd to build each name.
 */
package com.ralvofen.files;

import android.text.TextUtils;

import com.ralvofen.files.dataModel.CardNumber;
import com.ralvofen.files.dataModel.DataController;
import com.ralvofen.files.dataModel.DriverCardIdentification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DriverCard {
    /**
     * Assigned once in the constructor. Every data-model lookup in this class goes through it via
     * getDataModel.
     */
    private DataController dataController;

    public DriverCard (FileContents fileContents) {
        dataController = new DataController(TachographFile.FILE_TYPE_DRIVER_CARD, fileContents);
    }

    /**
     * 0520 EFのDriverCardIdentificationを以下の順で探します
     * 1. EF.ID(0520).0002
     * 2. EF.ID(0520).0000
     * 3. New DriverCardIdentification
     */
    private DriverCardIdentification driverCardIdentification;
    /**
     * The cache is only tested for null, so after the first call no EF is read again. When neither
     * EF yields a model, the empty DriverCardIdentification is cached as well, so the result is
     * never null and later calls skip the lookups. The cast throws ClassCastException if the model
     * stored for "0520" is another type.
     */
    private DriverCardIdentification getDriverCardIdentification() {
        if (driverCardIdentification == null) {
            driverCardIdentification = (DriverCardIdentification)getDataModel("0520", 2);
        }
        if (driverCardIdentification == null) {
            driverCardIdentification = (DriverCardIdentification)getDataModel("0520", 0);
        }
        if (driverCardIdentification == null) {
            driverCardIdentification = new DriverCardIdentification();
        }

        return driverCardIdentification;
    }

    public CardNumber getCardNumber() {
        // The identification getters return the cached object's field as it is. Each getter calls
        // getDriverCardIdentification twice, which costs only a null check once the cache is
        // filled.
        if (getDriverCardIdentification() != null) {
            return getDriverCardIdentification().cardNumber;
        }
        return new CardNumber();
    }

    public String getCardHolderFirstNames() {
        if (getDriverCardIdentification() != null) {
            return getDriverCardIdentification().cardHolderFirstNames;
        }
        return "";
    }

    public String getCardHolderSurname() {
        if (getDriverCardIdentification() != null) {
            return getDriverCardIdentification().cardHolderSurname;
        }
        return "";
    }

    /**
     * EFに対応するDataModelを返します
     *
     * @param fid EF ID 16進数表現
     * @param fno もし複数ファイルがある場合は1以上が指定できます
     * @return Object型で返します
     */
    public Object getDataModel(String fid, int fno) {
        return dataController.getDataModel(fid, fno);
    }

    /**
     * 作成されるデータファイルのファイル名を返します
     * - 0："ddd"
     * - 1："c1b"
     * - 2："tgd"
     *
     * @param dt     ファイル名に含める日時（UTC）
     * @param digest 作成するファイルの種類
     * @return 作成されるファイル名（種類が不明な場合はnull）
     */
    public String getFilename (Date dt, int digest) {
        // Builds the name from parts and joins them with "_" or with nothing, depending on the
        // case. Every date part is formatted in UTC with Locale.ENGLISH, so the name does not
        // depend on the device's time zone or locale.
        ArrayList<String> parts = new ArrayList<>();
        String nationAlpha = "";
        String filename = "";
        TimeZone tz = TimeZone.getTimeZone("UTC");
        SimpleDateFormat sdf;
        switch (digest) {
            case 2:
                sdf = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.ENGLISH);
                sdf.setTimeZone(tz);
                parts.add("C");
                parts.add(getCardNumber().toString());
                // The issuing member state byte is turned into letters through NationAlpha, which
                // can also return "EC", "EUR", "WLD" or "RFU".
                nationAlpha = NationAlpha.GetNationAlpha(getDriverCardIdentification().cardIssuingMemberState);
                parts.add(nationAlpha);
                parts.add(sdf.format(dt));
                filename = TextUtils.join("_", parts) + ".tgd";
                break;
            case 1:
                sdf = new SimpleDateFormat("yyMMddHHmm", Locale.ENGLISH);
                sdf.setTimeZone(tz);

                // 国際番号
                // 国際番号が3文字に満たない場合は、右側にあまったところに"_"（アンダーバー）を埋める
                nationAlpha = NationAlpha.GetNationAlpha(getDriverCardIdentification().cardIssuingMemberState);
                // Codes of three or more characters are not cut, so "RFU" stays "RFU". The
                // one-space code " " becomes "___", because padRight replaces every space, not
                // only the padding.
                parts.add(padRight(nationAlpha, 3,'_'));

                // This case uses the raw driverIdentification rather than CardNumber.toString(),
                // and the parts are joined with no separator. The fixed three-character nation
                // prefix is therefore what keeps the identifier's start at a known position.
                String cardIdentifier = getCardNumber().driverIdentification;
                parts.add(cardIdentifier);

                parts.add(sdf.format(dt));
                filename = TextUtils.join("", parts) + ".c1b";
                break;
            case 0:
                sdf = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.ENGLISH);
                sdf.setTimeZone(tz);
                parts.add("C");
                parts.add(sdf.format(dt));
                // Math.min keeps substring in range, so an empty first-names string gives an empty
                // initial instead of throwing StringIndexOutOfBoundsException.
                parts.add(getCardHolderFirstNames().substring(0, Math.min(1, getCardHolderFirstNames().length())));
                // Only trailing whitespace is removed, for example "AB  " becomes "AB", while
                // leading spaces stay.
                parts.add(trimEnd(getCardHolderSurname()));
                parts.add(getCardNumber().toString());
                // Because the date pattern itself contains "_", the result reads
                // C_date_time_initial_surname_card.ddd.
                filename = TextUtils.join("_", parts ) + ".ddd";
                break;
            default:
                // An unknown digest gives null rather than an empty name, so callers must check
                // for it.
                return null;
        }
        return filename;
    }

    /**
     * Walks back from the end while the character is whitespace and then cuts once. A string of
     * only whitespace gives "", and an empty string returns "" at once.
     */
    public String trimEnd(String value) {
        int length = value.length();
        while (length > 0 && Character.isWhitespace(value.charAt(length - 1))) {
            // trim whitespace
            length--;
        }
        return value.substring(0, length);
    }

    public static String padRight(String s, int n, char c) {
        // Builds a format such as "%1$-3s" to left-justify s in a field n wide, then swaps every
        // space for c. For example, padRight("AL", 3, '_') gives "AL_". Longer strings are never
        // truncated, and spaces already inside s are replaced too.
        return String.format("%1$-" + n + "s", s).replace(' ', c);
    }
}
