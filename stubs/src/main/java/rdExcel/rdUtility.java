package rdExcel;

// Stand-in for the report server's formatting helper: the labels that its word formats show.

public class rdUtility
{
    // Each word format with the labels it shows for a true and for a false value
    static final String[][] WORD_FORMATS = { { "Yes/No", "Yes", "No" }, { "True/False", "True", "False" }, { "On/Off", "On", "Off" } };

    // The label of a word format for the value (0, False and blank are false); any other format leaves the value as it is.
    public static String sFormatValue(String value, String format, boolean bExcel, boolean bHtml)
    {
        for (String[] words : WORD_FORMATS)
            if (words[0].equalsIgnoreCase(format))
            {
                String v = value == null ? "" : value.trim();
                return v.isEmpty() || v.equals("0") || v.equalsIgnoreCase("False") ? words[2] : words[1];
            }
        return value;
    }
}
